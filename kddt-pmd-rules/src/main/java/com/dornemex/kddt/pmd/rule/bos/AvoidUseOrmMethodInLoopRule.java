/*
 * Flags calls on a fixed set of service helper names found under LOOP_XPATH in each non-interface
 * class. It runs one inherited isMatchRule search per helper name, matching by prefix, and passes
 * that name as the message argument.
 */
package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.enums.MatchType;
import com.dornemex.kddt.pmd.AbstractKdRule;

import java.util.LinkedHashSet;
import java.util.Set;

import net.sourceforge.pmd.lang.java.ast.ASTClassOrInterfaceDeclaration;

/**
 * 避免在循环中使用ORM对象
 *
 */
public class AvoidUseOrmMethodInLoopRule extends AbstractKdRule {

    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.AvoidUseOrmMethodInLoopRule.msg";

    /**
     * Insertion-ordered, so the searches run in the order the names are added below.
     */
    private static final Set<String> BLACK_LIST = new LinkedHashSet<>();
    static {
        BLACK_LIST.add("QueryServiceHelper");
        BLACK_LIST.add("BusinessDataServiceHelper");
        BLACK_LIST.add("SaveServiceHelper");
        BLACK_LIST.add("DeleteServiceHelper");
        BLACK_LIST.add("OperationServiceHelper");
        BLACK_LIST.add("DBServiceHelper");
    }

    public Object visit(ASTClassOrInterfaceDeclaration node, Object data) {
        if (node.isInterface()) {
            return data;
        } else {
            for (String methodPrefix : BLACK_LIST) {
                isMatchRule(
                        LOOP_XPATH,
                        node, data,
                        MatchType.STARTS_WITH, methodPrefix,
                        MSG, methodPrefix);
            }
            // The results of the separate searches are not combined; data is returned as received.
            return data;
        }
    }
}
