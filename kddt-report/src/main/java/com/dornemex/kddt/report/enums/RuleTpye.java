/*
 * Enumerates the rule families a violation can fall under; each constant carries a display
 * description, which setDesc can replace at runtime.
 */
package com.dornemex.kddt.report.enums;

public enum RuleTpye {
    KDCODE("金蝶代码规则"),
    KDCLOUD("金蝶公有云安全规则"),
    P3C("阿里P3C代码规则"),
    PMD("PMD通用Java规则"),
    IDEA("阿里P3C-IDEA定制规则");

    private String desc;

    RuleTpye(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
