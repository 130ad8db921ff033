package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.enums.MatchType;
import com.dornemex.kddt.pmd.AbstractKdRule;

import net.sourceforge.pmd.lang.java.ast.ASTClassOrInterfaceDeclaration;

/**
 * DispatchServiceHelper.invoke或者invokeNoReqContext不能在循环中使用
 * 
 *      1.AvoidUseDispatchServiceHelperInvokeInLoopRule
 */
public class AvoidUseDispatchServiceHelperInvokeInLoopRule extends AbstractKdRule {
    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.AvoidUseDispatchServiceHelperInvokeInLoopRule.name";
    private static final String METHOD_PREFIX = "DispatchServiceHelper.invoke";

    @Override
    public Object visit(ASTClassOrInterfaceDeclaration node, Object data) {
        if (node.isInterface()) {
            return data;
        }
        // Same loop paths as the database rule: statements and local initializers directly inside
        // a braced for, while or do body.
        // The prefix match covers both invoke and invokeNoReqContext, and any other method whose
        // name starts with invoke.
        return isMatchRule(LOOP_XPATH, node, data, MatchType.STARTS_WITH, METHOD_PREFIX, MSG);
    }
}
