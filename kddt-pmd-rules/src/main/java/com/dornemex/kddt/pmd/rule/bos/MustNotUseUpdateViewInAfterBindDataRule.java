/*
 * Flags a no-argument updateView call inside afterBindData, but only in classes whose
 * afterBindData declaration matches ANNOTATION_XPATH. The class visitor first recurses into nested
 * declarations and then searches its own body by XPath. It finds the call's argument suffix by
 * column position among the children of the same primary expression.
 */
package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.pmd.AbstractKdRule;

import java.util.List;

import net.sourceforge.pmd.lang.ast.Node;
import net.sourceforge.pmd.lang.java.ast.ASTClassOrInterfaceBodyDeclaration;
import net.sourceforge.pmd.lang.java.ast.ASTClassOrInterfaceDeclaration;
import net.sourceforge.pmd.lang.java.ast.ASTMethodDeclaration;
import net.sourceforge.pmd.lang.java.ast.ASTPrimarySuffix;

import org.jaxen.JaxenException;

public class MustNotUseUpdateViewInAfterBindDataRule extends AbstractKdRule {

    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.MustNotUseUpdateViewInAfterBindDataRule.desc";
    private static final String METHOD_XPATH = "ClassOrInterfaceBody/ClassOrInterfaceBodyDeclaration/MethodDeclaration[@Name='afterBindData']";
    private static final String UPDATE_VIEW_XPATH = "Block/BlockStatement/Statement//StatementExpression/PrimaryExpression/PrimarySuffix[@Image='updateView']";

    @Override
    public Object visit(ASTClassOrInterfaceDeclaration node, Object data) {
        // 先访问嵌套的类：每个类只查找自己类体中的afterBindData
        super.visit(node, data);
        // Interfaces are skipped only after the recursion, so classes nested in an interface are
        // still checked.
        if (node.isInterface()) {
            return data;
        }
        try {
            List<Node> nodes = node.findChildNodesWithXPath(METHOD_XPATH);
            if (nodes == null || nodes.isEmpty()) {
                return data;
            }
            // Only the first afterBindData match is examined; further declarations with that name
            // are not checked.
            ASTMethodDeclaration methodNode = (ASTMethodDeclaration) nodes.get(0);
            ASTClassOrInterfaceBodyDeclaration parent = (ASTClassOrInterfaceBodyDeclaration) methodNode.getParent();
            // Annotations sit on the body declaration that wraps the method, so they are searched
            // there; with no match the method is not checked.
            List<Node> annotationList = parent.findChildNodesWithXPath(ANNOTATION_XPATH);
            if (annotationList == null || annotationList.isEmpty()) {
                return data;
            }
            //找到前面是 Block/BlockStatement/Statement//StatementExpression/PrimaryExpression/  的 updateView节点
            List<Node> items = methodNode.findChildNodesWithXPath(UPDATE_VIEW_XPATH);
            //后面是 ()(       ... )  arguments 0个
            for (Node item : items) {
                // The argument list must start right after the name: a name ending at column 20
                // needs a suffix beginning at column 21, so whitespace before the parenthesis
                // prevents a match.
                int beginColumn = item.getEndColumn() + 1;
                Iterable<? extends Node> children = item.getParent().children();
                for (Node nextItem : children) {
                    if (nextItem.getBeginColumn() != beginColumn) {
                        continue;
                    }
                    if (nextItem instanceof ASTPrimarySuffix) {
                        ASTPrimarySuffix suffix = (ASTPrimarySuffix) nextItem;
                        if (suffix.getArgumentCount() == 0) {
                            addViolationWithMessageAndArgs(data, item, MSG);
                        }
                    }
                    // The search ends at the first sibling at that column, whatever its type.
                    break;
                }
            }
        } catch (JaxenException e) {
            e.printStackTrace();
        }
        return data;
    }
}
