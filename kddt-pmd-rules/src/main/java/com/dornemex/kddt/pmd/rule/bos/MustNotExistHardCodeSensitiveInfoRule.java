/*
 * Flags hard-coded sensitive values in variable initializers and return statements. For a declared
 * variable with an initializer, the upper-cased name is matched against keyword lists. A name with
 * a plain keyword has its first literal reported outright, unless it is a whitelisted static final
 * field. A name with a URL or email keyword has its literal reported only when it looks like an
 * address. Any other variable, and any return value, is reported only if a literal looks like an
 * address. checkEmailOrUrlAddress decides that for every path by stripping quotes and matching the
 * two patterns.
 */
package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.pmd.AbstractKdRule;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.sourceforge.pmd.lang.ast.Node;
import net.sourceforge.pmd.lang.java.ast.ASTFieldDeclaration;
import net.sourceforge.pmd.lang.java.ast.ASTReturnStatement;
import net.sourceforge.pmd.lang.java.ast.ASTVariableDeclarator;
import net.sourceforge.pmd.lang.java.ast.ASTVariableInitializer;

import org.apache.commons.lang3.StringUtils;
import org.jaxen.JaxenException;

public class MustNotExistHardCodeSensitiveInfoRule extends AbstractKdRule {

    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.MustNotExistHardCodeSensitiveInfoRule.msg";
    private static final Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9_]+@[a-zA-Z0-9]+(\\.[a-zA-Z0-9]+)+");
    private static final Pattern ADDRESS_PATTERN = Pattern.compile("(ht|f)tps?://.+", Pattern.CASE_INSENSITIVE);
    /**
     * Insertion order matters because visit stops at the first keyword it finds in the name; the
     * URL keywords are appended at the end of the static block.
     */
    private static final Set<String> BLACK_LIST = new LinkedHashSet<>();
    /**
     * Prefixes matched case-sensitively against the original name, and only for static final
     * fields.
     */
    private static final Set<String> WHITE_LIST = new LinkedHashSet<>();
    private static final Set<String> URL_LIST = new LinkedHashSet<>();

    static {
        // 名称含USER、ACCOUNT、PASSWORD、SECRET、URL等关键字的字段禁止硬编码
        BLACK_LIST.add("USER");
        BLACK_LIST.add("USERNAME");
        BLACK_LIST.add("ACCOUNT");
        BLACK_LIST.add("PASSWORD");
        BLACK_LIST.add("PASSWD");
        BLACK_LIST.add("PWD");
        BLACK_LIST.add("SECRET");
        BLACK_LIST.add("ADDRESS");
        URL_LIST.add("URL");
        URL_LIST.add("HTTP");
        URL_LIST.add("FTP");
        URL_LIST.add("EMAIL");
        BLACK_LIST.addAll(URL_LIST);

        WHITE_LIST.add("KEY_");
        WHITE_LIST.add("FID_");
        WHITE_LIST.add("ENTRY_");
        WHITE_LIST.add("SUBENTRY_");
    }

    @Override
    public Object visit(ASTVariableDeclarator node, Object data) {
        String name = node.getName();
        if (StringUtils.isNotBlank(name) && node.hasInitializer()) {
            try {
                boolean isInWhiteKey = false;
                boolean isUrlOrEmailKey = false;
                boolean isReported = false;
                ASTVariableInitializer vi = node.getInitializer();
                // Only the first keyword contained in the name is handled, because of the break at
                // the end of this branch; e.g. USER_PASSWORD matches USER and stops there.
                for (String key : BLACK_LIST) {
                    String upperName = name.toUpperCase();
                    if (upperName.contains(key)) {
                        // Scans the whole name, not just the matched keyword, so EMAIL_USER, which
                        // matches USER first, still takes the address-only path.
                        for (String urlKey : URL_LIST) {
                            if (upperName.contains(urlKey)) {
                                isUrlOrEmailKey = true;
                                break;
                            }
                        }
                        // A static final KEY_PASSWORD is exempt, but a local variable or non-final
                        // field with the same name is not.
                        if (node.getParent() instanceof ASTFieldDeclaration) {
                            ASTFieldDeclaration parent = (ASTFieldDeclaration) node.getParent();
                            if (parent.isStatic() && parent.isFinal()) {
                                for (String wkey : WHITE_LIST) {
                                    if (name.startsWith(wkey)) {
                                        isInWhiteKey = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // Only the first node returned by VALUE_XPATH2 is examined here. Its image
                        // still carries quotes, which is why an image of just two quote characters
                        // is excluded below.
                        List<Node> subNodes = vi.findChildNodesWithXPath(VALUE_XPATH2);
                        if (subNodes != null && !subNodes.isEmpty()) {
                            Node item = subNodes.get(0);
                            String fieldValue = item.getImage();
                            if (StringUtils.isNotBlank(fieldValue) && !fieldValue.equals("\"\"")) {
                                // A URL or email name is reported only when its value looks like
                                // an address, so url = "/api/list" passes; isInWhiteKey plays no
                                // part on this path.
                                if (isUrlOrEmailKey) {
                                    checkEmailOrUrlAddress(fieldValue, item, data);
                                } else if (!isInWhiteKey) {
                                    addViolationWithMessageAndArgs(data, item, MSG, fieldValue);
                                    isReported = true;
                                }
                            }
                        }
                        break;
                    }
                }
                // A literal already reported above is not checked again as an address.
                if (!isUrlOrEmailKey && !isReported) {
                    // Reached by names with no keyword, or with a plain keyword whose literal was
                    // blank or whitelisted; every literal in the initializer is then checked as an
                    // address.
                    List<Node> subNodes = vi.findChildNodesWithXPath(VALUE_XPATH2);
                    if (subNodes != null && !subNodes.isEmpty()) {
                        for (Node item : subNodes) {
                            String fieldValue = item.getImage();
                            if (StringUtils.isNotBlank(fieldValue)) {
                                checkEmailOrUrlAddress(fieldValue, item, data);
                            }
                        }
                    }
                }

            } catch (JaxenException e) {
                // A failed XPath query is printed and the remaining checks for this declarator are
                // skipped instead of stopping the run.
                e.printStackTrace();
            }
        }
        return data;
    }

    @Override
    public Object visit(ASTReturnStatement node, Object data) {
        try {
            // A return value has no name to match the keyword lists against, so only its first
            // matching node is checked, and only as an email or address.
            List<Node> subNodes = node.findChildNodesWithXPath(VALUE_XPATH2);
            if (subNodes != null && !subNodes.isEmpty()) {
                Node item = subNodes.get(0);
                String fieldValue = item.getImage();
                if (StringUtils.isNotBlank(fieldValue)) {
                    checkEmailOrUrlAddress(fieldValue, item, data);
                }
            }
        } catch (JaxenException e) {
            e.printStackTrace();
        }
        return data;
    }

    private Object checkEmailOrUrlAddress(String fieldValue, Node item, Object data) {
        fieldValue = fieldValue.replaceAll("\"", "");
        boolean isEmail = EMAIL_PATTERN.matcher(fieldValue).matches();
        if (isEmail) {
            addViolationWithMessageAndArgs(data, item, MSG, fieldValue);
        } else {
            boolean isAddress = ADDRESS_PATTERN.matcher(fieldValue).matches();
            if (isAddress) {
                addViolationWithMessageAndArgs(data, item, MSG, fieldValue);
            }
        }
        return data;
    }

}
