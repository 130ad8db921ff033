/*
 * Forbids listed method calls on RequestContext and SessionInfo in files outside kd packages and
 * the debug package. The map pairs each class name with its banned method names. The whole check
 * is delegated to the shared methodCallCheck.
 */
package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.pmd.AbstractKdRule;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sourceforge.pmd.lang.java.ast.ASTCompilationUnit;

public class MustNotUseForbiddenMethodRule extends AbstractKdRule {

    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.MustNotUseForbiddenMethodRule.msg";
    private static final Map<String, String[]> BLACK_LIST = new LinkedHashMap<>();

    static {
        // 禁止RequestContext.setAccountId、RequestContext.setTenantId方法的调用及使用；
        BLACK_LIST.put("RequestContext", new String[]{"setAccountId", "setTenantId"});
        BLACK_LIST.put("SessionInfo", new String[]{"set"});
    }

    @Override
    public Object visit(ASTCompilationUnit node, Object data) {
        String packageName = node.getPackageName();
        //kd包和监控包下面允许使用，其他情况直接报错
        if (!packageName.startsWith(KD_PREFIX) && !packageName.contains(KD_DEBUG_PACKAGE)) {
            // Returns whatever methodCallCheck returns instead of data; files inside kd or debug
            // packages skip the check entirely.
            return methodCallCheck(node, data, BLACK_LIST, MSG);
        }
        return data;
    }
}
