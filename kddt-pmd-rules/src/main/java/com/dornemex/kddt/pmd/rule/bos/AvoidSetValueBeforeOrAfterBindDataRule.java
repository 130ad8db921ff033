/*
 * Reports setValue calls written as statements inside overriding beforeBindData or afterBindData
 * methods of a class. For each class, visit collects the methods selected by METHOD_XPATH and
 * keeps those whose body declaration yields a match for ANNOTATION_XPATH. It then searches each
 * kept method's body with SET_VALUE_XPATH and adds one violation per match, with the method name
 * as the message argument.
 */
package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.pmd.AbstractKdRule;

import java.util.List;

import net.sourceforge.pmd.lang.ast.Node;
import net.sourceforge.pmd.lang.java.ast.ASTClassOrInterfaceBodyDeclaration;
import net.sourceforge.pmd.lang.java.ast.ASTClassOrInterfaceDeclaration;
import net.sourceforge.pmd.lang.java.ast.ASTMethodDeclaration;

import org.jaxen.JaxenException;

/**
 *  form插件中，禁止setValue代码出现在beforeBindData或afterBindData方法中
 */
public class AvoidSetValueBeforeOrAfterBindDataRule extends AbstractKdRule {
    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.AvoidSetValueBeforeOrAfterBindDataRule.msg";
    private static final String BEFORE_BINDDATA_XPATH = "//ClassOrInterfaceBodyDeclaration/MethodDeclaration[@Name='beforeBindData']";
    private static final String AFTER_BINDDATA_XPATH = "//ClassOrInterfaceBodyDeclaration/MethodDeclaration[@Name='afterBindData']";
    private static final String METHOD_XPATH = BEFORE_BINDDATA_XPATH + "|"
                                               + AFTER_BINDDATA_XPATH;
    /**
     * Matches calls whose chain has a setValue step, as in getModel().setValue(...). The
     * Statement// step also reaches statements nested in if or loop blocks. A call used as a local
     * variable initializer is not a Statement, so it is not found.
     */
    private static final String SET_VALUE_XPATH1 = "Block/BlockStatement/Statement//StatementExpression"
                                                   + "/PrimaryExpression/PrimarySuffix[@Image='setValue']";
    /**
     * Matches calls written as a plain or dotted name ending in setValue, as in setValue(...) or
     * model.setValue(...), where the whole name is held by one Name node.
     */
    private static final String SET_VALUE_XPATH2 = "Block/BlockStatement/Statement//StatementExpression/"
                                                   + "PrimaryExpression/PrimaryPrefix/Name[ends-with(@Image,'setValue')]";
    private static final String SET_VALUE_XPATH = SET_VALUE_XPATH1 + "|"
                                                  + SET_VALUE_XPATH2;

    @Override
    public Object visit(ASTClassOrInterfaceDeclaration node, Object data) {
        if (node.isInterface()) {
            return data;
        }
        try {
            List<Node> nodes = node.findChildNodesWithXPath(METHOD_XPATH);
            if (nodes == null || nodes.isEmpty()) {
                return data;
            }

            for (Node methodNode : nodes) {
                String methodName = ((ASTMethodDeclaration) methodNode).getName();
                // The cast holds because METHOD_XPATH selects only a MethodDeclaration that is a
                // direct child of a ClassOrInterfaceBodyDeclaration, the node that carries the
                // annotations.
                ASTClassOrInterfaceBodyDeclaration parent = (ASTClassOrInterfaceBodyDeclaration) methodNode.getParent();
                // 判断是否有@Override注解
                List<Node> annotationList = parent.findChildNodesWithXPath(ANNOTATION_XPATH);
                if (annotationList == null || annotationList.isEmpty()) {
                    continue;
                }
                List<Node> items = ((ASTMethodDeclaration) methodNode).findChildNodesWithXPath(SET_VALUE_XPATH);
                for (Node item : items) {
                    addViolationWithMessageAndArgs(data, item, MSG, methodName);
                }
            }
        } catch (JaxenException e) {
            e.printStackTrace();
        }
        return data;
    }
}
