/*
 * Checks the package name of each compilation unit against character, reserved-prefix and depth
 * rules, skipping packages that contain KD_DEBUG_PACKAGE. A system property picks the minimum
 * segment count and which message is reported. At most one violation is added per unit, since the
 * first two failures return early.
 */
package com.dornemex.kddt.pmd.rule.bos;

import cn.hutool.core.util.StrUtil;

import com.dornemex.kddt.pmd.AbstractKdRule;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import net.sourceforge.pmd.lang.java.ast.ASTCompilationUnit;

/**
 * 包名规范
 *
 */
public class ConventionOfPackageNamingRule extends AbstractKdRule {

    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.ConventionOfPackageNamingRule.msg";

    private static final String OLDMSG = "com.dornemex.kddt.pmd.rule.bos.ConventionOfPackageNamingRule.oldmsg";

    /**
     * A lowercase letter followed by 5 to 119 lowercase letters, digits or dots, so 6 to 120
     * characters in all; uppercase letters and underscores fail.
     */
    public static final Pattern PACKAGE_NAME_PATTERN = Pattern.compile("[a-z][a-z0-9\\.]{5,119}");

    private static final Set<String> BLACK_LIST = new LinkedHashSet<>();
    static {
        BLACK_LIST.add("java");
        BLACK_LIST.add("javax");
        BLACK_LIST.add("sun");
    }

    private static Set<String> WHITE_PATHS = new LinkedHashSet<>();
    static {
        WHITE_PATHS.add("base");
        WHITE_PATHS.add("common");
        WHITE_PATHS.add("helper");
    }

    @Override
    public Object visit(ASTCompilationUnit node, Object data) {
        String packageName = node.getPackageName();
        if (packageName.contains(KD_DEBUG_PACKAGE)) {
            return data;
        }
        boolean hasProjectFlag = false;
        // Only the value true, in any case, selects the stricter rule: at least 5 segments and
        // MSG; otherwise 4 segments and OLDMSG.
        String isNewCosmicProject = System.getProperty("systemProp.new_cosmic_project");
        if (StrUtil.isNotBlank(isNewCosmicProject)) {
            hasProjectFlag = isNewCosmicProject.equalsIgnoreCase("true");
        }
        int minLength = hasProjectFlag ? 5 : 4;
        String msgTxt = hasProjectFlag ? MSG : OLDMSG;

        if (!PACKAGE_NAME_PATTERN.matcher(packageName).matches()) {
            addViolationWithMessageAndArgs(data, node, msgTxt, packageName);
            return data;
        }
        boolean isBlackList = false;
        for (String black : BLACK_LIST) {
            // Plain prefix test, so names starting with javafx or sunrise also count as reserved.
            if (packageName.startsWith(black)) {
                isBlackList = true;
                addViolationWithMessageAndArgs(data, node, msgTxt, packageName);
                break;
            }
        }
        if(isBlackList)
        {
            return data;
        }
        // Packages starting with KD_BOS_PREFIX skip the depth check. With a minimum of 4 and
        // neither name starting with that prefix, com.acme.util has 3 segments and is reported,
        // while com.common.util passes because its second segment is whitelisted.
        if ((!packageName.startsWith(KD_BOS_PREFIX))
                && (packageName.split("\\.").length < minLength)) {
            String[] packageArr=packageName.split("\\.");
            if (packageArr.length < minLength) {
                boolean isWhiteList=false;
                // The whitelist applies only to names of 3 or more segments, so a two-segment name
                // such as com.acme is reported whenever the depth check runs.
                if ((packageArr.length > 2)) {
                    String secondPrefix=packageArr[1];
                    for(String wString:WHITE_PATHS)
                    {
                        if(secondPrefix.equalsIgnoreCase(wString))
                        {
                            isWhiteList=true;
                            break;
                        }
                    }
                }
                if(!isWhiteList)
                {
                    addViolationWithMessageAndArgs(data, node, msgTxt, packageName);
                }
            }

        }
        return data;
    }

}
