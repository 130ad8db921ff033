/*
 * Reports every node matched by one union XPath over the compilation unit. It matches imports
 * whose name starts with java.util.concurrent.Executors, imports of ThreadPoolExecutor, and fully
 * qualified uses of either in expressions. Each match gets its own violation, with the node's
 * image as the message argument.
 */
package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.pmd.AbstractKdRule;

import java.util.List;

import net.sourceforge.pmd.lang.ast.Node;
import net.sourceforge.pmd.lang.java.ast.ASTCompilationUnit;

import org.jaxen.JaxenException;

public class MustUseKdThreadPoolsRule extends AbstractKdRule {

    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.MustUseKdThreadPoolsRule.msg";
    private static final String FORBIDDEN_IMPORT1 =
            "ImportDeclaration/Name[starts-with(@Image,'java.util.concurrent.Executors')]";
    /**
     * This is an exact match, so a wildcard import of java.util.concurrent does not satisfy this
     * branch.
     */
    private static final String FORBIDDEN_IMPORT2 =
            "ImportDeclaration/Name[@Image='java.util.concurrent.ThreadPoolExecutor']";
    private static final String FORBIDDEN_FIELD1 =
            "//PrimaryExpression/PrimaryPrefix/Name[starts-with(@Image,'java.util.concurrent.Executors')]";
    /**
     * Only fully qualified names match here; a simple name used after an import is reported
     * through the import branch instead.
     */
    private static final String FORBIDDEN_FIELD2 =
            "//PrimaryExpression/PrimaryPrefix/AllocationExpression/ClassOrInterfaceType[@Image='java.util.concurrent.ThreadPoolExecutor']";
    private static final String FORBIDDEN_XPATH = FORBIDDEN_IMPORT1 + "|" + FORBIDDEN_IMPORT2
                    + "|" + FORBIDDEN_FIELD1 + "|" + FORBIDDEN_FIELD2;

    @Override
    public Object visit(ASTCompilationUnit node, Object data) {
        try {
            List<Node> nodes = node.findChildNodesWithXPath(FORBIDDEN_XPATH);

            if (nodes == null || nodes.isEmpty()) {
                return data;
            }
            //遍历所有节点，逐个报告
            for (Node item : nodes) {
                // The matched node's image, for example java.util.concurrent.ThreadPoolExecutor,
                // fills the message placeholder.
                String importString = item.getImage();
                addViolationWithMessageAndArgs(data, item, MSG, importString);
            }
        }catch (JaxenException e){
            e.printStackTrace();
        }
        return data;
    }
}
