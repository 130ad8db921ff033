/*
 * Reports SQL text that drops or truncates tables by handing the file's string values and two
 * phrases to the shared isMatchRule check in CONTAINS mode.
 */
package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.enums.MatchType;
import com.dornemex.kddt.pmd.AbstractKdRule;

import java.util.LinkedHashSet;
import java.util.Set;

import net.sourceforge.pmd.lang.java.ast.ASTCompilationUnit;

public class MustNotUseDangerousSqlRule extends AbstractKdRule {

    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.MustNotUseDangerousSqlRule.msg";
    private static final Set<String> BLACK_LIST = new LinkedHashSet<>();

    static {
        BLACK_LIST.add("drop table");
        BLACK_LIST.add("truncate table");
    }

    @Override
    public Object visit(ASTCompilationUnit node, Object data) {
        // Any value that isMatchRule finds containing either phrase is reported with MSG.
        isMatchRule(VALUE_XPATH, node, data, MatchType.CONTAINS, BLACK_LIST, MSG);
        return data;
    }
}
