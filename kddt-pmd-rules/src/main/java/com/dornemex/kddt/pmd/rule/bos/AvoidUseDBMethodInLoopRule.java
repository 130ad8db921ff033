package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.enums.MatchType;
import com.dornemex.kddt.pmd.AbstractKdRule;

import net.sourceforge.pmd.lang.java.ast.ASTClassOrInterfaceDeclaration;

/**
 * 循环中避免调用db数据库操作方法
 */
public class AvoidUseDBMethodInLoopRule extends AbstractKdRule {
    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.AvoidUseDBMethodInLoopRule.name";
    private static final String METHOD_PREFIX = "DB.";

    @Override
    public Object visit(ASTClassOrInterfaceDeclaration node, Object data) {
        if (node.isInterface()) {
            return data;
        }
        // LOOP_XPATH covers a bare call statement, a call within an expression statement, and
        // a call used as a local variable initializer, directly inside the braced body of for,
        // while and do loops. Calls in nested blocks or in loop bodies without braces are not
        // matched.
        // STARTS_WITH against "DB." matches any name qualified by DB, such as DB.query, but not a
        // statically imported method called without the prefix.
        return isMatchRule(LOOP_XPATH, node, data, MatchType.STARTS_WITH, METHOD_PREFIX, MSG);
    }
}
