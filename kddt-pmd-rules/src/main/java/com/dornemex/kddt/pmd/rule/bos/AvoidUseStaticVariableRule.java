/*
 * Reports static, non-final fields whose declared type is one of a fixed set of collection and map
 * type names. For each such field it reads the image of the type node and reports that node, with
 * the matching name as the message argument.
 */
package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.pmd.AbstractKdRule;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sourceforge.pmd.lang.ast.Node;
import net.sourceforge.pmd.lang.java.ast.ASTFieldDeclaration;

import org.jaxen.JaxenException;

/**
 * 避免使用静态变量
 *
 */
public class AvoidUseStaticVariableRule extends AbstractKdRule {

    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.AvoidUseStaticVariableRule.msg";

    /**
     * Relative path from the field declaration to its declared class type; primitive fields yield
     * no node and are never reported.
     */
    protected static final String TYPE_XPATH = "Type/ReferenceType/ClassOrInterfaceType";

    private static final Set<String> BLACK_LIST = new LinkedHashSet<>();
    static {
        BLACK_LIST.add("List");
        BLACK_LIST.add("Map");
        BLACK_LIST.add("Set");
        BLACK_LIST.add("Properties");
        BLACK_LIST.add("Vector");
        BLACK_LIST.add("Stack");
        BLACK_LIST.add("Queue");
        BLACK_LIST.add("HashMap");
        BLACK_LIST.add("TreeMap");
        BLACK_LIST.add("ConcurrentHashMap");
        BLACK_LIST.add("ArrayList");
        BLACK_LIST.add("LinkedList");
        BLACK_LIST.add("HashSet");
        BLACK_LIST.add("TreeSet");
        BLACK_LIST.add("LinkedHashSet");
        BLACK_LIST.add("PriorityQueue");
        BLACK_LIST.add("LinkedHashMap");
        BLACK_LIST.add("Hashtable");
    }

    public Object visit(ASTFieldDeclaration node, Object data) {
        // static final fields are exempt, so private static final Map<String, Object> M is not
        // reported, while private static Map<String, Object> cache is reported with argument Map.
        if (node.isStatic() && !node.isFinal()) {
            try {
                List<Node> items = node.findChildNodesWithXPath(TYPE_XPATH);
                for (Node item : items) {
                    String name = item.getImage();
                    for (String key : BLACK_LIST) {
                        // Exact, case-sensitive match on the image; type arguments are child
                        // nodes, so Map<K, V> still matches Map.
                        if(key.equals(name))
                        {
                            addViolationWithMessageAndArgs(data, item, MSG, key);
                            break;
                        }
                    }
                }
            } catch (JaxenException e) {
                // On XPath failure the field goes unreported and the visit still returns data.
                e.printStackTrace();
            }
        }
        return data;
    }

}
