/*
 * Reports calls to Class.forName and System.getProperty in compilation units outside the excluded
 * packages, running the inherited FORBIDDEN_METHOD template once for each blacklisted name.
 */
package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.pmd.AbstractKdRule;

import java.util.LinkedHashSet;
import java.util.Set;

import net.sourceforge.pmd.lang.java.ast.ASTCompilationUnit;

/**
 * 禁止使用某些静态方法：使用了java反射的类、静态方法
 */

public class AvoidUseForbiddenStaticMethodRule extends AbstractKdRule {
    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.AvoidUseForbiddenStaticMethodRule.msg";
    // static methods that must not be invoked
    private static final Set<String> BLACK_LIST;
    static {
        BLACK_LIST = new LinkedHashSet<String>();
        BLACK_LIST.add("Class.forName");
        BLACK_LIST.add("System.getProperty");
    }

    @Override
    public Object visit(ASTCompilationUnit node, Object data) {
        String packageName = node.getPackageName();
        // kd.开头的包或cosmic.debug包不需要扫描
        if (packageName.startsWith(KD_PREFIX) || packageName.contains(KD_DEBUG_PACKAGE)) {
            return data;
        }
        // Each name is passed both as the match key and as the message argument, so the report
        // names the call. The LinkedHashSet keeps the listed order.
        for (String key : BLACK_LIST) {
            isMatchRuleByTemplate(FORBIDDEN_METHOD, node, data, key, MSG, key);
        }
        return data;
    }
}
