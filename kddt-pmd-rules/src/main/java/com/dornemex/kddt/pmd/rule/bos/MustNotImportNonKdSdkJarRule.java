/*
 * Reports imports and fully qualified references into blacklisted kd application namespaces. The
 * current package's own two-segment kd prefix is computed first. Imports and inline qualified
 * names then go through the same check. Each name with at least three segments that lies outside
 * that prefix and is not whitelisted is reported when its first two segments are a blacklisted
 * namespace.
 */
package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.pmd.AbstractKdRule;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sourceforge.pmd.lang.ast.Node;
import net.sourceforge.pmd.lang.java.ast.ASTCompilationUnit;

import org.apache.commons.lang3.StringUtils;
import org.jaxen.JaxenException;

public class MustNotImportNonKdSdkJarRule extends AbstractKdRule {

    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.MustNotImportNonKdSdkJarRule.msg";
    private static final String IMPORT_XPATH = "ImportDeclaration/Name";
    /**
     * Catches qualified kd. names written inline in expressions or new-expressions, which bypass
     * the import list.
     */
    private static final String FORBIDDEN_FIELD1 = "//PrimaryExpression/PrimaryPrefix/Name[starts-with(@Image,'kd.')]";
    private static final String FORBIDDEN_FIELD2 = "//PrimaryExpression/PrimaryPrefix/AllocationExpression/ClassOrInterfaceType[starts-with(@Image,'kd.')]";
    private static final String FORBIDDEN_XPATH = FORBIDDEN_FIELD1 + "|" + FORBIDDEN_FIELD2;
    private static final Set<String> WHITE_LIST = new LinkedHashSet<>();
    /**
     * Matched by exact equality with a name's first two segments, so kd.scm does not cover
     * kd.scmc, which needs its own entry.
     */
    private static final Set<String> BLACK_LIST = new LinkedHashSet<>();

    static {
        //特殊白名单，添加项目需要添加到该白名单
        WHITE_LIST.add("kd.hr.hbp");
        BLACK_LIST.add("kd.fi");
        BLACK_LIST.add("kd.ssc");
        BLACK_LIST.add("kd.hr");
        BLACK_LIST.add("kd.occ");
        BLACK_LIST.add("kd.odc");
        BLACK_LIST.add("kd.scm");
        BLACK_LIST.add("kd.scmc");
        BLACK_LIST.add("kd.swc");
        BLACK_LIST.add("kd.tmc");
        BLACK_LIST.add("kd.tsc");
        BLACK_LIST.add("kd.wtc");
        BLACK_LIST.add("kd.ai");
        BLACK_LIST.add("kd.bamp");
        BLACK_LIST.add("kd.bd");
        BLACK_LIST.add("kd.bsc");
        BLACK_LIST.add("kd.data");
        BLACK_LIST.add("kd.drp");
        BLACK_LIST.add("kd.egb");
        BLACK_LIST.add("kd.epm");
        BLACK_LIST.add("kd.imc");
        BLACK_LIST.add("kd.isc");
        BLACK_LIST.add("kd.macc");
        BLACK_LIST.add("kd.mmc");
        BLACK_LIST.add("kd.mpscmm");
        BLACK_LIST.add("kd.pmgt");
        BLACK_LIST.add("kd.qmc");
        BLACK_LIST.add("kd.taxc");
    }


    @Override
    public Object visit(ASTCompilationUnit node, Object data) {
        String packageName = node.getPackageName();
        String packageNamePrefix = null;
        if (packageName.startsWith(KD_PREFIX) && packageName.split("\\.").length > 2) {
            // Cuts at the first dot at or after index 3, i.e. after the second segment when the
            // first segment has two characters; e.g. kd.fi.gl.plugin gives kd.fi. Any other
            // package leaves the prefix null, so no reference counts as same-app.
            packageNamePrefix = packageName.substring(0, packageName.indexOf(".", 3));
        }
        try {
            List<Node> nodes = node.findChildNodesWithXPath(IMPORT_XPATH);
            // A class that is both imported and used fully qualified is reported at each node.
            checkIsViolation(packageNamePrefix, nodes, data);
            List<Node> nodes2 = node.findChildNodesWithXPath(FORBIDDEN_XPATH);
            checkIsViolation(packageNamePrefix, nodes2, data);
        } catch (JaxenException e) {
            e.printStackTrace();
        }
        return data;
    }

    private Object checkIsViolation(String packageNamePrefix, List<Node> nodes, Object data) {
        if (nodes != null && !nodes.isEmpty()) {
            for (Node item : nodes) {
                String importString = item.getImage();
                // 少于三段的名称及本应用内的引用不检查
                if (importString.split("\\.").length >= 3) {
                    // Names starting with the package's own prefix followed by DOT are skipped;
                    // with a null prefix every name is checked.
                    if (StringUtils.isBlank(packageNamePrefix) || !importString.startsWith(packageNamePrefix + DOT)) {
                        boolean isInWhiteList = false;
                        for (String white : WHITE_LIST) {
                            // Prefix match, so kd.hr.hbp names are exempt even though they would
                            // hit the kd.hr entry.
                            if (importString.startsWith(white)) {
                                isInWhiteList = true;
                                break;
                            }
                        }
                        if (!isInWhiteList) {
                            String[] importClassArr = importString.split("\\.");
                            String firstImportPrefix = importClassArr[0];
                            String secondImportPrefix = importClassArr[1];
                            String importPrefix = firstImportPrefix + "." + secondImportPrefix;
                            // e.g. kd.scm.pur.Order gives kd.scm and is reported, while kd.bos.x.Y
                            // gives kd.bos, which is not listed, and passes.
                            if (BLACK_LIST.contains(importPrefix)) {
                                addViolationWithMessageAndArgs(data, item, MSG, importString);
                            }
                        }
                    }
                }
            }
        }
        return data;
    }
}
