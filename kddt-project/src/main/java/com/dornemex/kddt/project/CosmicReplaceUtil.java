/*
 * Turns an unzipped project template into a configured project in two passes that callers run
 * separately. updateCosmicProjectDirName renames directories whose names hold the default app,
 * cloud, project or dev markers to the values from CosmicProjectConfig. For new sub-projects it
 * first folds a default-named cloud directory into the configured one. updateCosmicProjectVariable
 * walks every file whose extension is in configFileList and rewrites the same markers inside its
 * text, plus directory, date, static path and server URL placeholders. Both passes start at the
 * project file directory and read only the config; the extension list is the only state they
 * share.
 */
package com.dornemex.kddt.project;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import com.dornemex.kddt.common.KddtConstants;
import com.dornemex.kddt.common.TemplateType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CosmicReplaceUtil {

    //处理初始化项目中的变量的文件类型
    private static List<String> configFileList = new ArrayList<>();

    static {
        // Filled once when the class loads. Extensions are matched exactly and case-sensitively
        // against the text after a file name's last dot, so build.gradle matches as gradle, while
        // Main.JAVA or a name with no dot is skipped.
        configFileList.add("properties");
        configFileList.add("gradle");
        configFileList.add("json");
        configFileList.add("java");
    }

    /**
     * 不同的模型，需要处理的云目录不同，使用前需要校验云目录类型，处理之前unzip复制过来的空目录
     */
    public static void updateCosmicProjectDirName(CosmicProjectConfig config) {
        // For a new sub-project the template's default cloud directory is merged into the
        // configured one first, so the default-named directory is gone before the rename pass
        // walks the tree.
        if (config.isNewSubProject()) {
            checkCosmicCloudDir(config);
        }

        updateCosmicProjectDirName(config, new File(config.getProjectFileDirectory()));
    }

    public static String getCloudDirPath(CosmicProjectConfig config) {
        // Cloud templates put the cloud module under the dev flag plus the cloud flag, and other
        // types under the cloud flag alone. For example, directory /w/p, dev flag kd and cloud
        // flag fi give /w/p/kd-fi for a cloud template and /w/p/fi otherwise.
        if (config.getTemplateType() == TemplateType.cloud) {
            return config.getProjectFileDirectory() + File.separator + config.getDevFlag() + "-" + config.getCloudFlag();
        } else {
            return config.getProjectFileDirectory() + File.separator + config.getCloudFlag();
        }
    }

    public static String getAppDirPath(CosmicProjectConfig config) {
        // Mirrors getCloudDirPath, but only an app template adds the dev flag: /w/p with dev kd
        // and app flag hr gives /w/p/kd-hr, and any other type gives /w/p/hr.
        if (config.getTemplateType() == TemplateType.app) {
            return config.getProjectFileDirectory() + File.separator + config.getDevFlag() + "-" + config.getAppFlag();
        } else {
            return config.getProjectFileDirectory() + File.separator + config.getAppFlag();
        }
    }

    private static void checkCosmicCloudDir(CosmicProjectConfig config) {
        // Runs only when the configured cloud directory already exists; the default-named
        // directory is looked up as its sibling under the same parent.
        String cloudDirPath = config.getCloudDirPath();
        StaticLog.info("检查云目录, checkCosmicCloudDir: {}, ", cloudDirPath);
        if (FileUtil.exist(config.getCloudDirPath())) {
            File cloudDir = new File(config.getCloudDirPath());
            //通过unzip解压工具，找到解压生成的cloudflg目录，移动解压文件到云目录，并删除cloudflg空目录
            File defaultCloudDir = new File(cloudDir.getParent() + File.separator + KddtConstants.DEFAULT_CLOUD_FLAG);
            if (defaultCloudDir.exists()) {
                StaticLog.info("移动云目录, moveFile: {}, ", defaultCloudDir.getAbsoluteFile());
                // Each child entry is moved into the configured cloud directory with overwrite
                // off. The now empty default directory is deleted only after every entry has been
                // moved.
                for (File subFile : defaultCloudDir.listFiles()) {
                    FileUtil.move(subFile, cloudDir, false);
                }
                FileUtil.del(defaultCloudDir);
            }
        }
    }

    private static void updateCosmicProjectDirName(CosmicProjectConfig config, File baseDir) {
        // Renames depth-first, handling every child before its parent, because renaming a parent
        // first would leave the child File objects in the loop pointing at paths that no longer
        // exist. Plain files fail this check and keep their names.
        if (baseDir.isDirectory()) {
            for (File subFile: baseDir.listFiles()) {
                updateCosmicProjectDirName(config, subFile);
            }

            String fileName = baseDir.getName();
            boolean isReplaceName = false;
            // Markers are replaced in the fixed order app, cloud, project, dev, and each replace
            // covers every occurrence. A configured value that itself contains a later default
            // marker is rewritten again by that later step. For example, a directory named
            // DEFAULT_DEV_FLAG, a dash and DEFAULT_CLOUD_FLAG becomes the dev flag, a dash and the
            // cloud flag.
            if (fileName.contains(KddtConstants.DEFAULT_APP_FLAG)) {
                fileName = fileName.replace(KddtConstants.DEFAULT_APP_FLAG, config.getAppFlag());
                isReplaceName = true;
            }
            if (fileName.contains(KddtConstants.DEFAULT_CLOUD_FLAG)) {
                fileName = fileName.replace(KddtConstants.DEFAULT_CLOUD_FLAG, config.getCloudFlag());
                isReplaceName = true;
            }
            // The project marker is replaced only when config.isNewCosmicProject() is true;
            // otherwise it stays in directory names.
            if (config.isNewCosmicProject() && fileName.contains(KddtConstants.DEFAULT_PROJECT_FLAG)) {
                fileName = fileName.replace(KddtConstants.DEFAULT_PROJECT_FLAG, config.getProjectFlag());
                isReplaceName = true;
            }
            if (fileName.contains(KddtConstants.DEFAULT_DEV_FLAG)) {
                fileName = fileName.replace(KddtConstants.DEFAULT_DEV_FLAG, config.getDevFlag());
                isReplaceName = true;
            }

            // A directory is renamed only if at least one marker was found, so names without
            // markers cause no filesystem call.
            if (isReplaceName) {
                File renameFile = new File(baseDir.getParentFile() + File.separator + fileName);
                // An existing directory under the target name stops the whole initialisation with
                // an exception, rather than merging the template folder into it.
                if (renameFile.exists() && renameFile.isDirectory()) {
                    throw new RuntimeException("初始化工程失败，目录已存在，无法替换模板文件夹。目录地址："+renameFile.getAbsolutePath());
                }
                // Renames in place within the same parent, passing false so an existing entry is
                // not overwritten.
                FileUtil.rename(baseDir, fileName, false);
            }
        }
    }

    public static void updateCosmicProjectVariable(CosmicProjectConfig config) {
        updateCosmicProjectVariable(config, new File(config.getProjectFileDirectory()));
    }

    private static void updateCosmicProjectVariable(CosmicProjectConfig config, File projectDir) {
        List<Path> configPathList = null;
        try {
            // Collects all matching files first and rewrites them afterwards. The walk includes
            // the root itself and descends into every subdirectory.
            configPathList = Files.walk(projectDir.toPath()).filter(
                    path -> {
                        File file = path.toFile();
                        if (file.isFile()) {
                            String fileName = file.getName();
                            if (fileName.contains(".")) {
                                String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
                                return configFileList.contains(fileType);
                            }
                        }
                        return false;
                    }
            ).collect(Collectors.toList());
        } catch (IOException io) {
            // A failure while walking is logged with its cause and turned into an unchecked
            // exception before any file is rewritten.
            StaticLog.error(io, "遍历工程中的目录异常");
            throw new RuntimeException("更新初始化工程的配置文件异常");
        }

        configPathList.forEach(path -> {
            File file = path.toFile();
            String content = FileUtil.readUtf8String(file);
            // Blank files are skipped. Every other matched file, read as UTF-8, has its
            // placeholders replaced in an order that differs from the directory pass: project
            // directory, dev, project, cloud, app, date, static path, then the
            // DEFAULT_ZK_URL_VALUE and DEFAULT_MC_URL_VALUE markers.
            if (StrUtil.isNotBlank(content)) {
                boolean isReplace = false;

                if (content.contains(KddtConstants.DEFAULT_PROJECT_DIR_VALUE)) {
                    // replace copies each value literally, so a "$" or "\" in a configured value,
                    // such as a Windows path, is kept as written.
                    content = content.replace(KddtConstants.DEFAULT_PROJECT_DIR_VALUE, config.getProjectFileDirectory());
                    isReplace = true;
                }
                if (content.contains(KddtConstants.DEFAULT_DEV_FLAG)) {
                    content = content.replace(KddtConstants.DEFAULT_DEV_FLAG, config.getDevFlag());
                    isReplace = true;
                }
                if (config.isNewCosmicProject() && content.contains(KddtConstants.DEFAULT_PROJECT_FLAG)) {
                    content = content.replace(KddtConstants.DEFAULT_PROJECT_FLAG, config.getProjectFlag());
                    isReplace = true;
                }
                if (content.contains(KddtConstants.DEFAULT_CLOUD_FLAG)) {
                    content = content.replace(KddtConstants.DEFAULT_CLOUD_FLAG, config.getCloudFlag());
                    isReplace = true;
                }
                if (content.contains(KddtConstants.DEFAULT_APP_FLAG)) {
                    content = content.replace(KddtConstants.DEFAULT_APP_FLAG, config.getAppFlag());
                    isReplace = true;
                }
                if (content.contains(KddtConstants.DEFAULT_GENERATE_DATE)) {
                    // DateUtil.now() is called per file and gives the current time as yyyy-MM-dd
                    // HH:mm:ss, so files rewritten across a second boundary can carry different
                    // stamps.
                    content = content.replace(KddtConstants.DEFAULT_GENERATE_DATE, DateUtil.now());
                    isReplace = true;
                }
                if (content.contains(KddtConstants.DEFAULT_STATIC_PATH)) {
                    content = content.replace(KddtConstants.DEFAULT_STATIC_PATH, config.getCosmicStaticPath());
                    isReplace = true;
                }
                if (content.contains(KddtConstants.DEFAULT_ZK_URL_VALUE)) {
                    content = content.replace(KddtConstants.DEFAULT_ZK_URL_VALUE, config.getZkUrl());
                    isReplace = true;
                }
                if (content.contains(KddtConstants.DEFAULT_MC_URL_VALUE)) {
                    content = content.replace(KddtConstants.DEFAULT_MC_URL_VALUE, config.getMcServerURL());
                    isReplace = true;
                }
                // Only files with at least one replacement are written: the old file is deleted
                // and the whole new text is written back as UTF-8 under the same path.
                if (isReplace) {
                    FileUtil.del(file);
                    FileUtil.writeUtf8String(content, file);
                }
            }
        });
    }


}
