/*
 * Reports each updateView call made as a statement anywhere inside a for, while or do loop of a
 * non-interface class, adding one violation per matching call node.
 */
package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.pmd.AbstractKdRule;

import java.util.List;

import net.sourceforge.pmd.lang.ast.Node;
import net.sourceforge.pmd.lang.java.ast.ASTClassOrInterfaceDeclaration;

import org.jaxen.JaxenException;

/**
 * 避免在循环里调用this.getView().updateView()
 *
 */
public class AvoidUseUpdateViewMethodInLoopRule extends AbstractKdRule {

    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.AvoidUseUpdateViewMethodInLoopRule.name";

    /**
     * Requires updateView as a PrimarySuffix, as in this.getView().updateView(), in a standalone
     * statement, so a call whose result is assigned is not matched.
     */
    private static final String UPDATE_VIEW_XPATH1 = "//ForStatement//StatementExpression/PrimaryExpression/PrimarySuffix[@Image='updateView']";

    private static final String UPDATE_VIEW_XPATH2 = "//WhileStatement//StatementExpression/PrimaryExpression/PrimarySuffix[@Image='updateView']";

    private static final String UPDATE_VIEW_XPATH3 = "//DoStatement//StatementExpression/PrimaryExpression/PrimarySuffix[@Image='updateView']";

    /**
     * XPath union of the three loop kinds; a call inside nested loops of different kinds matches
     * several branches but appears once in the node set, so it is reported once.
     */
    private static final String UPDATE_VIEW_XPATH = UPDATE_VIEW_XPATH1 + "|" + UPDATE_VIEW_XPATH2 + "|" + UPDATE_VIEW_XPATH3;

    public Object visit(ASTClassOrInterfaceDeclaration node, Object data) {
        if (node.isInterface()) {
            return data;
        } else {
            try {
                List<Node> nodes = node.findChildNodesWithXPath(UPDATE_VIEW_XPATH);
                for (Node item : nodes) {
                    addViolationWithMessageAndArgs(data, item, MSG);
                }
            } catch (JaxenException e) {
                e.printStackTrace();
            }
            return data;
        }
    }
}
