/*
 * Flags each on-demand import whose package name has fewer than five dot-separated levels.
 */
package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.pmd.AbstractKdRule;

import net.sourceforge.pmd.lang.java.ast.ASTImportDeclaration;

/**
 * 禁止使用*导入包名少于5级的java类
 */

public class AvoidUseAsteriskToImportRule extends AbstractKdRule {

	private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.AvoidUseAsteriskToImportRule.name";
	

	@Override
	public Object visit(ASTImportDeclaration node, Object data) {
		return checkIsUseAsteriskToImport(node,data);
	}
	
	private Object checkIsUseAsteriskToImport(ASTImportDeclaration node,Object data) {
		if(!node.isImportOnDemand()) return data;
		
		String packageName  = node.getPackageName();
		// For import java.util.*; the name java.util splits into 2 parts and is reported, while
		// a.b.c.d.e.* gives 5 parts and passes.
		int len = packageName.split("\\.").length;
		if(len<5) {
			addViolationWithMessageAndArgs(data, node, MSG);
		}
		return data;
	}
}
