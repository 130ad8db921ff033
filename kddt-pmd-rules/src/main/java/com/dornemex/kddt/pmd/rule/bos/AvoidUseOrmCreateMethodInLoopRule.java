/*
 * Checks each non-interface class for ORM.create calls under LOOP_XPATH, passing the search to the
 * inherited isMatchRule with an exact match (MatchType.EQUALS) and MSG as the message.
 */
package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.enums.MatchType;
import com.dornemex.kddt.pmd.AbstractKdRule;

import net.sourceforge.pmd.lang.java.ast.ASTClassOrInterfaceDeclaration;

/**
 * 避免在循环里调用ORM对象创建方法
 *
 */
public class AvoidUseOrmCreateMethodInLoopRule extends AbstractKdRule {

    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.AvoidUseOrmCreateMethodInLoopRule.name";

    private static final String METHOD_PREFIX = "ORM.create";

    public Object visit(ASTClassOrInterfaceDeclaration node, Object data) {
        // Interfaces are skipped and data is returned unchanged.
        if (node.isInterface()) {
            return data;
        } else {
            return isMatchRule(
                    LOOP_XPATH,
                    node, data,
                    MatchType.EQUALS, METHOD_PREFIX,
                    MSG);
        }
    }
}
