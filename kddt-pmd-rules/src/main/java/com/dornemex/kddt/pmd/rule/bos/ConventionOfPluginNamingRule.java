/*
 * Enforces class-name suffixes on plugin classes, based on the type they extend or implement.
 * Known base types map to allowed suffixes in PLUGIN_MAP. For an unmapped superclass, CUSTOM_LIST
 * applies: a subclass of a base whose name ends in one of those suffixes must carry the same
 * suffix. Extends and implements lists are visited separately, so one class can be reported from
 * both.
 */
package com.dornemex.kddt.pmd.rule.bos;

import com.dornemex.kddt.pmd.AbstractKdRule;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sourceforge.pmd.lang.java.ast.ASTAnyTypeDeclaration;
import net.sourceforge.pmd.lang.java.ast.ASTClassOrInterfaceDeclaration;
import net.sourceforge.pmd.lang.java.ast.ASTClassOrInterfaceType;
import net.sourceforge.pmd.lang.java.ast.ASTExtendsList;
import net.sourceforge.pmd.lang.java.ast.ASTImplementsList;

/**
 * 插件命名规范
 *
 */
public class ConventionOfPluginNamingRule extends AbstractKdRule {

    private static final String MSG = "com.dornemex.kddt.pmd.rule.bos.ConventionOfPluginNamingRule.msg";

    /**
     * Suffix tests are case-sensitive, so PlugIn and Plugin differ; a class extending
     * AbstractWriteBackPlugIn must end in WriteBackPlugIn.
     */
    private static final Map<String, String[]> PLUGIN_MAP = new LinkedHashMap<>();
    static {
        PLUGIN_MAP.put("AbstractBillPlugIn", new String[] { "BillPlugin" });
        PLUGIN_MAP.put("AbstractBasePlugIn", new String[] { "BasePlugin" });
        PLUGIN_MAP.put("AbstractFormPlugin", new String[] { "FormPlugin" });
        PLUGIN_MAP.put("AbstractListPlugin", new String[] { "ListPlugin" });
        PLUGIN_MAP.put("AbstractTreeListPlugin", new String[] { "TreeListPlugin" });
        PLUGIN_MAP.put("AbstractMobBillPlugIn", new String[] { "MobBillPlugin" });
        PLUGIN_MAP.put("AbstractMobBasePlugIn", new String[] { "MobBasePlugin" });
        PLUGIN_MAP.put("AbstractMobFormPlugin", new String[] { "MobFormPlugin" });
        PLUGIN_MAP.put("AbstractMobListPlugin", new String[] { "MobListPlugin" });
        PLUGIN_MAP.put("AbstractOperationServicePlugIn", new String[] { "OpPlugin", "OperationPlugin", "EditPlugin" });
        PLUGIN_MAP.put("AbstractConvertPlugIn", new String[] { "ConvertPlugin" });
        PLUGIN_MAP.put("AbstractWriteBackPlugIn", new String[] { "WriteBackPlugIn" });
        PLUGIN_MAP.put("AbstractPrintServicePlugin", new String[] { "PrintServicePlugin" });
        PLUGIN_MAP.put("AbstractReportListDataPlugin", new String[] { "RptListPlugin", "ReportListDataPlugin" });
        PLUGIN_MAP.put("AbstractReportTreeDataPlugin", new String[] { "RptTreePlugin", "ReportTreeDataPlugin" });
        PLUGIN_MAP.put("AbstractReportFormPlugin", new String[] { "RptPlugin", "ReportFormPlugin" });
        PLUGIN_MAP.put("IWorkflowPlugin", new String[] { "WorkflowPlugin" });
        PLUGIN_MAP.put("BatchImportPlugin", new String[] { "ImportPlugin" });
        PLUGIN_MAP.put("IBillWebApiPlugin", new String[] { "WebApiPlugin" });
        PLUGIN_MAP.put("AbstractTask", new String[] { "Task", "TaskPlugin" });
        PLUGIN_MAP.put("StandardTreeListPlugin", new String[] { "TreeListPlugin" });
    }

    /**
     * No entry ends with another, so a superclass name can end with at most one of these.
     */
    private static final String[] CUSTOM_LIST = new String[] { "BillPlugin", "BasePlugin", "FormPlugin", "ListPlugin", "OpPlugin",
            "ConvertPlugin", "WriteBackPlugIn", "PrintServicePlugin", "RptPlugin" };

    public Object visit(ASTExtendsList node, Object data) {
        // Only the first type in the extends list is checked, and the parent node is cast to a
        // class declaration.
        ASTClassOrInterfaceType parentClassType = node.iterator().next();
        String parentClassString = parentClassType.getImage();
        ASTClassOrInterfaceDeclaration classNode = ((ASTClassOrInterfaceDeclaration) node.getParent());
        String className = classNode.getSimpleName();
        // Example: MyEdit extends AbstractOperationServicePlugIn and ends with none of OpPlugin,
        // OperationPlugin or EditPlugin, so it is reported with [OpPlugin, OperationPlugin,
        // EditPlugin]; SaleOpPlugin passes.
        if (PLUGIN_MAP.containsKey(parentClassString)) {
            String[] suffixArr = PLUGIN_MAP.get(parentClassString);
            boolean valid = false;
            for (String suffixString : suffixArr) {
                if (className.endsWith(suffixString)) {
                    valid = true;
                    break;
                }
            }
            if (!valid) {
                addViolationWithMessageAndArgs(data, classNode, MSG, Arrays.toString(suffixArr));
            }
        } else {
            // Example: Foo extends MyBaseFormPlugin, which is not in PLUGIN_MAP; the parent ends
            // with FormPlugin and Foo does not, so Foo is reported with FormPlugin.
            for (String suffixString : CUSTOM_LIST) {
                if (parentClassString.endsWith(suffixString) && !className.endsWith(suffixString)) {
                    addViolationWithMessage(data, classNode, MSG, new Object[] { suffixString });
                    break;
                }
            }
        }
        return data;
    }

    /**
     * 插件接口（如IWorkflowPlugin、IBillWebApiPlugin）只出现在implements列表中，
     * 实现类的类名同样按PLUGIN_MAP检查
     */
    public Object visit(ASTImplementsList node, Object data) {
        // Unlike the extends path, interfaces not in PLUGIN_MAP are ignored, with no CUSTOM_LIST
        // fallback. Each mapped interface is checked, so a class implementing two of them can be
        // reported twice.
        ASTAnyTypeDeclaration classNode = (ASTAnyTypeDeclaration) node.getParent();
        for (ASTClassOrInterfaceType interfaceType : node) {
            String[] suffixArr = PLUGIN_MAP.get(interfaceType.getImage());
            // Passes when the simple name ends with any listed suffix; a class implementing
            // IWorkflowPlugin must end in WorkflowPlugin.
            if (suffixArr != null && Arrays.stream(suffixArr).noneMatch(classNode.getSimpleName()::endsWith)) {
                addViolationWithMessageAndArgs(data, classNode, MSG, Arrays.toString(suffixArr));
            }
        }
        return data;
    }
}
