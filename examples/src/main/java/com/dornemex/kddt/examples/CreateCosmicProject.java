/*
 * Builds a CosmicProjectConfig from nine command-line arguments and passes it to
 * CosmicGradleProjectInitializer.initEnvOnCreate, then prints the config's project file directory.
 */
package com.dornemex.kddt.examples;

import com.dornemex.kddt.common.TemplateType;
import com.dornemex.kddt.project.CosmicGradleProjectInitializer;
import com.dornemex.kddt.project.CosmicProjectConfig;

import java.io.File;

/**
 * 示例：代替IDE的新建工程向导，按参数构造CosmicProjectConfig，新建苍穹Gradle工程或添加子工程
 */
public class CreateCosmicProject {

    public static void main(String[] args) {
        if (args.length < 9) {
            System.out.println("参数：工程目录 苍穹资源目录 开发商标识 项目标识 云标识 应用标识 模板类型(app|cloud|multi) 是否子工程(true|false) 是否旧式结构(true|false)");
            return;
        }
        // Both the project name and the project path come from this absolute directory. The last
        // argument means old layout, so it is inverted before it reaches the constructor's final
        // flag.
        File projectDir = new File(args[0]).getAbsoluteFile();
        // 资源地址、MC地址和ZK地址留空，使用默认值
        CosmicProjectConfig config = new CosmicProjectConfig(projectDir.getName(), projectDir.getPath(), null, null,
                args[1], args[2], args[3], args[4], args[5], null, TemplateType.valueOf(args[6]),
                Boolean.parseBoolean(args[7]), !Boolean.parseBoolean(args[8]));
        CosmicGradleProjectInitializer.initEnvOnCreate(config);
        System.out.println("苍穹工程已初始化：" + config.getProjectFileDirectory());
    }
}
