/*
 * Three project layout choices, each with a Chinese description returned by getDesc.
 */
package com.dornemex.kddt.common;

public enum TemplateType {
    app("一个应用一个工程"),

    cloud("一个云一个工程"),
    multi("一个应用多个工程");

    private String desc;
    TemplateType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
