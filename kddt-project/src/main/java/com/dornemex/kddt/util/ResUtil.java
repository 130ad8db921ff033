/*
 * Copies a bundled zip template out of the classpath and unpacks it into a new project directory.
 * unzipResFile picks the resource through getCosmicTemplateFile, based on the template type and
 * the new-sub-project and new-Cosmic-project flags. getResouceFile streams the resource to the
 * same relative path under the user home directory; the zip is then extracted into the project
 * path and deleted. getResoucePath is a separate helper that turns a class-relative or absolute
 * resource name into a classpath-root path without a leading slash.
 */
package com.dornemex.kddt.util;

import cn.hutool.core.exceptions.UtilException;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.log.StaticLog;

import com.dornemex.kddt.common.KddtConstants;
import com.dornemex.kddt.common.TemplateType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * resource 资源加载、处理工具类
 **/
public class ResUtil {

    //HUB模板
    private static final String COSMIC_TEMPLATE = "/cosmic/code.zip";
    //HUB子模块模板
    private static final String COSMIC_TEMPLATE_SUB = "/cosmic/code-sub.zip";
    //APP模板
    private static final String COSMIC_TEMPLATE_APP = "/cosmic/code-app.zip";
    //APP子模块模板
    private static final String COSMIC_TEMPLATE_APP_SUB = "/cosmic/code-app-sub.zip";
    //云模板
    private static final String COSMIC_TEMPLATE_CLOUD = "/cosmic/code-cloud.zip";
    //云子模块模板
    private static final String COSMIC_TEMPLATE_CLOUD_SUB = "/cosmic/code-cloud-sub.zip";
    //统一配置模板
    private static final String COSMIC_TEMPLATE_CONFIG = "/cosmic/code-config.zip";



    //APP模板
    private static final String COSMIC_TEMPLATE_APP2 = "/cosmic/code-app-2.zip";
    //APP子模块模板
    private static final String COSMIC_TEMPLATE_APP2_SUB = "/cosmic/code-app-2-sub.zip";

    //云模板
    private static final String COSMIC_TEMPLATE_CLOUD2 = "/cosmic/code-cloud-2.zip";
    //云子模块模板
    private static final String COSMIC_TEMPLATE_CLOUD2_SUB = "/cosmic/code-cloud-2-sub.zip";

    //HUB模板
    private static final String COSMIC_TEMPLATE2 = "/cosmic/code-2.zip";
    //HUB子模块模板
    private static final String COSMIC_TEMPLATE2_SUB = "/cosmic/code-2-sub.zip";

    /**
     * path规范化
     */
    public static String getResoucePath(String path, Class<?> clazz) {
        // A relative path is prefixed with the class's package as directories, so a.zip with a
        // class in com.x gives com/x/a.zip; in the default package it is returned unchanged. An
        // absolute path only loses its leading slash, so /cosmic/code.zip gives cosmic/code.zip,
        // the form ClassLoader lookups expect.
        if (!path.startsWith("/")) {
            String baseName = clazz.getPackageName();
            if (!baseName.isEmpty()) {
                // Package, one slash and the path exactly fill the pre-sized builder.
                final int len = baseName.length() + 1 + path.length();
                final StringBuilder sb = new StringBuilder(len);
                path = sb
                        .append(baseName.replace('.', '/'))
                        .append('/')
                        .append(path).toString();
            }
        } else {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * 临时输出文件到用户目录
     */
    public static File getCosmicTemplateFile(TemplateType templateType, boolean isNewSubProject, boolean isNewCosmicProject, Class<?> clazz) throws IOException {
        String templateZipPath = null;
        // The new-Cosmic-project flag picks the -2 archives and the sub-project flag the -sub
        // ones; for example, a new Cosmic cloud sub-project uses /cosmic/code-cloud-2-sub.zip.
        // Only app, cloud and multi are mapped.
        if (isNewCosmicProject) {
            switch (templateType) {
                case app:
                    templateZipPath = isNewSubProject ? COSMIC_TEMPLATE_APP2_SUB : COSMIC_TEMPLATE_APP2;
                    break;
                case cloud:
                    templateZipPath = isNewSubProject ? COSMIC_TEMPLATE_CLOUD2_SUB : COSMIC_TEMPLATE_CLOUD2;
                    break;
                case multi:
                    templateZipPath = isNewSubProject ? COSMIC_TEMPLATE2_SUB: COSMIC_TEMPLATE2;
                    break;
            }
        } else {
            switch (templateType) {
                case app:
                    templateZipPath = isNewSubProject ? COSMIC_TEMPLATE_APP_SUB: COSMIC_TEMPLATE_APP;
                    break;
                case cloud:
                    templateZipPath = isNewSubProject ? COSMIC_TEMPLATE_CLOUD_SUB: COSMIC_TEMPLATE_CLOUD;
                    break;
                case multi:
                    templateZipPath = isNewSubProject ? COSMIC_TEMPLATE_SUB: COSMIC_TEMPLATE;
                    break;
            }
        }

        // The resource path starts with a slash, so appending it to the user home gives a file in
        // a cosmic folder there, such as USER_HOME/cosmic/code.zip.
        String toPath = KddtConstants.USER_HOME + templateZipPath;
        return getResouceFile(templateZipPath, toPath, clazz);
    }

    public static File getResouceFile(String fromPath, String toPath, Class<?> clazz) throws IOException {
        // 输出资源文件到指定目录
        File file = new File(toPath);
        if (file.exists()) {
            file.delete();
        }
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        inputStream2File(clazz.getResourceAsStream(fromPath), file);
        return file;
    }

    /**
     * IO流
     */
    private static void inputStream2File(InputStream is, File file) throws IOException {
        // Closes the given input stream as well as its own output, so the caller must not reuse
        // is.
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            int len = 0;
            // Copies in 8 KiB chunks. read returns -1 at end of stream and may fill less than the
            // buffer, so only len bytes are written each time.
            byte[] buffer = new byte[8192];
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        } finally {
            // Both streams are closed in finally. IoUtil.close skips a null stream and keeps a close
            // failure from hiding the original error.
            IoUtil.close(os);
            IoUtil.close(is);
        }
    }


    /**
     * A failure is rethrown, so initialisation stops instead of going on with an empty project
     * directory.
     */
    public static void unzipResFile(String projectPath, TemplateType templateType, boolean isNewSubProject, boolean isNewCosmicProject) {
        try {
            // Each call extracts a fresh copy of the template, replacing any zip left under the
            // user home from an earlier run.
            File zipFile = getCosmicTemplateFile(templateType, isNewSubProject, isNewCosmicProject, ResUtil.class);
            StaticLog.debug("解压模板: {}", zipFile.getAbsolutePath());

            File projectDir = new File(projectPath);
            StaticLog.debug("解压模板到路径: {}", projectPath);
            // Entries are extracted into projectDir. The temporary zip is deleted only after a
            // successful unzip, so on failure it stays under the user home.
            ZipUtil.unzip(zipFile, projectDir);
            FileUtil.del(zipFile);
        } catch (UtilException | IOException e) {
            throw new RuntimeException("初始化工程失败，解压工程模板异常", e);
        }
    }


}
