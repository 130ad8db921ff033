/*
 * Reports SQL text that selects all columns by handing the file's string values and two phrases to
 * the shared isMatchRule check in CONTAINS mode.
 */
package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.enums.MatchType;
import com.dornemex.kddt.pmd.AbstractKdRule;

import java.util.LinkedHashSet;
import java.util.Set;

import net.sourceforge.pmd.lang.java.ast.ASTCompilationUnit;

public class MustNotUseAllFieldSqlRule extends AbstractKdRule {

    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.MustNotUseAllFieldSqlRule.msg";
    private static final Set<String> BLACK_LIST = new LinkedHashSet<>();

    static {
        BLACK_LIST.add("select from");
        BLACK_LIST.add("select * from");
    }

    @Override
    public Object visit(ASTCompilationUnit node, Object data) {
        // The phrases include their single spaces, so how other spacing is treated is left to
        // isMatchRule.
        isMatchRule(VALUE_XPATH, node, data, MatchType.CONTAINS, BLACK_LIST, MSG);
        return data;
    }
}
