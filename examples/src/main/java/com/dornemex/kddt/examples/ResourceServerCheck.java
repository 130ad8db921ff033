/*
 * Prints what CosmicResUtils.downloadCheck returns for the project directory and resource address
 * given as the two arguments.
 */
package com.dornemex.kddt.examples;

import com.dornemex.kddt.util.CosmicResUtils;

/**
 * 示例：代替IDE的更新环境操作，在下载苍穹资源前检查资源服务器，打印检查结果
 */
public class ResourceServerCheck {

    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("参数：工程目录 苍穹资源地址");
            return;
        }
        System.out.println(CosmicResUtils.downloadCheck(args[0], args[1]));
    }
}
