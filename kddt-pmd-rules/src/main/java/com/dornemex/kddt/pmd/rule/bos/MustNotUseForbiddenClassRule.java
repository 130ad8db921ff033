/*
 * Reports uses of specific platform classes in files outside kd packages and the debug package.
 * For each blacklisted fully qualified name, the FORBIDDEN_CLASS template is filled in and queried
 * on the compilation unit. Every node found is reported with that class name.
 */
package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.pmd.AbstractKdRule;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sourceforge.pmd.lang.ast.Node;
import net.sourceforge.pmd.lang.java.ast.ASTCompilationUnit;

import org.jaxen.JaxenException;

public class MustNotUseForbiddenClassRule extends AbstractKdRule {

    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.MustNotUseForbiddenClassRule.msg";
    private static final Set<String> BLACK_LIST = new LinkedHashSet<>();

    static {
        // 禁止使用kd.bos.dc.utils.AccountUtils、kd.bos.dc.utils.MCDBUtil、kd.bos.dc.utils.MCApiUtil、kd.bos.dc.mc.impl.LoginMCServiceDbImpl类；
        BLACK_LIST.add("kd.bos.dc.utils.AccountUtils");
        BLACK_LIST.add("kd.bos.dc.utils.MCDBUtil");
        BLACK_LIST.add("kd.bos.dc.utils.MCApiUtil");
        BLACK_LIST.add("kd.bos.dc.mc.impl.LoginMCServiceDbImpl");

        // These data-source and driver classes, not named in the comment above, are checked the
        // same way.
        BLACK_LIST.add("kd.bos.db.datasource.DBConfig");
        BLACK_LIST.add("kd.bos.ksql.shell.KDDriverUtil");
        BLACK_LIST.add("kd.bos.db.datasource.DataSourceFactory");
    }

    @Override
    public Object visit(ASTCompilationUnit node, Object data) {
        try {
            String packageName = node.getPackageName();
            //kd包和监控包下面允许使用，其他情况直接报错
            if (!packageName.startsWith(KD_PREFIX) && !packageName.contains(KD_DEBUG_PACKAGE)) {
                for (String className : BLACK_LIST) {
                    String xPath = FORBIDDEN_CLASS;
                    // FORBIDDEN_KEY is treated as a regex and the class name as a replacement
                    // string; the names hold only letters and dots, so they are inserted
                    // unchanged.
                    xPath = xPath.replaceAll(FORBIDDEN_KEY, className);
                    List<Node> nodes = node.findChildNodesWithXPath(xPath);
                    if (nodes != null && !nodes.isEmpty()) {
                        for (Node item : nodes) {
                            addViolationWithMessageAndArgs(data, item, MSG, className);
                        }
                    }
                }
            }
        } catch (JaxenException e) {
            // A failed query is printed; violations already added for earlier class names remain.
            e.printStackTrace();
        }
        return data;
    }
}
