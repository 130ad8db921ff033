/*
 * Provides a base PMD Java rule whose subclasses report violations by matching AST nodes against
 * keywords. On each compilation unit, visit first attaches and runs a FixClassTypeResolver, at
 * most once per file name and unit hash, and then continues normal traversal. The isMatchRule
 * family evaluates an XPath on a node and passes each hit to the single-node overload, which
 * compares the node's image with a keyword by MatchType. methodCallCheck instead collects
 * variables of blacklisted types and reports calls whose names start with the variable, a dot and
 * a blacklisted method. Descriptions and messages are looked up in I18nResources before
 * formatting.
 */
package com.dornemex.kddt.pmd;

import com.alibaba.p3c.pmd.fix.FixClassTypeResolver;
import com.dornemex.kddt.enums.MatchType;
import com.dornemex.kddt.i18n.I18nResources;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.sourceforge.pmd.RuleContext;
import net.sourceforge.pmd.lang.ast.Node;
import net.sourceforge.pmd.lang.ast.impl.javacc.AbstractJjtreeNode;
import net.sourceforge.pmd.lang.java.ast.ASTCompilationUnit;
import net.sourceforge.pmd.lang.java.ast.ASTFormalParameter;
import net.sourceforge.pmd.lang.java.ast.ASTLiteral;
import net.sourceforge.pmd.lang.java.ast.ASTLocalVariableDeclaration;
import net.sourceforge.pmd.lang.java.ast.ASTName;
import net.sourceforge.pmd.lang.java.ast.ASTVariableDeclaratorId;
import net.sourceforge.pmd.lang.java.ast.JavaNode;
import net.sourceforge.pmd.lang.java.rule.AbstractJavaRule;

import org.apache.commons.lang3.StringUtils;
import org.jaxen.JaxenException;

public class AbstractKdRule extends AbstractJavaRule {

    /**
     * Maps a source file name to the hashCode of the last compilation unit resolved for it. The
     * map is static, so every subclass and every rule instance reads and writes the same entries.
     * A concurrent map lets parallel analyses read and write it without external locking.
     */
    private final static Map<String, Integer> TYPE_RESOLVER_MAP = new ConcurrentHashMap<>(16);

    /**
     * Sentinel file name for which visit bypasses the cache and resolves types on every call, just
     * as it does for a blank name.
     */
    public final static String EMPTY_FILE_NAME = "n/a";
    public final static String DELIMITER = "-";

    protected static final String OR = "|";       //或连接符
    protected static final String DOT = ".";       //点
    protected static final String DOT_REGEX = "\\.";       //点，正则表达式用法
    protected static final String FORBIDDEN_KEY = "KEY_NAME";        //禁用的关键字
    /**
     * Paths without a leading // match only direct children of the node they are evaluated on, so
     * these import and extends paths only find hits when run on the compilation unit.
     * isMatchRuleByTemplate replaces KEY_NAME in them.
     */
    protected static final String FORBIDDEN_IMPORT = "ImportDeclaration/Name[starts-with(@Image,'" + FORBIDDEN_KEY + "')]";
    protected static final String FORBIDDEN_EXTENDS = "TypeDeclaration/ClassOrInterfaceDeclaration/ExtendsList/ClassOrInterfaceType[@Image='" + FORBIDDEN_KEY + "']";
    /**
     * Matches any expression prefix name that starts with the key, such as the static call
     * Foo.bar() for key Foo. FORBIDDEN_FIELD matches only object creation whose type name equals
     * the key exactly.
     */
    protected static final String FORBIDDEN_METHOD = "//PrimaryExpression/PrimaryPrefix/Name[starts-with(@Image,'" + FORBIDDEN_KEY + "')]";
    protected static final String FORBIDDEN_FIELD = "//PrimaryExpression/PrimaryPrefix/AllocationExpression/ClassOrInterfaceType[@Image='" + FORBIDDEN_KEY + "']";
    /**
     * Joins the four paths with the XPath union operator, so one template finds imports, calls,
     * instantiations and extends clauses. The key is substituted into all four at once.
     */
    protected static final String FORBIDDEN_CLASS = FORBIDDEN_IMPORT + OR + FORBIDDEN_METHOD + OR + FORBIDDEN_FIELD + OR + FORBIDDEN_EXTENDS;
    /**
     * 变量所赋的值
     */
    protected final static String VALUE_XPATH = "//Expression/PrimaryExpression/PrimaryPrefix/Literal";

