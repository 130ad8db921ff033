package com.dornemex.kddt.report.model;

import com.dornemex.kddt.report.enums.Priority;
import com.dornemex.kddt.report.enums.RuleTpye;

/**
 * 报表中的规则信息
 */
public class KdRule {
    private String ruleName;
    private Priority priority;
    private String ruleTitle;
    private String ruleDesc;
    private RuleTpye ruleType;

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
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

    public RuleTpye getRuleType() {
        return ruleType;
    }

    public void setRuleType(RuleTpye ruleType) {
        this.ruleType = ruleType;
    }
}
