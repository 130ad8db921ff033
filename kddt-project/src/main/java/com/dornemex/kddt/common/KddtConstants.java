/*
 * Shared static constants for the plugin: the user-home-based default paths, key names for plugin
 * variables and gradle.properties entries, the new and old directory layouts under the resource
 * home, regex patterns for checking flags and URLs, Gradle line templates with underscore
 * placeholder tokens, and prompt texts. All values are fixed when the class loads. USER_HOME has
 * every backslash replaced with a forward slash, so derived defaults such as
 * DEFAULT_COSMIC_HOME_PATH use one separator, matching FILE_SEPARATOR.
 */
package com.dornemex.kddt.common;

import java.util.regex.Pattern;

/**
 * 字符串常量定义类
 */
public class KddtConstants {

    /**
     * 用户主目录
     */
    public static final String USER_HOME = System.getProperty("user.home").replaceAll("\\\\", "/");

    /**
     * plugin变量名
     */
    public static final String COSMIC_HOME = "COSMIC_HOME";

    public static final String COSMIC_RES_URL = "COSMIC_RES_URL";

    public static final String COSMIC_MC_URL = "COSMIC_MC_URL";

    public static final String COSMIC_DEVELOPER_FLAG = "COSMIC_DEVELOPER_FLAG";

    public static final String COSMIC_PROJECT_FLAG = "COSMIC_PROJECT_FLAG";

    public static final String COSMIC_CLOUD_FLAG = "COSMIC_CLOUD_FLAG";

    public static final String COSMIC_APP_FLAG = "COSMIC_APP_FLAG";

    public static final String COSMIC_ZK_URL = "COSMIC_ZK_URL";

    public static final String PROJECT_PATH = "PROJECT_PATH";

    public static final String PROJECT_NAME = "PROJECT_NAME";

    public static final String INPUT_ERROR_TITLE = "输入错误";

    public static final String COSMIC_HOME_TITLE = "苍穹资源目录";

    /**
     * 常量
     */
    public static final String COSMIC_LIB_PATH = "/mservice-cosmic/lib";

    /**
     * New layout keeps jars and static files in separate top-level folders. In the old layout
     * below, each ROOT path is the first segment of the matching full path: /cosmic begins
     * /cosmic/apppackage-cosmic, and /webapp begins /webapp/static-file-service.
     */
    public static final String COSMIC_STATIC_PATH = "/static-file-service";

    public static final String COSMIC_OLD_LIB_PATH = "/cosmic/apppackage-cosmic";

    public static final String COSMIC_OLD_STATIC_PATH = "/webapp/static-file-service";

    public static final String COSMIC_OLD_LIB_ROOT_PATH = "/cosmic";

    public static final String COSMIC_OLD_STATIC_ROOT_PATH = "/webapp";

    public static final String COSMIC_JSON_FILE = "cosmic.json";

    public static final String GRADLE_PROPERTIES_FILE = "gradle.properties";

    /**
     * All defaults point at the local loopback host. The ZK default is a bare host:port with no
     * scheme, so unlike the two HTTP defaults it would not match URL_PATTERN.
     */
    public static final String DEFAULT_RES_URL = "http://127.0.0.1:8090/appstore/dev_env";

    public static final String DEFAULT_MC_URL = "http://127.0.0.1:8090/";

    public static final String DEFAULT_ZK_URL = "127.0.0.1:2181";

    public static final String FILE_SEPARATOR = "/";

    /**
     * 正则式
     */
    public static final Pattern DEVFLG_PATTERN = Pattern.compile("[a-z][a-z0-9]{1,3}");

    /**
     * DEVFLG_PATTERN is one letter plus one to three letters or digits, so 2 to 4 characters in
     * all, as this text says. For example, "kd" and "ab12" fit, while "a" and "1ab" do not. None
     * of these patterns has anchors, so the length limits apply only when the whole string is
     * tested with matches().
     */
    public static final String DEVFLG_PATTERN_DESCRIPTION = "开发商标识，只包含小写字母和数字，且以字母开头，长度为2-4位。";

    /**
     * Cloud flag: 2 to 17 characters, starting with a letter.
     */
    public static final Pattern CLOUDFLG_PATTERN = Pattern.compile("[a-z][a-z0-9]{1,16}");

    /**
     * App flag: 2 to 22 characters, starting with a letter.
     */
    public static final Pattern APPFLG_PATTERN = Pattern.compile("[a-z][a-z0-9]{1,21}");

    /**
     * Project flag must be exactly 5 characters, for example "abc12".
     */
    public static final Pattern PROJECTFLG_PATTERN = Pattern.compile("[a-z][a-z0-9]{4}");

    public static final String PROJECTFLG_PATTERN_DESCRIPTION = "项目标识有误，只能包含小写字母和数字，且以字母开头，长度为5。";

    public static final Pattern URL_PATTERN = Pattern.compile("https?://.+",Pattern.CASE_INSENSITIVE);

    /**
     * KDDT内部变量名
     */
    public static final String DEFAULT_DEV_FLAG = "devflg";

    public static final String DEFAULT_PROJECT_FLAG = "projectflg";

    public static final String DEFAULT_CLOUD_FLAG = "cloudflg";

    public static final String DEFAULT_APP_FLAG = "appflg";

    public static final String DEFAULT_GENERATE_DATE = "generate_date";

    public static final String DEFAULT_STATIC_PATH = "defualt_static_res_path";

    public static final String DEFAULT_ZK_URL_VALUE = "defualt_zk_url_value";

    public static final String DEFAULT_MC_URL_VALUE = "defualt_mc_url_value";

