/*
 * Looks up rule texts in one resource bundle, loaded when the class initialises, and falls back to
 * the key itself.
 */
package com.dornemex.kddt.i18n;

import java.util.ResourceBundle;

/**
 * 规则文本国际化资源，从messages.properties中读取规则的消息与描述
 */
public class I18nResources {

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.dornemex.kddt.i18n.messages");

    /**
     * PMD复制规则时会把已翻译的文本再次作为key传入，资源中不存在的key原样返回
     */
    public static String getMessage(String key) {
        // A null key returns null without touching the bundle.
        return key != null && RESOURCE_BUNDLE.containsKey(key) ? RESOURCE_BUNDLE.getString(key) : key;
    }

    /**
     * 读取失败时返回key本身，保证规则仍可加载
     */
    public static String getMessageWithExceptionHandled(String key) {
        return getMessage(key);
    }
}
