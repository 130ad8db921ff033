package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.pmd.AbstractKdRule;

import java.util.LinkedHashSet;
import java.util.Set;

import net.sourceforge.pmd.lang.java.ast.ASTCompilationUnit;

/**
 * Checks whether the file imports classes from packages that are
 * disabled.
 */

public class AvoidImportClassRule extends AbstractKdRule {
	private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.AvoidImportClassRule.msg";
	// package prefixes that must not be imported
	private static final Set<String> BLACK_LIST;
	static {
		BLACK_LIST = new LinkedHashSet<String>();
		BLACK_LIST.add("net.sf.cglib");
		BLACK_LIST.add("javassist");
		BLACK_LIST.add("java.lang.instrument");
	}

	@Override
	public Object visit(ASTCompilationUnit node, Object data) {
		// Each prefix is checked on its own, so one import can only match the one prefix it starts
		// with; a prefix and a longer entry that extends it would both report the same import.
		for (String key : BLACK_LIST) {
			// KEY_NAME is the placeholder filled with the prefix; starts-with also matches any
			// longer package name, e.g. "javassist" covers "javassist.util".
			isMatchRuleByTemplate(FORBIDDEN_IMPORT, node, data, key, MSG, key);
		}
		return data;
	}
}
