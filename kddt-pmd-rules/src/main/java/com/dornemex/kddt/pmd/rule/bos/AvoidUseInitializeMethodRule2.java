/*
 * Reports forbidden calls inside the first initialize method of a class, provided its body
 * declaration has an @Override marker annotation. Unlike the getView/getModel rule, it does not
 * look at how a chain starts. A single union XPath, built once in the static block, selects the
 * offending nodes, and checkMethodBlock reports each match with the node's image as the message
 * argument.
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
 * 插件initialize方法中禁止下面代码
 * addItemClickListeners / addClickListeners
 * this.getControl(****).addItemClickListeners
 * this.getControl(****).addClickListeners
 * this.getControl(****).setVisible
 * this.getControl(****).setEnable
 * this.getControl(****).updateView
 * this.getControl(****).setValue
 * this.getControl(****).updateCache
 */
public class AvoidUseInitializeMethodRule2 extends AbstractKdRule {
    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.AvoidUseInitializeMethodRule.msg";
    private static final String METHOD_XPATH = "//ClassOrInterfaceBodyDeclaration/MethodDeclaration[@Name='initialize']";
    /**
     * This constant hides the inherited one of the same name and matches only a marker annotation
     * whose name is exactly Override.
     */
    private static final String ANNOTATION_XPATH = "Annotation/MarkerAnnotation/Name[@Image='Override']";
    /*
     * 直接调用方法的情况
     * 返回节点为ASTName类型
     */
    private static final String PREFIX_XPATH = "Block/BlockStatement/Statement//StatementExpression"
                                               + "/PrimaryExpression/PrimaryPrefix/Name[@Image='%s']";
    /*
     * 变量为"this.getControl("item----")"类型
     * 返回节点为PrimarySuffix类型
     */
    private static final String SUFFIX_XPATH = "Block/BlockStatement/Statement//StatementExpression"
                                               + "/PrimaryExpression/PrimarySuffix[@Image='%s']";
    /**
     * The expression joins nine alternatives with |: two name-based ones for bare listener calls
     * and seven suffix-based ones. A suffix alternative matches any chain with a step of that
     * name, such as getModel().setValue(...) or this.setVisible(...), not only getControl chains.
     */
    private static final String FORBIDDEN_METHODS_XPATH;

    static {
        StringBuffer sBuffer = new StringBuffer();
        // this
        sBuffer.append(String.format(PREFIX_XPATH, "addItemClickListeners"));
        sBuffer.append("|");
        sBuffer.append(String.format(PREFIX_XPATH, "addClickListeners"));
        sBuffer.append("|");
        // this.getControl
        sBuffer.append(String.format(SUFFIX_XPATH, "addItemClickListeners"));
        sBuffer.append("|");
        sBuffer.append(String.format(SUFFIX_XPATH, "addClickListeners"));
        sBuffer.append("|");
        sBuffer.append(String.format(SUFFIX_XPATH, "setVisible"));// 控制显示隐藏
        sBuffer.append("|");
        sBuffer.append(String.format(SUFFIX_XPATH, "setEnable"));// 控制只读可用
        sBuffer.append("|");
        sBuffer.append(String.format(SUFFIX_XPATH, "updateView"));// view视图更新
        sBuffer.append("|");
        sBuffer.append(String.format(SUFFIX_XPATH, "setValue"));// model数据更新
        sBuffer.append("|");
        sBuffer.append(String.format(SUFFIX_XPATH, "updateCache"));// model缓存更新
        FORBIDDEN_METHODS_XPATH = sBuffer.toString();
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
            // An XPath failure is printed and the class yields no further violations. visit still
            // returns data, so the scan goes on.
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
            List<Node> nodes = node.findChildNodesWithXPath(FORBIDDEN_METHODS_XPATH);
            for (Node subNode : nodes) {
                // For a name match, the image is the whole written name, such as
                // addClickListeners. For a suffix match, it is the method name alone. A name like
                // view.addClickListeners does not equal the pattern and is never selected.
                String variableName = subNode.getImage();
                addViolationWithMessageAndArgs(data, subNode, MSG, variableName);
            }
        } catch (JaxenException e) {
            e.printStackTrace();
        }
        return data;
    }
}