    /**
     * Same literal path but relative, so only expressions that are direct children of the
     * evaluated node count. VALUE_XPATH, by contrast, searches all descendants.
     */
    protected final static String VALUE_XPATH2 = "Expression/PrimaryExpression/PrimaryPrefix/Literal";

    /**
     * 查找方法调用
     */
    protected final static String METHOD_CALL_XPATH = "//PrimaryExpression/PrimaryPrefix/Name";

    /**
     * 在forEach等循环中查找
     */
    protected final static String LOOP_METHOD_XPATH1 = "Statement/Block/" +
            "BlockStatement/Statement/StatementExpression/PrimaryExpression/PrimaryPrefix/Name";

    /**
     * The three loop paths cover a name called as a bare statement, on the right side of an
     * expression statement such as an assignment, and in a local variable initializer. Each
     * requires a braced block body and looks only at statements directly inside that block, not in
     * nested blocks.
     */
    protected final static String LOOP_METHOD_XPATH2 = "Statement/Block/" +
            "BlockStatement/Statement/StatementExpression/Expression/PrimaryExpression/PrimaryPrefix/Name";

    protected final static String LOOP_METHOD_XPATH3 = "Statement/Block/" +
            "BlockStatement/LocalVariableDeclaration/VariableDeclarator/VariableInitializer" +
            "/Expression/PrimaryExpression/PrimaryPrefix/Name";

    /**
     * 循环节点
     */
    private final static String FOR_XPATH = "//ForStatement/";
    /**
     * The loop prefixes end with a slash so they can be joined to the relative loop paths, and
     * their leading // lets loops at any depth match.
     */
    private final static String WHILE_XPATH = "//WhileStatement/";
    private final static String DO_XPATH = "//DoStatement/";
    /**
     * 方法在循环内使用
     */
    protected final static String LOOP_XPATH = FOR_XPATH + LOOP_METHOD_XPATH1 + "|" +
            FOR_XPATH + LOOP_METHOD_XPATH2 + "|" +
            FOR_XPATH + LOOP_METHOD_XPATH3 + "|" +
            WHILE_XPATH + LOOP_METHOD_XPATH1 + "|" +
            WHILE_XPATH + LOOP_METHOD_XPATH2 + "|" +
            WHILE_XPATH + LOOP_METHOD_XPATH3 + "|" +
            DO_XPATH + LOOP_METHOD_XPATH1 + "|" +
            DO_XPATH + LOOP_METHOD_XPATH2 + "|" +
            DO_XPATH + LOOP_METHOD_XPATH3;

    /**
     * The %s is filled by importXpath; this exact-match form catches a single fully named import.
     */
    private final static String IMPORT_XPATH = "//ImportDeclaration/Name[@Image='%s']";

    private final static String IMPORT_STARTWITH_XPATH = "//ImportDeclaration/Name[starts-with(@Image,'%s')]";


    /**
     * 覆盖判断
     */
    protected final static String ANNOTATION_XPATH = "Annotation/MarkerAnnotation/Name[@Image='Override']";
    /**
     * 包名前缀
     */
    protected final static String KD_PREFIX = "kd.";
    /**
     * 包名前缀
     */
    protected final static String KD_BOS_PREFIX = "kd.bos.";

    protected final static String KD_SDK_PREFIX = "kd.sdk.";

    protected final static String KD_DEBUG_PACKAGE = "cosmic.debug";


    /**
     * 正则表达式：验证大驼峰
     */
    protected static final Pattern UPPER_CAMEL_PATTERN = Pattern.compile(
            "^I?([A-Z][a-z0-9]+)+(([A-Z])|(DO|DTO|VO|DAO|BO|DAOImpl|YunOS|AO|PO))?$");

    /**
     * 正则表达式：验证小驼峰
     */
    protected static final Pattern LOWER_CAMEL_PATTERN = Pattern.compile(
            "^[a-z][a-z0-9]*([A-Z][a-z0-9]+)*(DO|DTO|VO|DAO|BO|DOList|DTOList|VOList|DAOList|BOList|X|Y|Z|UDF|UDAF|[A-Z])?$");

