/*
 * Clones a Git repository by running the git command-line tool and turns its output into either
 * CLONE_SUCCESS or a message for the user. hasGitTool checks for git and caches the version text
 * in gitVersion. cloneGitUrlToLocalDir then checks the target directory, sets a global credential
 * helper, and calls execClone with a URL into which buildCloneUrl may have put URL-encoded
 * credentials. execClone strips those credentials again and hands them to git through environment
 * variables read by ENV_CREDENTIAL_HELPER. The output is scanned for known git error phrases, with
 * one retry without credentials after an authentication failure.
 */
package com.dornemex.kddt.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.util.RuntimeUtil;
import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class GitUtils {

    /**
     * 克隆Git仓库到本地目录成功响应
     */
    public final static String CLONE_SUCCESS = "SUCCESS";

    /**
     * UNENCRYPTED_HTTP and USERNAME_NOT_FOUND are matched as substrings of git output, and
     * cloneGitUrlToLocalDir also returns them as result codes.
     */
    public final static String UNENCRYPTED_HTTP = "Unencrypted HTTP";

    public final static String USERNAME_NOT_FOUND = "could not read Username for";

    public final static String HTTP = "http://";

    public final static String HTTPS = "https://";

    /**
     * Any URL containing this host text gets https as its scheme in buildCloneUrl, even when it is
     * written with http.
     */
    public final static String CODE_KINGDEE_COM = "code.vendor.example";

    /**
     * 凭据助手：从环境变量读出用户名和密码交给git，二者不出现在命令行和克隆仓库的远程地址中
     */
    private final static String ENV_CREDENTIAL_HELPER = "credential.helper=!f() { printf 'username=%s\\npassword=%s\\n' "
            + "\"$KDDT_GIT_USERNAME\" \"$KDDT_GIT_PASSWORD\"; }; f";

    /**
     * Cached git --version output; null or blank means git was not yet checked or was not found.
     */
    private static String gitVersion = null;

    public static boolean hasGitTool() {
        try {
            // Only a blank cache triggers a new run, so git is probed once after a successful
            // check and again after each failure.
            if (StrUtil.isBlank(gitVersion)) {
                gitVersion = RuntimeUtil.execForStr("git --version");
            }
            return StrUtil.isNotBlank(gitVersion);
        } catch (IORuntimeException e) {
            gitVersion = null;
            return false;
        }
    }

    public static String getGitVersion() {
        return hasGitTool() ? gitVersion : null;
    }

    public static String generateGitUrl(String gitUrl, String localDirPath, String userName, String password) {
        return "git clone " + buildCloneUrl(gitUrl, userName, password) + " " + localDirPath;
    }

    private static String buildCloneUrl(String gitUrl, String userName, String password) {
        // Credentials are added only when both user name and password are non-blank; otherwise the
        // URL is returned unchanged.
        if (StrUtil.isNotBlank(userName) && StrUtil.isNotBlank(password)) {
            // URL-encoding in the platform default charset turns reserved characters such as @ and
            // : into percent escapes, so they cannot split the user-info part.
            String encodedUserName = URLEncoder.encode(userName, Charset.defaultCharset());
            String encodedPassword = URLEncoder.encode(password, Charset.defaultCharset());

            String protocol = gitUrl.startsWith(HTTPS) ? HTTPS : HTTP;
            String urlWithoutProtocol = gitUrl.substring(protocol.length());
            if (gitUrl.contains(CODE_KINGDEE_COM)) {
                protocol = HTTPS;
            }
            gitUrl = protocol + encodedUserName + ":" + encodedPassword + "@" + urlWithoutProtocol;
        }
        return gitUrl;
    }

    /**
     * 地址中带有用户名和密码时，去掉它们（已URL编码，不含"@"），改由凭据助手从环境变量读取；
     * 助手列表先清空，使输入的凭据优先于已保存的凭据，成功后仍由wincred保存
     */
    private static String execClone(String cloneUrl, String localDirPath, String userName, String password) {
        if (StrUtil.isBlank(userName) || StrUtil.isBlank(password)) {
            // Without both credentials git runs directly. The argument-array form passes URL and
            // path without shell parsing, and -- keeps a URL that starts with a dash from being
            // read as an option.
            return RuntimeUtil.execForStr("git", "clone", "--", cloneUrl, localDirPath);
        }
        cloneUrl = StrUtil.subBefore(cloneUrl, "//", false) + "//" + StrUtil.subAfter(cloneUrl, "@", false);
        ProcessBuilder builder = new ProcessBuilder("git", "-c", "credential.helper=", "-c", ENV_CREDENTIAL_HELPER,
                "-c", "credential.helper=wincred", "clone", "--", cloneUrl, localDirPath).redirectErrorStream(true);
        // The variables are set only in this child process's environment, where the shell function
        // in ENV_CREDENTIAL_HELPER reads them.
        builder.environment().put("KDDT_GIT_USERNAME", userName);
        builder.environment().put("KDDT_GIT_PASSWORD", password);
        try {
            return RuntimeUtil.getResult(builder.start());
        } catch (IOException e) {
            // A failure to start git is rethrown unchecked as IORuntimeException.
            throw new IORuntimeException(e);
        }
    }

    public static String cloneGitUrlToLocalDir(String gitUrl, String localDirPath) {
        return cloneGitUrlToLocalDir(gitUrl, localDirPath, null, null);
    }

    /**
     * 克隆Git仓库到本地目录
     * @return 返回SUCCESS代表成功，其它第返回值则为异常信息
     */
    public static String cloneGitUrlToLocalDir(String gitUrl, String localDirPath, String userName, String password) {
        if (!GitUtils.hasGitTool()) {
            return "无法检测到Git工具，请检查是否正确安装！如已安装Git工具，则请关闭当前开发工具的程序窗口后，重新再试。";
        }

        File localDir = new File(localDirPath);
        // A missing or empty directory passes; any existing content makes the clone refuse before
        // git runs.
        if (FileUtil.isNotEmpty(localDir)) {
            return "克隆Git仓库失败，目录["+ localDir +"]已经存在且不为空。";
        }

        //全局设置Git凭据管理为wincred
        RuntimeUtil.execForStr("git config --global credential.helper wincred");
        String result = execClone(buildCloneUrl(gitUrl, userName, password), localDirPath, userName, password);
        String gitConfigDir = localDir.getAbsolutePath() + "/.git";
        // Success needs both an absence of fatal in the output and a non-empty .git directory
        // inside the target.
        if (!result.contains("fatal") && FileUtil.isNotEmpty(new File(gitConfigDir))) {
            return CLONE_SUCCESS;
        } else {
            String errorMsg = null;
            if (result.contains("fatal")) {
                //未找到仓库，则反馈异常信息
                if (result.contains("not found")) {
                    errorMsg = "克隆Git仓库失败，仓库地址[" + gitUrl + "]不存在或无访问权限。";
                } else if (result.contains("Authentication failed")) {
                    // After an authentication failure the clone is retried once with the original
                    // URL and no supplied credentials, so git falls back to what its configured
                    // credential helper provides.
                    result = RuntimeUtil.execForStr("git", "clone", "--", gitUrl, localDirPath);
                    if (!result.contains("fatal") && FileUtil.isNotEmpty(new File(gitConfigDir))) {
                        return CLONE_SUCCESS;
                    } else {
                        errorMsg = "Git认证失败，请检查用户名或密码错误是否正确。";
                    }
                } else if (result.contains(USERNAME_NOT_FOUND)) {
                    return USERNAME_NOT_FOUND;
                } else if (result.contains(UNENCRYPTED_HTTP)) {
                    return UNENCRYPTED_HTTP;
                } else {
                    //异常信息，过滤关键字
                    errorMsg = result.substring(result.indexOf("fatal: ") + 7, result.length() - 1);
                }
            } else {
                // Output without fatal but with an empty or missing .git directory is returned as
                // it stands.
                errorMsg = result;
            }
            return errorMsg;
        }
    }
}
