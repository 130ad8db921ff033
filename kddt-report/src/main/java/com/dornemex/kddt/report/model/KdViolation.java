package com.dornemex.kddt.report.model;

import com.dornemex.kddt.report.enums.Priority;
import com.dornemex.kddt.report.enums.RuleTpye;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 报表中的一行：同一规则、包名、类名的违规合并为一条，属性顺序即CSV的列顺序
 */
public class KdViolation {
    private String id;
    private String ruleName;
    private String ruleTitle;
    private String ruleDesc;
    private Priority priority;
    private RuleTpye ruleType;
    private String packageName;
    private String className;
    private String fileName;
    private String date;
    private int errorNumber;
    // 错误位置 -> 错误描述，按加入顺序保存
    private Map<String, String> errorDetails = new LinkedHashMap<>();

    public void addErrorDetails(String location, String message) {
        errorDetails.put(location, message);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRuleTitle() {
        return ruleTitle;
    }

    public void setRuleTitle(String ruleTitle) {
        this.ruleTitle = ruleTitle;
    }

    public String getRuleDesc() {
        return ruleDesc;
    }

    public void setRuleDesc(String ruleDesc) {
        this.ruleDesc = ruleDesc;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public RuleTpye getRuleType() {
        return ruleType;
    }

    public void setRuleType(RuleTpye ruleType) {
        this.ruleType = ruleType;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    public void setErrorNumber(int errorNumber) {
        this.errorNumber = errorNumber;
    }

    public Map<String, String> getErrorDetails() {
        return errorDetails;
    }
}
