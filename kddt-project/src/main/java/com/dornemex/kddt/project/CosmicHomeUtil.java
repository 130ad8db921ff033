/*
 * Locates the Cosmic home directory and reads or writes project settings from cosmic.json,
 * gradle.properties and cosmic.properties, each getter trying its sources in a fixed order. It
 * also migrates resource folders from the old layout to the new one. It unpacks resource zips into
 * the old root paths, which the migration then reads as its fallback source. While unpacking it
 * keeps only jar files and gathers them under the folders named in cosmicLibDirSet. Lastly, it
 * walks a directory tree and collects the files that cannot be write-locked.
 */
package com.dornemex.kddt.project;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import com.dornemex.kddt.common.KddtConstants;
import com.dornemex.kddt.common.TemplateType;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CosmicHomeUtil {
    
    /**
     * Directory names that mark a jar target root in moveJarFileToRootDir; jars found anywhere
     * below such a folder are gathered directly into it. Only membership is tested, so the
     * insertion order does not matter.
     */
    private static Set<String> cosmicLibDirSet = new LinkedHashSet<>();
    
    static {
        cosmicLibDirSet.add("bos");
        cosmicLibDirSet.add("biz");
        cosmicLibDirSet.add("trd");
        cosmicLibDirSet.add("cus");
    }
    
    /**
     * 将旧的必苍资源目录迁移到新的资源目录结构
     * 
     * <pre>
     * {@code 
     * eg : cosmicHome/mservice-cosmic/lib
     * }
     * </pre>
     * 
     * @param cosmicHome 必苍路径
     * @param override 是否覆盖
     */
    public static void checkAndUpdateCosmicHome(String cosmicHome, boolean override) {
        // Target locations of the new layout; the old locations below are the sources that get
        // moved into them.
        String newLibPath = cosmicHome + KddtConstants.COSMIC_LIB_PATH;
        String newStaticPath = cosmicHome + KddtConstants.COSMIC_STATIC_PATH;
        
        File cosmicHomeDir = new File(cosmicHome);
        
        // The old lib folder is looked up at its nested path first and at its root path only when
        // the nested one is missing, so at most one of the two is migrated per call.
        String oldLibPath = cosmicHome + KddtConstants.COSMIC_OLD_LIB_PATH;
        File oldLibDir = new File(oldLibPath);
        if (!oldLibDir.exists()) {
            oldLibPath = cosmicHome + KddtConstants.COSMIC_OLD_LIB_ROOT_PATH;
            oldLibDir = new File(oldLibPath);
        }
        
        String oldStaticPath = cosmicHome + KddtConstants.COSMIC_OLD_STATIC_PATH;
        File oldStaticDir = new File(oldStaticPath);
        if (!oldStaticDir.exists()) {
            oldStaticPath = cosmicHome + KddtConstants.COSMIC_OLD_STATIC_ROOT_PATH;
            oldStaticDir = new File(oldStaticPath);
        }
        
        // All four existence flags are taken before anything is moved, so deletions in the lib
        // branch cannot change the decisions of the static branch.
        boolean hasNewLibRes = FileUtil.exist(newLibPath);
        boolean hasOldLibRes = oldLibDir.exists();
        boolean hasNewStaticRes = FileUtil.exist(newStaticPath);
        boolean hasOldStaticRes = oldStaticDir.exists();
        
        
        if (hasOldLibRes) {
            // 迁移旧的库文件目录
            
            File parent = oldLibDir.getParentFile();
            // With override set, an existing new folder is removed first so the old one can take
            // its place; without override, the existing new folder is left in place and handed to
            // rename as is.
            if (override && hasNewLibRes) {
                FileUtil.del(newLibPath);
            }
            
            // Moves the old lib folder to the new lib path, passing the override flag on to the
            // library rename.
            FileUtil.rename(oldLibDir, newLibPath, override);
            // Removes whatever is left at the old path after the rename, so a later call does not
            // migrate it again.
            FileUtil.del(oldLibPath);
            // When the old folder sat inside an extra wrapper directory, that wrapper is deleted
            // too; the comparison is by abstract path, so the cosmic home itself is never removed
            // here.
            if (!parent.equals(cosmicHomeDir)) {
                FileUtil.del(parent);
            }

        }
        
        // Same steps as the lib branch, applied to the static resources.
        if (hasOldStaticRes) {
            
            File parent = oldStaticDir.getParentFile();
            
            if (override && hasNewStaticRes) {
                FileUtil.del(newStaticPath);
            }
            
            FileUtil.rename(oldStaticDir, newStaticPath, override);
            FileUtil.del(oldStaticPath);
            if (!parent.equals(cosmicHomeDir)) {
                FileUtil.del(parent);
            }
        }
        
        
    }
    
    /**
     * Removes both old root folders outright, without checking whether their content was migrated
     * first.
     */
    public static void checkAndDeleteOldResDir(String cosmicHome) {
        File oldLibDir = new File(cosmicHome + KddtConstants.COSMIC_OLD_LIB_ROOT_PATH);
        File oldStaticDir = new File(cosmicHome + KddtConstants.COSMIC_OLD_STATIC_ROOT_PATH);
        
        if (oldLibDir.exists()) {
            FileUtil.del(oldLibDir);
        }
        if (oldStaticDir.exists()) {
            FileUtil.del(oldStaticDir);
        }
    }
    
    
    
    /**
     * Checks only that the new-layout folder exists, not what it contains.
     */
    public static boolean hasLibResLocal(String cosmicHome) {
        return FileUtil.exist(cosmicHome + KddtConstants.COSMIC_LIB_PATH);
    }
    
    public static boolean hasStaticResLocal(String cosmicHome) {
        return FileUtil.exist(cosmicHome + KddtConstants.COSMIC_STATIC_PATH);
    }
    
    /**
     * 检查是否初始化好本地资源
     * 
     * @param projectDir 项目路径
     * @return true:已经初始化
     */
    public static boolean isCosmicHomeInited(String projectDir) {
        // Counts as initialised only when both the lib and the static folders exist under the
        // resolved home.
        String cosmicHome = getCosmicHome(projectDir);
        return cosmicHome != null && hasLibResLocal(cosmicHome) && hasStaticResLocal(cosmicHome);
    }
    
    /**
     * 检查项目是Gradle项目
     * 
     * @param projectDir 项目路径
     * @return true为Gradle项目
     */
    public static boolean isGradleProject(String projectDir) {
        // A project is treated as Gradle purely because gradle.properties exists as a regular file
        // in its root.
        File file = new File(projectDir + "/gradle.properties");
        return file.exists() && file.isFile();
    }
    
    /**
     * 
     * 检查项目是KDDT 的Gradle 项目
     * 
     * @param projectDir 项目路径
     * @return true为Gradle 项目
     */
    public static boolean isGradleCosmicProject(String projectDir) {
        // A blank path returns false at once, before any file path is built from it.
        if (StrUtil.isBlank(projectDir)) {
            return false;
        }
        
        File cosmicProperties = new File(projectDir + "/cosmic.properties");
        File gradleProperties = new File(projectDir + "/gradle.properties");
        // Both files must exist and be regular files; a directory with either name does not count.
        return (cosmicProperties.exists() && cosmicProperties.isFile() && gradleProperties.exists() && gradleProperties.isFile());
    }

    /**
     * 获取Gradle Kddt项目的配置值
     * @param projectPath 项目根路径
     * @param key  配置key
     * @return 值
     */
    public static String getCosmicGradleProp(String projectPath, String key) {
        // A new Props is built on every call, so each lookup re-reads gradle.properties as UTF-8.
        Props props = new Props(projectPath + "/gradle.properties", Charset.forName("UTF-8"));
        return props.getProperty(key);
    }
    
    /**
     * 获取必苍旧配置文件的值
     * @param projectPath 项目根路径
     * @param key 配置key
     * @return 值
     */
    public static String getCosmicOldConfigProp(String projectPath, String key) {
        // Unlike the Gradle reader, no charset is passed here, so the Props default is used.
        Props props = new Props(projectPath + "/cosmic.properties");
        return props.getProperty(key);
    }
    
    /**
     * 获取必苍配置文件的配置值
     * 
     * @param projectPath 项目根路径
     * @param key 配置key
     * @return 值
     */
    public static String getCosmicJsonFile(String projectPath, String key){
        String configPath = projectPath + "/cosmic.json";
        String value = null;
        // Returns null when cosmic.json is absent, and also when the key is missing from it.
        if(FileUtil.exist(configPath)){
            String config = FileUtil.readUtf8String(configPath);
            JSONObject json = JSONUtil.parseObj(config);
            value = json.getStr(key);
        }
        return value;
    }
    
    /**
     * 必苍配置文件更新配置值
     * 
     * @param projectPath 项目根路径
     * @param key 配置key
     * @param value 值
     */
    public static void updateCosmicJsonConfig(String projectPath,String key,String value){
        String configPath = projectPath + "/cosmic.json";
        // Nothing is written when cosmic.json does not exist; the file is never created here.
        if(FileUtil.exist(configPath)){
            String config = FileUtil.readUtf8String(configPath);
            JSONObject json = JSONUtil.parseObj(config);
            json.set(key, value);
            // The whole JSON object is rewritten with an indent of 2, so the formatting of the
            // existing file is not kept.
            FileUtil.writeUtf8String(json.toJSONString(2), configPath);
        }
    }

    /**
     * 获取Cosmic目录,不存在则返回初始化默认路径
     * 
     * @param projectPath 项目路径
     * @return Cosmic目录,不存在则返回初始化默认路径
     */
    public static String getCosmicHome(String projectPath) {
        //gradle 项目 从属性中获取
        String cosmicHome = null;
        // Order of lookup is the cosmicHome property from gradle.properties, then the COSMIC_HOME
        // environment variable, then the default. For example, a project without gradle.properties
        // and with no variable set gets DEFAULT_COSMIC_HOME_PATH, so the result is never null.
        if (isGradleProject(projectPath)) {
            cosmicHome = getCosmicGradleProp(projectPath, KddtConstants.GRADLE_PROPERTIES_COSMIC_HOME);
        }
        //环境变量
        if (StrUtil.isBlank(cosmicHome)) {
            cosmicHome = System.getenv(KddtConstants.COSMIC_HOME);
        }
        // 默认路径
        if (StrUtil.isBlank(cosmicHome)) {
            cosmicHome = KddtConstants.DEFAULT_COSMIC_HOME_PATH;
        }
        return cosmicHome;
    }

    /**
     * 获取开发者标记
     * @param projectPath 项目路径
     * @return 开发者标记
     */
    public static String getDevFlag(String projectPath) {
        // cosmic.json wins; gradle.properties is only read when the JSON value is blank and the
        // project is a Gradle project, otherwise the result can be null.
        String devFlag = getCosmicJsonFile(projectPath,KddtConstants.COSMIC_DEVELOPER_FLAG);
        if (StrUtil.isBlank(devFlag) && isGradleProject(projectPath)) {
            devFlag = getCosmicGradleProp(projectPath, KddtConstants.GRADLE_PROPERTIES_DEV_FLAG);
        }
        return devFlag;
    }
    
    /**
     * 获取项目标记
     * 
     * @param projectPath 项目路径
     * @return 项目标记
     */
    public static String getProjectFlag(String projectPath) {
        // Same fallback order as getDevFlag: cosmic.json first, then gradle.properties.
        String projectFlag = getCosmicJsonFile(projectPath,KddtConstants.COSMIC_PROJECT_FLAG);
        if (StrUtil.isBlank(projectFlag) && isGradleProject(projectPath)) {
            projectFlag = getCosmicGradleProp(projectPath, KddtConstants.GRADLE_PROPERTIES_PROJECT_FLAG);
        }
        return projectFlag;
    }

    /**
     * 获取Cosmic资源更新地址
     * @param projectPath 项目路径
     * @return cosmic资源更新地址
     */
    public static String getCosmicResUrl(String projectPath) {
        String cosmicResUrl  = getCosmicJsonFile(projectPath,KddtConstants.COSMIC_RES_URL);
        // The fallback reads MCServerURL from cosmic.properties, but only when the project has
        // both gradle.properties and cosmic.properties.
        if (StrUtil.isBlank(cosmicResUrl) && isGradleCosmicProject(projectPath)) {
            cosmicResUrl = getCosmicOldConfigProp(projectPath, KddtConstants.OLD_COSMIC_MC_SERVERURL);
        }
        return cosmicResUrl;
    }
    
    /**
     * 更新Cosmic资源更新地址
     * 
     * @param projectPath 项目路径
     * @param newResUrl cosmic资源更新地址
     */
    public static void updateCosmicResUrl(String projectPath, String newResUrl) {
        // 仅针对Json Cosmic项目进行更新
        updateCosmicJsonConfig(projectPath, KddtConstants.COSMIC_RES_URL, newResUrl);
    }

    /**
     * 获取开发工具版本
     * 
     * @param projectPath 项目路径
     * @return 开发工具版本
     */
    public static String getKddtVersion(String projectPath) {
        // Returns null for a project that is not a Gradle project, or whose property is absent.
        String kddtVersion = null;
        if (isGradleProject(projectPath)) {
            kddtVersion = getCosmicGradleProp(projectPath, KddtConstants.GRADLE_PROPERTIES_KDDT_VERSION);
        }
        return kddtVersion;
    }
    
    
    /**
     * 获取项目模板类型
     * 
     * @param projectPath 项目路径
     * @return 项目模板类型
     */
    public static TemplateType getTemplateType(String projectPath) {
        TemplateType type = null;
        if (isGradleProject(projectPath)) {
            String typeName = getCosmicGradleProp(projectPath, KddtConstants.GRADLE_PROPERTIES_TEMPLATE_TYPE);
            if (StrUtil.isNotBlank(typeName)) {
                // valueOf is case-sensitive and throws IllegalArgumentException for a name that
                // matches no constant.
                type = TemplateType.valueOf(typeName);
            }
        }
        // Both a missing type and a non-Gradle project fall back to multi.
        return type == null ? TemplateType.multi : type;
    }
    
    
    /**
     * 判断是否为新式必苍项目
     * 
     * @param projectPath 项目路径
     * @return true为新式必苍项目
     */
    public static boolean isNewCosmicProject(String projectPath) {
        String isNewCosmicProject  = null;
        if (isGradleProject(projectPath)) {
            isNewCosmicProject = getCosmicGradleProp(projectPath, KddtConstants.GRADLE_PROPERTIES_NEW_COSMIC_PROJECT);
        }
        // Only the text "true", in any letter case, gives true; a missing file or property gives
        // false.
        return "true".equalsIgnoreCase(isNewCosmicProject);
    }
    
    /**
     * 解压库文件和静态资源文件
     * 
     * @param cosmicHome 路径
     * @param jarZip 库文件压缩包
     * @param staticZip 静态资源压缩包
     */
    public static void unzipCosmicResoursePackage(String cosmicHome, File jarZip, File staticZip) {
        // Both archives are unpacked into the old root paths, not into the new layout.
        File jarDir = new File(cosmicHome + KddtConstants.COSMIC_OLD_LIB_ROOT_PATH);
        File staticDir = new File(cosmicHome + KddtConstants.COSMIC_OLD_STATIC_ROOT_PATH);
                
        // The order matters: nested zips must be extracted before clearNonJarFile runs, because
        // that step deletes every non-jar file, including the zips. Flattening comes last, so it
        // only sees jars.
        if (jarZip != null) {
            //解压
            unzipCosmicResoursePackage(jarZip, jarDir);
            // 解压多层 ZIp
            unzipCosmicResoursePackage(jarDir, jarDir);
            // 清理非必苍 jar包
            clearNonJarFile(jarDir.getAbsolutePath());
            // 规范必苍jar 包层级
            moveJarFileToRootDir(jarDir.getAbsolutePath(), jarDir.getAbsolutePath());
        }
        // Static resources are unpacked one level only, with no nested-zip pass or cleanup.
        if (staticZip != null) {
            unzipCosmicResoursePackage(staticZip, staticDir);
        }
    }
    
    /**
     * Takes either an archive, which it unpacks into dir, or a folder, which it scans recursively.
     */
    private static void unzipCosmicResoursePackage(File zipFile, File dir) {
        
        if (zipFile.isDirectory()) {
            // A directory is walked recursively, so every nested .zip at any depth is extracted
            // beside itself into a folder named after it; files of any other kind are ignored.
            for (File file : zipFile.listFiles()) {
                unzipCosmicResoursePackage(file, new File(zipFile, FileUtil.mainName(file)));
            }
        } else if (zipFile.getName().toLowerCase().endsWith(".zip")) {
            // Entry names are decoded as GBK, so archives whose names use another non-UTF encoding
            // may yield garbled file names.
            ZipUtil.unzip(zipFile, dir, Charset.forName("GBK"));
        }
        
    }
    
    /**
     * 清理必苍库文件非JAR包；
     *
     * @param curLibPath 必苍库路径 eg: cosmic_runtime/cosmic
     */
    private static void clearNonJarFile(String curLibPath){
        // Recurses through every subfolder and deletes each file whose name does not end in .jar,
        // in any case; folders themselves are kept even when they end up empty.
        File root = new File(curLibPath);
        try {
            for(File item : root.listFiles()){
                if(item.isDirectory()){
                    clearNonJarFile(item.getCanonicalPath());
                }else{
                    if(!item.getName().toLowerCase().endsWith(".jar")){
                        // The delete result is not checked, so a file that cannot be deleted
                        // simply stays.
                        item.delete();
                    }
                }
            }
        } catch (IOException e) {
            // An IOException from getCanonicalPath stops the loop over the current folder; it is
            // printed, not rethrown.
            e.printStackTrace();
        }
    }

    /**
     * 规范必苍库，将必苍库文件移动到对应必苍目录
     *
     * @param curLibPath 必苍库路径eg: cosmic_runtime/cosmic
     * @param rootPath 当前目标根目录
     */
    private static void moveJarFileToRootDir(String curLibPath,String rootPath){
        File root = new File(curLibPath);
        try {
            // Entering a folder named in cosmicLibDirSet makes it the target for everything below
            // it. For example, jarDir/x/bos/sub/a.jar moves to jarDir/x/bos/a.jar, while
            // jarDir/y/b.jar moves to jarDir/b.jar.
            if(cosmicLibDirSet.contains(root.getName())){
                rootPath = root.getCanonicalPath();
            }
            for(File item : root.listFiles()){
                if(item.isDirectory()){
                    moveJarFileToRootDir(item.getCanonicalPath(), rootPath);
                }else{
                    if(item.getName().toLowerCase().endsWith(".jar")){
                        // The jar keeps its file name, so two jars with the same name from
                        // different subfolders aim at the same target path.
                        String newJarPath = rootPath + "/" + item.getName();
                        File newJarFile = new File(newJarPath);
                        item.renameTo(newJarFile);
                    }
                }
            }
            // Each folder that is not the current target root is deleted after its jars are moved
            // out; File.delete only removes an empty folder, so one still holding other content
            // stays.
            if(!root.getCanonicalPath().equals(rootPath)){
                root.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 创建cosmic.properties文件，用来保存MCServerURL地址
     *
     * @param projectFileDirectory 项目路径
     * @param cosmicResURL 必苍资源更新地址
     */
    public static void createCosmicConfigFile(String projectFileDirectory, String cosmicResURL) {
        // Any existing file is deleted first, so the append below produces a fresh file holding
        // the single line MCServerURL=<url>.
        String filePath = projectFileDirectory + File.separator + KddtConstants.OLD_COSMIC_CONFIG_FILE;
        if (FileUtil.exist(filePath)) {
            FileUtil.del(filePath);
        }
        File oldCosmicProperties = new File(filePath);
        List<String> values = new ArrayList<>();
        values.add("MCServerURL=" + cosmicResURL);
        FileUtil.appendUtf8Lines(values, oldCosmicProperties);
    }
    
    /**
     * 检查文件是否被占用锁占用
     * 
     * @param file 文件
     * @param lockFiles 被占用的文件路径
     */
    public static void isFileLock(File file, List<String> lockFiles) {
        // Same check with no folders skipped.
        isFileLock(file, lockFiles, Collections.emptyList());
    }
    
    /**
     * 检查文件是否被占用锁占用
     * @param file 文件
     * @param lockFiles 被占用的文件路径
     * @param skipDirs 跳过检查的目录名称
     */
    public static void isFileLock(File file, List<String> lockFiles,  List<String> skipDirs) {
        // Results go into the caller's lockFiles list; a path that does not exist adds nothing.
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            // Folders are skipped by simple name at any depth, so a skip entry of target matches
            // every folder called target.
            if (!skipDirs.isEmpty() && skipDirs.contains(file.getName())) {
                return ;
            }
            // listFiles can return null for a folder that cannot be read, and that would throw
            // here.
            for (File item : file.listFiles()) {
                isFileLock(item, lockFiles, skipDirs);
            }
        } else {
            boolean isLock = false;
            FileChannel fc = null;
            try {
                //尝试锁定文件
                fc = FileChannel.open(file.toPath(), StandardOpenOption.WRITE);
                // tryLock returns null when another process holds an overlapping lock, which is
                // the case treated as occupied.
                FileLock fl = fc.tryLock();
                // 锁定失败，则为占用状态
                isLock = fl == null;
                //解锁
                if (!isLock) {
                    fl.release();
                }
            } catch (IOException e) {
                // Any IOException while opening or locking counts as locked, and it is logged
                // rather than rethrown.
                isLock = true;
                StaticLog.error(e.getClass().getName() + " : " + e.getLocalizedMessage());
            } finally {
                // Closing the channel also releases any lock still tied to it; IoUtil.close
                // tolerates the null left when open failed.
                IoUtil.close(fc);
            }
            
            if (isLock) {
                // Files that are locked or cannot be opened are added by absolute path in the
                // order the walk reaches them.
                lockFiles.add(file.getAbsolutePath());
            }
        }
    }
}