    /**
     * The type paths return the type name as written in source, simple or qualified, and only for
     * reference types. methodCallCheck compares these images with blacklist keys verbatim, so a
     * key List does not match a declaration written as java.util.List.
     */
    protected static final String TYPE_XPATH = "//LocalVariableDeclaration/Type/ReferenceType/ClassOrInterfaceType";
    protected static final String VAR_XPATH = "//LocalVariableDeclaration/VariableDeclarator/VariableDeclaratorId";
    protected static final String TYPE_XPATH2 = "//FormalParameter/Type/ReferenceType/ClassOrInterfaceType";
    protected static final String VAR_XPATH2 = "//FormalParameter/VariableDeclaratorId";

    protected String importXpath(String keyWordString) {
        // For example, importXpath("java.io.File") gives
        // //ImportDeclaration/Name[@Image='java.io.File'].
        return String.format(IMPORT_XPATH, keyWordString);
    }

    protected String importStartWithXpath(String keyWordString) {
        // Prefix form: importStartWithXpath(KD_BOS_PREFIX) matches every import whose name begins
        // with kd.bos.
        return String.format(IMPORT_STARTWITH_XPATH, keyWordString);
    }

    /**
     * 根据模板和字符串查找元素,一般单关键字使用，适用于配置好模板类型，不需要判断情形，仅仅查找
     */
    protected Object isMatchRuleByTemplate(String xpathTemplate, AbstractJjtreeNode<JavaNode> node, Object data, String keyWordString, String msgKey, Object... msgArgs) {
        // XPath errors are printed and data is still returned, so a bad template reports nothing
        // rather than stopping the rule.
        try {
            // replaceAll treats KEY_NAME as a regex and the keyword as a replacement string, so $
            // and backslash in the keyword take on replacement meaning. Every occurrence in a
            // union template such as FORBIDDEN_CLASS is replaced.
            String xPath = xpathTemplate.replaceAll(FORBIDDEN_KEY, keyWordString);
            final List<Node> nodes = node.findChildNodesWithXPath(xPath);
            if (nodes != null && !nodes.isEmpty()) {
                for (Node item : nodes) {
                    // Every hit is reported with the same message key and arguments. No image
                    // comparison happens here, because the keyword is already part of the XPath.
                    addViolationWithMessageAndArgs(data, item, msgKey, msgArgs);
                }
            }
        } catch (JaxenException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 单一xpath多节点串联，若找到符合条件的，输出相关信息
     */
    protected Object isMatchRule(String xpath, AbstractJjtreeNode<JavaNode> node, Object data, MatchType type, Collection<String> keyWords, String msgKey) {
        try {
            final List<Node> nodes = node.findChildNodesWithXPath(xpath);
            nodes.forEach(item -> {
                // Each node is tested against each keyword, and the keyword itself becomes the
                // only message argument. A node that matches two keywords is therefore reported
                // twice.
                keyWords.forEach(key -> isMatchRule(item, data, type, key, msgKey, key));
            });

        } catch (JaxenException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 单一xpath多节点串联，若找到符合条件的，输出相关信息
     */
    protected Object isMatchRule(String xpath, AbstractJjtreeNode<JavaNode> node, Object data, MatchType type, String keyWordString, String msgKey, Object... msgArgs) {
        try {
            final List<Node> nodes = node.findChildNodesWithXPath(xpath);
            // Works like the Collection overload, but with one keyword and message arguments
            // chosen by the caller.
            nodes.forEach(item -> isMatchRule(item, data, type, keyWordString, msgKey, msgArgs));


        } catch (JaxenException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 判断单个节点是否与关键字匹配，若匹配，输出相关信息
     */
    protected Object isMatchRule(Node item, Object data, MatchType type, String keyWordString, String msgKey, Object... msgArgs) {
        // Only names and literals carry a comparable image; any other node kind returned by the
        // XPath is ignored.
        if (item instanceof ASTName || item instanceof ASTLiteral) {
            String variableName = item.getImage();
            // Literal images keep their quotes, so this skips the empty string literal as well as
            // blank images. To match a string literal with EQUALS or STARTS_WITH, the keyword must
            // include the quote.
            if (StringUtils.isNotBlank(variableName) && !variableName.equals("\"\"")) { // 如："dmp"
                // All comparisons are case-sensitive except EQUALS_IGNORE_CASE. For example,
                // STARTS_WITH with keyword kd.bos. reports the name image kd.bos.Foo.bar, and
                // CONTAINS also reports images holding the keyword anywhere.
                switch (type) {
                    case EQUALS:
                        if (variableName.equals(keyWordString)) {
                            addViolationWithMessageAndArgs(data, item, msgKey, msgArgs);
                        }
                        break;
                    case EQUALS_IGNORE_CASE:
                        if (variableName.equalsIgnoreCase(keyWordString)) {
                            addViolationWithMessageAndArgs(data, item, msgKey, msgArgs);
                        }
                        break;
                    case STARTS_WITH:
                        if (variableName.startsWith(keyWordString)) {
                            addViolationWithMessageAndArgs(data, item, msgKey, msgArgs);
                        }
                        break;
                    case ENDS_WILTH:
                        if (variableName.endsWith(keyWordString)) {
                            addViolationWithMessageAndArgs(data, item, msgKey, msgArgs);
                        }
                        break;
                    case CONTAINS:
                        if (variableName.contains(keyWordString)) {
                            addViolationWithMessageAndArgs(data, item, msgKey, msgArgs);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return data;
    }

    @Override
    public Object visit(ASTCompilationUnit compilationUnit, Object data) {
        // The cast assumes PMD passes its RuleContext as the visitor data.
        final String sourceCodeFilename = ((RuleContext) data).getSourceCodeFilename();
        // Without a usable file name there is no cache key, so types are resolved on every visit.
        if (StringUtils.isBlank(sourceCodeFilename) || EMPTY_FILE_NAME.equals(sourceCodeFilename)) {
            resolveType(compilationUnit, data);
        } else {
            // 按文件名缓存最近一次解析的节点哈希，同一编译单元只解析一次类型；
            // 再次分析同一文件时替换旧记录，缓存不随分析次数增长
            final Integer unitHash = compilationUnit.hashCode();
            // A map miss yields null, which never equals the hash, so the first visit of a file
            // always resolves types. Because the resolver is stored on the unit itself, a unit
            // already resolved by one subclass is not resolved again by another that sees the same
            // hash.
            if (!unitHash.equals(TYPE_RESOLVER_MAP.get(sourceCodeFilename))) {
                resolveType(compilationUnit, data);
                TYPE_RESOLVER_MAP.put(sourceCodeFilename, unitHash);
            }
        }
        // Traversal continues only after type resolution, so subclass visit methods see resolved
        // types.
        return super.visit(compilationUnit, data);
    }

    @Override
    public void setDescription(String description) {
        // The description string is used as a lookup key and replaced by its localized text.
        super.setDescription(I18nResources.getMessage(description));
    }

    @Override
    public void setMessage(String message) {
        super.setMessage(I18nResources.getMessageWithExceptionHandled(message));
    }

    @Deprecated
    public void addViolationWithMessage(Object data, Node node, String message) {
        asCtx(data).addViolationWithMessage(node, I18nResources.getMessageWithExceptionHandled(message));
    }

    @Deprecated
    public void addViolationWithMessage(Object data, Node node, String message, Object[] args) {
        // Produces the same text as addViolationWithMessageAndArgs, taking the arguments as an
        // explicit array.
        asCtx(data).addViolationWithMessage(node, String.format(I18nResources.getMessageWithExceptionHandled(message), args));
    }

    public void addViolationWithMessageAndArgs(Object data, Node node, String message, Object... args) {
        // The localized template is filled by String.format, so templates use %s-style
        // placeholders. For methodCallCheck, the single argument is the matched prefix, such as
        // obj.set.
        asCtx(data).addViolationWithMessage(node, String.format(I18nResources.getMessageWithExceptionHandled(message), args));
    }

    private void resolveType(ASTCompilationUnit compilationUnit, Object data) {
        // The resolver loads referenced classes through this class's class loader, so only types
        // visible on the rule's classpath get resolved.
        final FixClassTypeResolver classTypeResolver = new FixClassTypeResolver(AbstractKdRule.class.getClassLoader());
        // The resolver is attached first and then walks the whole unit through jjtAccept. This
        // fills in type information before this rule's own traversal starts.
        compilationUnit.setClassTypeResolver(classTypeResolver);
        compilationUnit.jjtAccept(classTypeResolver, data);
    }

    /**
     * 方法调用时验证。
     */
    protected Object methodCallCheck(ASTCompilationUnit node, Object data, Map<String, String[]> blackList, String msgKey) {
        // Maps variable name to blacklisted type. A later declaration with the same name, for
        // example in another method, overwrites the type but keeps the first insertion position.
        final Map<String, String> varMap = new LinkedHashMap<>();
        try {
            final List<Node> varNodes = node.findChildNodesWithXPath(TYPE_XPATH);
            for (Node varNode : varNodes) {
                final String varType = varNode.getImage();
                /* 类型匹配,是黑名单中的类型 */
                for (String classType : blackList.keySet()) {
                    if (classType.equals(varType)) {
                        // For locals, only the first declarator of the statement is recorded, so
                        // in Foo a, b only a is tracked.
                        final ASTLocalVariableDeclaration pNode = varNode.getFirstParentOfType(ASTLocalVariableDeclaration.class);
                        if (pNode != null) {
                            final ASTVariableDeclaratorId decl = pNode.getFirstDescendantOfType(ASTVariableDeclaratorId.class);
                            if (decl != null) {
                                final String varName = decl.getName();
                                /* 变量名，和变量类型  */
                                varMap.put(varName, classType);
                            }
                        }
                    }
                }
            }
            final List<Node> varNodes2 = node.findChildNodesWithXPath(TYPE_XPATH2);
            for (Node varNode : varNodes2) {
                final String varType = varNode.getImage();
                /* 类型匹配,是黑名单中的类型 */
                for (String classType : blackList.keySet()) {
                    if (classType.equals(varType)) {
                        // Method and constructor parameters of a blacklisted type are collected in
                        // the same way.
                        final ASTFormalParameter pNode = varNode.getFirstParentOfType(ASTFormalParameter.class);
                        if (pNode != null) {
                            final ASTVariableDeclaratorId decl = pNode.getFirstDescendantOfType(ASTVariableDeclaratorId.class);
                            if (decl != null) {
                                final String varName = decl.getName();
                                /* 变量名，和变量类型  */
                                varMap.put(varName, classType);
                            }
                        }
                    }
                }
            }


            // With no blacklisted variable no call can match, so the call search is skipped.
            if (!varMap.isEmpty()) {
                final List<Node> methodCallNodes = node.findChildNodesWithXPath(METHOD_CALL_XPATH);

                for (Node mNode : methodCallNodes) {
                    // A call's name image includes its qualifier; obj.setValue(x) yields
                    // obj.setValue.
                    final String value = mNode.getImage();
                    if (value == null) {
                        continue;
                    }

                    for (Map.Entry<String, String> entry : varMap.entrySet()) {


                        boolean match = false;

                        final String prefix = entry.getKey() + DOT;
                        // The type always comes from blackList's keys, so this lookup returns that
                        // type's method list.
                        final String[] methodList = blackList.get(entry.getValue());
                        for (String method : methodList) {
                            final String prefix2 = prefix + method;
                            // This is a prefix test. With blackList {DynamicObject: [set]} and
                            // variable obj, the image obj.setValue starts with obj.set and is
                            // reported with argument obj.set. Any name beginning with that prefix,
                            // such as obj.settings, matches as well.
                            if (value.startsWith(prefix2)) {
                                addViolationWithMessageAndArgs(data, mNode, msgKey, prefix2);
                                match = true;
                                break;
                            }
                        }

                        if (match) {
                            // Both breaks stop at the first hit, so each call node gets at most
                            // one violation, even when several variables or methods match.
                            break;
                        }
                    }
                }
            }
        } catch (JaxenException e) {
            // An XPath error ends the whole check, but violations added before it remain.
            e.printStackTrace();
        }
        return data;
    }
}
