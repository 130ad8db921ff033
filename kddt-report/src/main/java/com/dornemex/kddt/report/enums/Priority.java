package com.dornemex.kddt.report.enums;

/**
 * 报表中的违规等级，声明顺序即报表排序顺序；key为违规编号的前缀
 */
public enum Priority {
    BLOCKER("B"),
    CRITICAL("C"),
    MAJOR("M");

    private String key;

    Priority(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
