/*
 * Checks each single-type import starting with "kd." by loading the class reflectively and reports
 * it when the class lacks the SdkPlugin annotation. Imports whose class cannot be loaded produce
 * no violation. This includes the case where the annotation class itself is absent from the rule's
 * classpath.
 */
package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.pmd.AbstractKdRule;

import net.sourceforge.pmd.lang.java.ast.ASTImportDeclaration;

@Deprecated
public class MustUseKdSdkAnnotationClassRule extends AbstractKdRule {

    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.MustUseKdSdkAnnotationClassRule.name";
    private static final String PREFIX = "kd.";
    private static final String SDK_CLASS = "kd.sdk.annotation.SdkPlugin";

    @Override
    public Object visit(ASTImportDeclaration node, Object data) {
        return checkKdSdkAnnotation(node, data);
    }

    private Object checkKdSdkAnnotation(ASTImportDeclaration node, Object data) {
        // A wildcard import names no single class to load.
        if (node.isImportOnDemand()) {
            return data;
        }
        try {
            // This is loaded before the prefix test, so a missing annotation class sends every
            // check into the catch block.
            Class sdkAnnotationClass = Class.forName(SDK_CLASS);
            String importString = node.getImportedName();
            if (!importString.startsWith(PREFIX)) {
                return data;
            }
            if (importString.equalsIgnoreCase(SDK_CLASS)) {
                return data;
            }
            Class<?> importClass = Class.forName(importString);
            boolean isSDK = importClass.isAnnotationPresent(sdkAnnotationClass);
            if (!isSDK) {
                addViolationWithMessageAndArgs(data, node, MSG);
            }
        }catch (ClassNotFoundException e2){
            //找不到类
        }catch (Exception e){
        }
        return data;
    }
}
