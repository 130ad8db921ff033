/*
 * Reports forbidden calls in a plugin's initialize method: direct registration of click listeners,
 * and selected calls chained onto getView() or getModel(). visit finds the initialize methods,
 * keeps only the first, and goes on only if its body declaration matches ANNOTATION_XPATH.
 * checkMethodBlock then walks the prefix of each expression statement in that method, works out
 * the first called name, and picks one of three checks by that name. isMatchInSubMethodBlock runs
 * the getView and getModel checks against the rest of the same call chain.
 */
package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.pmd.AbstractKdRule;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sourceforge.pmd.lang.ast.Node;
import net.sourceforge.pmd.lang.java.ast.ASTClassOrInterfaceBodyDeclaration;
import net.sourceforge.pmd.lang.java.ast.ASTClassOrInterfaceDeclaration;
import net.sourceforge.pmd.lang.java.ast.ASTMethodDeclaration;
import net.sourceforge.pmd.lang.java.ast.ASTName;
import net.sourceforge.pmd.lang.java.ast.ASTPrimaryExpression;
import net.sourceforge.pmd.lang.java.ast.ASTPrimaryPrefix;
import net.sourceforge.pmd.lang.java.ast.ASTPrimarySuffix;

import org.apache.commons.lang3.StringUtils;
import org.jaxen.JaxenException;

/***
 * 插件的initialize方法中禁止注册点击监听，以及禁止调用getView()、getModel()上的部分方法。
 */
public class AvoidUseInitializeMethodRule extends AbstractKdRule {
    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.AvoidUseInitializeMethodRule.msg";
    private static final String METHOD_XPATH = "//ClassOrInterfaceBodyDeclaration/MethodDeclaration[@Name='initialize']";
    /**
     * Starts at the method's top-level statements and descends to any expression statement, so
     * calls in nested blocks are found. Local variable initializers are not statements and are
     * skipped.
     */
    protected static final String PREFIX_XPATH = "Block/BlockStatement/Statement//StatementExpression"
                                                   + "/PrimaryExpression/PrimaryPrefix";
    private static final Set<String> FORBIDDEN_THIS_METHODS;
    private static final Set<String> FORBIDDEN_VIEW_METHODS;
    private static final Set<String> FORBIDDEN_MODEL_METHODS;
    private static final String VIEW_METHOD = "getView";// this.getView()
    private static final String MODEL_METHOD = "getModel";// this.getModel()
    // 直接调用this的方法
    static {
        FORBIDDEN_THIS_METHODS = new LinkedHashSet<String>();
        FORBIDDEN_THIS_METHODS.add("addItemClickListeners");
        FORBIDDEN_THIS_METHODS.add("addClickListeners");
    }
    // 调用this.getView().的方法
    static {
        FORBIDDEN_VIEW_METHODS = new LinkedHashSet<String>();
        // Entries in the view and model sets are relative XPath steps, not bare method names. They
        // are evaluated against the PrimaryExpression of a call chain.
        FORBIDDEN_VIEW_METHODS.add("PrimarySuffix[@Image='setVisible']");
        FORBIDDEN_VIEW_METHODS.add("PrimarySuffix[@Image='setEnable']");
        FORBIDDEN_VIEW_METHODS.add("PrimarySuffix[@Image='updateView']");
        FORBIDDEN_VIEW_METHODS.add("PrimarySuffix[@Image='getModel']");
    }
    // 调用this.getModel().的方法
    static {
        FORBIDDEN_MODEL_METHODS = new LinkedHashSet<String>();
        FORBIDDEN_MODEL_METHODS.add("PrimarySuffix[@Image='setValue']");
        FORBIDDEN_MODEL_METHODS.add("PrimarySuffix[@Image='updateCache']");
    }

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

            // 只检查第一个initialize方法
            ASTMethodDeclaration item = (ASTMethodDeclaration) nodes.get(0);
            ASTClassOrInterfaceBodyDeclaration parent = (ASTClassOrInterfaceBodyDeclaration) item.getParent();
            // 判断是否有@Override注解
            List<Node> annotationList = parent.findChildNodesWithXPath(ANNOTATION_XPATH);
            if (annotationList == null || annotationList.isEmpty()) {
                return data;
            }
            checkMethodBlock(item, data);
        } catch (JaxenException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     *  检查initialize方法中被禁止的接口
     * 
     *  @param node
     *  @param data
     *  @return Object
     */
    private Object checkMethodBlock(ASTMethodDeclaration node, Object data) {
        try {
            List<Node> nodes = node.findChildNodesWithXPath(PREFIX_XPATH);
            for (Node subNode : nodes) {
                ASTPrimaryPrefix item = (ASTPrimaryPrefix) subNode;
                ASTPrimaryExpression parent = (ASTPrimaryExpression) item.getParent();
                String variableName = null;
                // For this.getView().setVisible(x), the prefix is only this, so the first suffix
                // supplies the called name getView. That suffix also becomes the node reported for
                // a direct listener call.
                if (item.usesThisModifier()) {
                    ASTPrimarySuffix suffixItem = parent.getFirstChildOfType(ASTPrimarySuffix.class);
                    variableName = suffixItem.getImage();
                    subNode = suffixItem;
                } else if (!item.usesSuperModifier()) {
                    ASTName nameItem = item.getFirstChildOfType(ASTName.class);
                    if (nameItem != null) {
                        variableName = nameItem.getImage();
                    }
                }
                if (StringUtils.isBlank(variableName)) {
                    continue;
                }

                // Only one violation is reported per chain: the first key in set order that
                // appears. For example, getView().setVisible(a).setEnable(b) reports only
                // setVisible.
                if (VIEW_METHOD.equals(variableName)) {
                    for (String keyString : FORBIDDEN_VIEW_METHODS) {
                        if (isMatchInSubMethodBlock(parent, data, keyString)) {
                            break;
                        }
                    }
                } else if (MODEL_METHOD.equals(variableName)) {
                    for (String keyString : FORBIDDEN_MODEL_METHODS) {
                        if (isMatchInSubMethodBlock(parent, data, keyString)) {
                            break;
                        }
                    }
                } else {
                    // Any other name is compared exactly against the listener registrations, as in
                    // addClickListeners(...) or this.addClickListeners(...).
                    for (String keyString : FORBIDDEN_THIS_METHODS) {
                        if (keyString.equals(variableName)) {
                            addViolationWithMessageAndArgs(data, subNode, MSG, variableName);
                            break;
                        }
                    }
                }
            }
        } catch (JaxenException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Looks for a direct PrimarySuffix child of the call chain that matches keyString. It reports
     * the first such child if its image is not blank, using that image as the message argument,
     * and returns whether it reported, so the caller can stop after one hit.
     */
    private boolean isMatchInSubMethodBlock(ASTPrimaryExpression parent, Object data, String keyString) {
        try {
            List<Node> suffixNodes = parent.findChildNodesWithXPath(keyString);
            if (suffixNodes == null || suffixNodes.isEmpty()) {
                return false;
            }
            Node suffixNode = suffixNodes.get(0);
            String methodString = suffixNode.getImage();
            if (!StringUtils.isNotBlank(methodString)) {
                return false;
            }
            addViolationWithMessageAndArgs(data, suffixNode, MSG, methodString);
            return true;
        } catch (JaxenException e) {
            e.printStackTrace();
            return false;
        }
    }

}
