package com.intellij.openapi.ui;

/**
 * 替身（stand-in）：代替IntelliJ IDEA平台的Messages对话框，IDE本身不在此构建中。
 * 只提供本项目调用的showInfoMessage，把标题和消息打印到标准输出，而不是弹出对话框。
 */
public class Messages {

    /**
     * Returns at once, unlike IntelliJ, whose modal dialog blocks until closed.
     */
    public static void showInfoMessage(String message, String title) {
        System.out.println("[" + title + "] " + message);
    }
}