    public static final String DEFAULT_PROJECT_DIR_VALUE = "defualt_project_dir_value";

    /**
     * Example: if user.home is C:\Users\dev, this becomes C:/Users/dev/cosmic/home.
     */
    public static final String DEFAULT_COSMIC_HOME_PATH = USER_HOME + "/cosmic/home";

    public static final String DEFAULT_COSMIC_PROJECT_PATH = USER_HOME + "/workspace/cosmic";

    public static final String DEFAULT_COSMIC_PROJECT_NAME = "cosmic";

    /**
     * gradle.properties
     */
    public static final String GRADLE_PROPERTIES_COSMIC_HOME = "systemProp.cosmic_home";

    /**
     * By Gradle convention, gradle.properties entries with the systemProp. prefix become JVM
     * system properties.
     */
    public static final String GRADLE_PROPERTIES_DEV_FLAG = "systemProp.developer_flag";

    public static final String GRADLE_PROPERTIES_PROJECT_FLAG = "systemProp.project_flag";

    public static final String GRADLE_PROPERTIES_TEMPLATE_TYPE = "systemProp.template_type";

    public static final String GRADLE_PROPERTIES_KDDT_VERSION = "systemProp.kddt_version";

    public static final String GRADLE_PROPERTIES_PROJECT_DIR = "systemProp.project_dir";

    public static final String GRADLE_PROPERTIES_NEW_COSMIC_PROJECT = "systemProp.new_cosmic_project";


    /**
     * gradle settings文件模板
     */
    public static final String GRADLE_SETTING_FILE = "settings.gradle";

    /**
     * Example: with _CLOUD_DIR=c1, _APP_DIR=a1 and _PROJECT_NAME=p1, this would read
     * project(':p1').projectDir = new File('c1/a1/p1'). FORMAT3 places the app directory at the
     * root instead.
     */
    public static final String GRADLE_SETTING_FORMAT1 = "project(':_PROJECT_NAME').projectDir = new File('_CLOUD_DIR/_APP_DIR/_PROJECT_NAME')";

    public static final String GRADLE_SETTING_FORMAT2 = "project(':_APP_DIR').projectDir = new File('_CLOUD_DIR/_APP_DIR')";

    public static final String GRADLE_SETTING_FORMAT3 = "project(':_APP_DIR').projectDir = new File('_APP_DIR')";

    /**
     * The NEW variants match FORMAT1 and FORMAT2, except that the path starts with code/.
     */
    public static final String GRADLE_SETTING_FORMAT_NEW1 = "project(':_PROJECT_NAME').projectDir = new File('code/_CLOUD_DIR/_APP_DIR/_PROJECT_NAME')";

    public static final String GRADLE_SETTING_FORMAT_NEW2 = "project(':_APP_DIR').projectDir = new File('code/_CLOUD_DIR/_APP_DIR')";

    /**
     * gradle build 文件模板
     */
    public static final String GRADLE_BUILD_FILE = "build.gradle";

    /**
     * Example: _MODULE=base and _SUFFIX=common would give implementation project(':base-common').
     * FORMAT2 has no hyphen and no suffix.
     */
    public static final String GRADLE_BUILD_FORMAT = "implementation project(':_MODULE-_SUFFIX')";

    public static final String GRADLE_BUILD_FORMAT2 = "implementation project(':_MODULE')";

    /**
     * 提示信息
     */
    public static final String GRADLE_ERROR_TITLE = "Gradle错误提示";

    public static final String OLD_COSMIC_CONFIG_FILE = "cosmic.properties";

    public static final String OLD_COSMIC_MC_SERVERURL = "MCServerURL";

    /**
     * FLAG and LEN are tokens for the flag kind and the upper length bound. With LEN=4 the text
     * reads 2~4, which matches DEVFLG_PATTERN.
     */
    public static final String FLAG_TIPS_TEMPLATE = "FLAG标识，只能包含小写字母和数字，且以字母开头，长度为2~LEN个字符。";

    public static final String FLAG_TIPS_TEMPLATE2 = "FLAG标识，只能包含小写字母和数字，且以字母开头，长度为2~LEN个字符。该标识是自定义的，可根据项目情况自行命名，一般为所要开发的FLAG的英文简称。也指不含开发商标识的FLAG编码，如xxx_CODE,标识为CODE。";

    /**
     * This text is the same as the closing sentence of COSMIC_HOME_TIPS.
     */
    public static final String COSMIC_IO_TIPS = "注意，苍穹资源目录必须存放在读写性能高的固态磁盘中，否则会导致开发与构建效率低等性能问题。";

    public static final String COSMIC_HOME_TIPS = "苍穹资源目录是苍穹依赖Jar包与静态资源的存放目录，可通过配置系统环境变量COSMIC_HOME，实现多项目共用苍穹资源目录。该目录可指定为由苍穹开发者工具创建的苍穹环境目录或原轻量级环境的安装目录等。注意，苍穹资源目录必须存放在读写性能高的固态磁盘中，否则会导致开发与构建效率低等性能问题。";

    /**
     * 是否git项目
     */
    public static final String IS_GIT_BASE_KEY = "IS_GIT_BASE_KEY";

    /**
     * "app" is 3 characters starting with a letter, so it satisfies APPFLG_PATTERN.
     */
    public static final String DEFAULT_APP_FLAG_VALUE = "app";

    public static final String IS_IMPORT_EXISTED_PROJECT = "IS_IMPORT_EXISTED_PROJECT";

    public static final String COSMIC_CLUSTER_TENANT_ERROR = "租户中心数据未发布到ZK，请在配置管理中心发布相关配置项";

}
