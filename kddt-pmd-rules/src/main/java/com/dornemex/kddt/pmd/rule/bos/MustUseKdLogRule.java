/*
 * PMD rule that skips packages starting with KD_PREFIX and otherwise runs the inherited
 * FORBIDDEN_IMPORT template once per blacklisted logging package prefix. Each prefix is passed as
 * both the match key and the message argument.
 */
package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.pmd.AbstractKdRule;

import java.util.LinkedHashSet;
import java.util.Set;

import net.sourceforge.pmd.lang.java.ast.ASTCompilationUnit;

public class MustUseKdLogRule extends AbstractKdRule {

    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.MustUseKdLogRule.msg";
    private static final Set<String> BLACK_LIST = new LinkedHashSet<>();

    static {
        BLACK_LIST.add("cn.hutool.log");
        BLACK_LIST.add("org.slf4j");
        BLACK_LIST.add("org.apache.log4j");
        BLACK_LIST.add("org.apache.logging.log4j");
        BLACK_LIST.add("org.apache.commons.logging");
        BLACK_LIST.add("org.jboss.logging");
        BLACK_LIST.add("java.util.logging");
        BLACK_LIST.add("io.github.logtube");
        BLACK_LIST.add("org.pmw.tinylog");
    }

    @Override
    public Object visit(ASTCompilationUnit node, Object data) {
        //忽略 kd 包
        String packageName = node.getPackageName();
        // Unlike the static-method rule, this rule does not exempt the debug package.
        if (packageName.startsWith(KD_PREFIX)) {
            return data;
        }

        // Each prefix is checked separately, so a file importing several listed libraries is
        // checked against every one of them.
        for (String key : BLACK_LIST) {
            isMatchRuleByTemplate(FORBIDDEN_IMPORT
                    ,node, data, key, MSG, key);
        }
        return data;
    }

}
