/*
 * PMD rule that skips the packages tested below and otherwise runs the inherited FORBIDDEN_METHOD
 * template check once per blacklisted static call name. Each name is passed both as the match key
 * and as the message argument.
 */
package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.pmd.AbstractKdRule;

import java.util.LinkedHashSet;
import java.util.Set;

import net.sourceforge.pmd.lang.java.ast.ASTCompilationUnit;

public class MustNotUseForbiddenStaticMethodRule extends AbstractKdRule {

    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.MustNotUseForbiddenStaticMethodRule.msg";
    /**
     * LinkedHashSet keeps insertion order, so the checks run in the order the names are added
     * below.
     */
    private static final Set<String> BLACK_LIST = new LinkedHashSet<>();

    static {
        BLACK_LIST.add("System.getenv");
        BLACK_LIST.add("System.getProperties");
    }

    @Override
    public Object visit(ASTCompilationUnit node, Object data) {
        //忽略 kd 包和调试包
        String packageName = node.getPackageName();
        if (packageName.startsWith(KD_PREFIX) || packageName.contains(KD_DEBUG_PACKAGE)) {
            return data;
        }

        for (String key : BLACK_LIST) {
            isMatchRuleByTemplate(FORBIDDEN_METHOD
                    ,node, data, key, MSG, key);
        }
        return data;
    }

}
