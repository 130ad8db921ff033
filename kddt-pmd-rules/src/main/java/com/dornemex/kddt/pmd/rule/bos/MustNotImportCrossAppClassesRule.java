/*
 * Reports references to classes of other applications that share the file's first package segment.
 * The app is the first three segments of the file's package. A JVM system property changes how
 * many segments the whitelist checks look past. One XPath union collects imports, qualified names
 * in expressions and qualified types in new-expressions. Each hit outside the app is reported
 * unless it is a platform or SDK name, is too short, or has a shared-code segment in the checked
 * position.
 */
package com.dornemex.kddt.pmd.rule.bos;

import cn.hutool.core.util.StrUtil;

import com.dornemex.kddt.pmd.AbstractKdRule;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sourceforge.pmd.lang.ast.Node;
import net.sourceforge.pmd.lang.java.ast.ASTCompilationUnit;

import org.apache.commons.lang3.StringUtils;
import org.jaxen.JaxenException;

public class MustNotImportCrossAppClassesRule extends AbstractKdRule {

    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.MustNotImportCrossAppClassesRule.msg";
    private static final String FORBIDDEN_XPATH_1 = "ImportDeclaration/Name[starts-with(@Image,'%s.')]";
    private static final String FORBIDDEN_XPATH_2 = "//PrimaryExpression/PrimaryPrefix/Name[starts-with(@Image,'%s.')]";
    private static final String FORBIDDEN_XPATH_3 = "//PrimaryExpression/PrimaryPrefix/AllocationExpression/ClassOrInterfaceType[starts-with(@Image,'%s.')]";
    /**
     * Joined with XPath union so that one query returns all three kinds of reference; each %s is
     * filled with the first package segment.
     */
    private static final String FORBIDDEN_XPATH = FORBIDDEN_XPATH_1 + "|" + FORBIDDEN_XPATH_2 + "|" + FORBIDDEN_XPATH_3;
    /**
     * A reference is allowed when the segment at index minLength-1 or at index minLength equals
     * one of these exactly.
     */
    private static Set<String> WHITE_PATHS = new LinkedHashSet<>();
    /**
     * Packages whose first segment is one of these count as library or vendor namespaces and are
     * not checked at all.
     */
    private static Set<String> DOMAIN_PREFIXS = new LinkedHashSet<>();

    static {
        WHITE_PATHS.add("base");
        WHITE_PATHS.add("common");
        WHITE_PATHS.add("helper");
        DOMAIN_PREFIXS.add("java");
        DOMAIN_PREFIXS.add("javax");
        DOMAIN_PREFIXS.add("com");
        DOMAIN_PREFIXS.add("org");
        DOMAIN_PREFIXS.add("cn");
        DOMAIN_PREFIXS.add("io");
        DOMAIN_PREFIXS.add("net");
        DOMAIN_PREFIXS.add("de");
        DOMAIN_PREFIXS.add("ch");
        DOMAIN_PREFIXS.add("edu");
        DOMAIN_PREFIXS.add("sun");
    }

    @Override
    public Object visit(ASTCompilationUnit node, Object data) {
        String packageName = node.getPackageName();
        String[] packageArr = packageName.split("\\.");
        String firstPackagePrefix = packageArr[0];
        boolean hasProjectFlag = false;
        // When this property equals true, in any letter case, minLength becomes 3 instead of 2.
        String isNewCosmicProject = System.getProperty("systemProp.new_cosmic_project");
        if (StrUtil.isNotBlank(isNewCosmicProject)) {
            hasProjectFlag = isNewCosmicProject.equalsIgnoreCase("true");
        }
        int minLength = hasProjectFlag ? 3 : 2;
        // The package needs more than minLength segments, so at least three, which guarantees that
        // packageArr[2] below exists.
        if (packageArr.length > minLength) {
            if (!DOMAIN_PREFIXS.contains(firstPackagePrefix)) {
                String secondPackagePrefix = packageArr[1];
                String thirdPackagePrefix = packageArr[2];
                // The app boundary is always the first three segments, whatever minLength is; e.g.
                // package abc.fi.gl.plugin gives abc.fi.gl.
                String appPrefix = firstPackagePrefix + "." + secondPackagePrefix + "." + thirdPackagePrefix + ".";
                try {
                    String xpaths = String.format(FORBIDDEN_XPATH, firstPackagePrefix, firstPackagePrefix, firstPackagePrefix);
                    List<Node> nodes = node.findChildNodesWithXPath(xpaths);
                    for (Node item : nodes) {
                        String imageString = item.getImage();
                        if (StringUtils.isNotBlank(imageString) && !imageString.startsWith(appPrefix)) {
                            boolean isWhiteList = false;
                            String[] importClassArr = imageString.split("\\.");
                            // Worked case, package abc.fi.gl.plugin and reference
                            // abc.fi.ar.common.Util. Without the flag, indexes 1 and 2 are fi and
                            // ar, so it is reported. With the flag, indexes 2 and 3 are ar and
                            // common, so it is whitelisted. A name of minLength or fewer segments
                            // is never reported.
                            if (imageString.startsWith(KD_BOS_PREFIX) || imageString.startsWith(KD_SDK_PREFIX)
                                    || importClassArr.length <= minLength) {
                                isWhiteList = true;
                            } else {
                                String secondImportPrefix = importClassArr[minLength - 1];
                                String thirdImportPrefix = importClassArr[minLength];
                                for (String w : WHITE_PATHS) {
                                    if (secondImportPrefix.equals(w)) {
                                        isWhiteList = true;
                                        break;
                                    } else if (thirdImportPrefix.equals(w)) {
                                        isWhiteList = true;
                                        break;
                                    }
                                }
                            }
                            if (!isWhiteList) {
                                addViolationWithMessageAndArgs(data, item, MSG, imageString);
                            }
                        }
                    }
                } catch (JaxenException e) {
                    // The query runs before the loop, so if it fails the file gets no violations
                    // from this rule.
                    e.printStackTrace();
                }
            }
        }
        return data;
    }
}
