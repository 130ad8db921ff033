/*
 * Runs the checks that must all pass before a local resource environment is downloaded from a
 * resource URL. downloadCheck calls the other public checks in a fixed order: host port, Studio
 * directory guard, update config presence, lib file locks, remote versus local config comparison,
 * then per-source zip presence. The URL kind comes only from substrings: "appstore" marks an MC
 * URL and "studio" a Studio URL. Most failing checks write to the console and show an IDE info
 * dialog before returning, so the caller only needs the boolean. All members are static and keep
 * no state between calls.
 */
package com.dornemex.kddt.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.lang.Console;
import cn.hutool.core.net.NetUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.intellij.openapi.ui.Messages;
import com.dornemex.kddt.common.KddtConstants;
import com.dornemex.kddt.project.CosmicHomeUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 处理苍穹资源、环境检查工具类
 */
public class CosmicResUtils {

    /**
     * 配置的资源对应的路径有问题，没有资源配置文件。
     */
    private final static String LOSS_CONFIG_MSG_MC = "无法访问苍穹资源配置文件，请先去管理中心（MC）内同步开发资源，同步成功后再更新环境。";
    /**
     * Studio variant; isUpdateConfigReady appends the probed update.md5 URL to it.
     */
    private final static String LOSS_CONFIG_MSG_STUDIO = "无法访问苍穹资源配置文件，请先去CosmicStudio环境详情内同步开发资源，同步成功后再更新环境。";

    /**
     * 资源配置文件内的资源路径在线时，但是资源缺失。
     */
    private final static String LOSS_ZIP_MSG_MC = "缺少ZIP_FILE包，请先在管理中心（MC）内同步开发资源，同步成功后再更新环境。资源地址：RES_URL";
    /**
     * ZIP_FILE and RES_URL are placeholders that showLossZipMsg replaces with the zip name and the
     * full zip URL.
     */
    private final static String LOSS_ZIP_MSG_STUDIO = "缺少ZIP_FILE包，请先去CosmicStudio环境详情内同步开发资源，同步成功后再更新环境。资源地址：RES_URL";

    /**
     * 苍穹资源配置文件json中缺失必要的配置属性。
     */
    private final static String JSON_CONFIG_ERROR_MSG = "苍穹资源更新配置[update.json]中缺失[PARAM]参数，请先在管理中心（MC）内同步开发资源，同步成功后再更新环境。";

    /**
     * 本地苍穹资源环境文件，被其他进程操作。
     */
    private final static String FILE_LOCK_ERROR_MSG = "本地苍穹资源目录存在文件被其他进程占用的情况，请先关闭占用的进程，再更新苍穹环境资源。被占用的文件为：";

    /**
     * Plain substring test, so a URL containing both "appstore" and "studio" counts as MC and
     * Studio at once, and downloadCheck then runs both zip checks.
     */
    private static boolean isMcUrl(String resUrl) {
        return resUrl.contains("appstore");
    }

    private static boolean isStudioUrl(String resUrl) {
        return resUrl.contains("studio");
    }

    /**
     * 通过URL检查苍穹资源地址是否能访问，200状态码为能通
     */
    public static boolean isNetworkReachable(String testUrl) {
        try {
            URL url = new URL(testUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Only the connect phase gets a 2000 ms limit here.
            conn.setConnectTimeout(2_000);
            // getResponseCode sends the request, so any status other than 200 (for example 404 or
            // 500) makes the probe report unreachable.
            int resCode = conn.getResponseCode(); // 200状态码为能通
            // 只要状态码，关闭连接，不为每次探测留下打开的套接字
            conn.disconnect();
            return resCode == 200;
        } catch (IOException e) {
            // Malformed URLs, refused connections and connect timeouts all land here and yield
            // false without any dialog; callers supply the message.
            return false;
        }
    }

    /**
     * Checks only that a TCP port accepts connections, which is cheaper than an HTTP request.
     * downloadCheck runs it first so a dead host fails fast with one clear host/port message.
     */
    public static boolean isCosmicResHostReachable(String resUrl) {
        try {
            URL url = new URL(resUrl);
            String host = url.getHost();
            int port = url.getPort();
            if (port == -1) {
                port = url.getDefaultPort();
            }
            InetSocketAddress address = new InetSocketAddress(host, port);
            // Hutool's NetUtil.isOpen tries a socket connect to the address, bounded here by a
            // 2000 ms timeout.
            boolean isReachable = NetUtil.isOpen(address, 2_000);
            if (!isReachable) {
                String msg = "苍穹资源服务无法访问，请检查主机与端口是否正常：主机[" + host + "]-端口[" + port + "]";
                Console.log(msg);
                Messages.showInfoMessage(msg, "更新环境失败");
            }
            return isReachable;
        } catch (MalformedURLException e) {
            Console.log("苍穹资源地址格式错误。" + e.getLocalizedMessage());
            Messages.showInfoMessage("苍穹资源地址格式错误。" + e.getLocalizedMessage(), "更新环境失败");
            return false;
        }
    }

    /**
     * 发布苍穹资源时，是否创建了更新配置文件 update.json / update.md5
     */
    public static boolean isUpdateConfigReady(String resUrl) {
        boolean isMcUrl = isMcUrl(resUrl);
        // MC resources publish update.json and may fall back to update.md5; other URLs are only
        // probed for update.md5.
        String updateConfigUrl = isMcUrl ? resUrl + "/update.json" : resUrl + "/update.md5";
        if (!isNetworkReachable(updateConfigUrl)) {
            boolean isReady = false;
            if (isMcUrl) { // MC可以退回用md5查询。
                updateConfigUrl = resUrl + "/update.md5";
                isReady = isNetworkReachable(updateConfigUrl);
            }
            if (!isReady) {
                // The MC message names both files because both were tried; the Studio message
                // carries the single md5 URL that failed.
                String msg = isMcUrl ? LOSS_CONFIG_MSG_MC + resUrl + "/update.json或update.md5" : LOSS_CONFIG_MSG_STUDIO + updateConfigUrl;
                Console.log(msg);
                Messages.showInfoMessage(msg, "更新环境失败");
                return false;
            }
        }
        return true;
    }

    /**
     * 判断苍穹资源是否存在cosmicStudio创建的环境目录，有则不允许更新。
     */
    public static boolean isCosmicStudioResDir(String projectPath) {
        String cosmicHome = CosmicHomeUtil.getCosmicHome(projectPath);
        String libZipFilePath = cosmicHome + File.separator + "apppackage-cosmic.zip";
        String staticZipFilePath = cosmicHome + File.separator + "static-file-service.zip";
        File libZipFile = new File(libZipFilePath);
        File staticZipFile = new File(staticZipFilePath);
        // Both Studio archives must be present to count as a Studio directory; a single one is not
        // enough to block the update.
        if (libZipFile.exists() && staticZipFile.exists()) {
            String msg = "当前苍穹资源目录为CosmicStudio创建的环境目录，不允许通过开发助手更新环境。";
            Console.log(msg);
            Messages.showInfoMessage(msg, "更新环境失败");
            return true;
        }
        return false;
    }

    /**
     * 发布苍穹资源时，查询CosmicStudio下载链接中是否存在Zip包
     */
    public static boolean isCosmicStudioZipUrlReady(String resUrl) {
        boolean isStudioUrl = isStudioUrl(resUrl);
        // Non-Studio URLs pass unconditionally; MC zip checks live in isMcResZipUrlReady.
        if (isStudioUrl && !isZipFileForMd5Ready(resUrl)) {
            return false;
        }
        return true;
    }

    private static boolean isZipFileForMd5Ready(String resUrl) {
        boolean isMcUrl = isMcUrl(resUrl);
        String libZip = isMcUrl ? "cosmic.zip" : "apppackage-cosmic.zip";
        String staticZip = isMcUrl ? "webapp.zip" : "static-file-service.zip";

        String libZipUrl = resUrl + "/" + libZip;
        String staticZipUrl = resUrl + "/" + staticZip;

        // 判断2个Zip包是否都存在
        if (!isZipFileForReady(isMcUrl, libZipUrl, libZip)) return false;
        // The second zip is probed only if the first exists, so at most one missing-zip dialog
        // appears per call.
        if (!isZipFileForReady(isMcUrl, staticZipUrl, staticZip)) return false;
        return true;
    }

    private static boolean isZipFileForReady(boolean isMcUrl, String zipUrl, String zipFileName) {
        if (!isNetworkReachable(zipUrl)) {
            showLossZipMsg(isMcUrl, zipUrl, zipFileName);
            return false;
        }
        return true;
    }

    private static void showLossZipMsg(boolean isMcUrl, String zipUrl, String zipFileName) {
        String msg = isMcUrl ?
                LOSS_ZIP_MSG_MC : LOSS_ZIP_MSG_STUDIO;
        msg = msg.replaceAll("ZIP_FILE", zipFileName).replaceAll("RES_URL", zipUrl);
        Console.log(msg);
        Messages.showInfoMessage(msg, "更新环境失败");
    }

    public static String requestHtml(String resUrl) {
        // Gives 2xx bodies back as text; any other status is returned as its number in text, such
        // as "404". That text lacks "html", so existZipFile then probes each zip URL directly.
        HttpResponse res = HttpRequest.get(resUrl).timeout(2_000).execute();
        if (res.isOk()) {
            return res.body();
        } else {
            return String.valueOf(res.getStatus());
        }
    }

    /**
     * 查看资源（html）是否存在对应的zipFile
     */
    private static boolean existZipFile(String zipFileListPageHtml, String zipUrl, String zipName) {
        // A body containing "html" is treated as a directory listing page. Each zip's presence is
        // then judged by whether its name appears in the page text, with no request per zip. The
        // message always uses the MC wording because only the MC JSON path calls this.
        if (zipFileListPageHtml.contains("html")) {
            // 页面能打开，但html内找不到zip包。
            if (!zipFileListPageHtml.contains(zipName)) {
                showLossZipMsg(true, zipUrl, zipName);
                return false;
            }
        } else {
            if (!isZipFileForReady(true, zipUrl, zipName)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isZipFileForJsonReady(String resUrl) {
        try {
            URL url = new URL(resUrl + "/update.json");
            // Reads update.json as UTF-8 and hands the text to the two-argument overload for key
            // validation.
            return isZipFileForJsonReady(resUrl, IoUtil.readUtf8(url.openConnection().getInputStream()));
        } catch (IOException e) {
            Console.log(e.getLocalizedMessage());
            Messages.showInfoMessage(e.getLocalizedMessage(), "更新环境失败");
            return false;
        }
    }

    /**
     * Fails on null, an empty JSON object or a blank string; values of any other type, such as a
     * number, pass.
     */
    private static boolean isUpdateConfigParamValid(String param, Object data) {
        if (null == data
                || (data instanceof JSONObject && ((JSONObject) data).isEmpty())
                || (data instanceof String && StrUtil.isBlank((String) data))) {
            String msg = JSON_CONFIG_ERROR_MSG.replaceAll("PARAM", param);
            Console.log(msg);
            Messages.showInfoMessage(msg, "更新环境失败");
            return false;
        }
        return true;
    }

    /**
     * 校验update.json中更新所需的配置参数是否齐全
     */
    public static boolean isZipFileForJsonReady(String resUrl, String jsonConfig) {
        try {
            URL url = new URL(resUrl);
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            String baseUrl = url.getProtocol() + "://" + url.getHost() + ":" + port;
            Console.log("苍穹资源baseUrl: {}", baseUrl);
            JSONObject json = JSONUtil.parseObj(jsonConfig);
            JSONObject webapp = json.getJSONObject("webapp");
            // Keys are checked in a fixed order and the first missing one is reported alone, so
            // one bad config yields one dialog.
            if (!isUpdateConfigParamValid("webapp", webapp)) return false;

            String webappPath = webapp.getStr("path");
            if (!isUpdateConfigParamValid("webapp:path", webappPath)) return false;
            JSONObject files = webapp.getJSONObject("files");
            if (!isUpdateConfigParamValid("files", files)) return false;

            JSONObject appstore = json.getJSONObject("appstore");
            if (!isUpdateConfigParamValid("appstore", appstore)) return false;

            String appstorePath = appstore.getStr("path");
            if (!isUpdateConfigParamValid("appstore:path", appstorePath)) return false;
            JSONObject bos = appstore.getJSONObject("bos");
            if (!isUpdateConfigParamValid("bos", bos)) return false;
            JSONObject biz = appstore.getJSONObject("biz");
            if (!isUpdateConfigParamValid("biz", biz)) return false;
            JSONObject trd = appstore.getJSONObject("trd");
            if (!isUpdateConfigParamValid("trd", trd)) return false;

            // The whole appstore object is passed as well, because the optional "cus" group is
            // read from it inside validIndexFile.
            return validIndexFile(webappPath, baseUrl, files, appstorePath, bos, biz, trd, appstore);
        } catch (IOException e) {
            Console.log(e.getLocalizedMessage());
            Messages.showInfoMessage(e.getLocalizedMessage(), "更新环境失败");
            return false;
        }
    }

    /**
     * 根据json的参数说明，遍历判断是否在资源发布下有对应的zipFile，如果有遗漏，则无法更新环境。
     *
     * @param baseUrl     苍穹资源baseUrl
     * @param files       PC端的资源文件
     * @param bos         bos端资源文件
     * @param biz         biz端资源文件
     * @param trd         trd端资源文件
     * @param webappPath  webapp路径
     * @param appstorePath appstore路径
     */
    private static boolean validIndexFile(String webappPath, String baseUrl,
                                       JSONObject files,
                                       String appstorePath,
                                       JSONObject bos,
                                       JSONObject biz,
                                       JSONObject trd,
                                       JSONObject appstore) {
        // 判断pc端资源是否在线
        webappPath = !webappPath.endsWith("/") ? webappPath + "/" : webappPath;
        String zipListPageUrl = baseUrl + webappPath;
        // One listing request per group, reused for every zip in that group.
        String zipListPageHtml = requestHtml(zipListPageUrl);
        for (Map.Entry<String, Object> entry : files.entrySet()) {
            String zipName = entry.getKey();
            String zipUrl = zipListPageUrl + zipName;
            if (!existZipFile(zipListPageHtml, zipUrl, zipName)) return false;
        }

        // 判断bos端资源是否在线
        appstorePath = !appstorePath.endsWith("/") ? appstorePath + "/" : appstorePath;
        // bos, biz and trd are fixed subdirectories under appstorePath, each checked the same way;
        // the first missing zip stops the whole check.
        zipListPageUrl = baseUrl + appstorePath + "bos/";
        zipListPageHtml = requestHtml(zipListPageUrl);
        for (Map.Entry<String, Object> entry : bos.entrySet()) {
            String zipName = entry.getKey();
            String zipUrl = zipListPageUrl + zipName;
            if (!existZipFile(zipListPageHtml, zipUrl, zipName)) return false;
        }

        // 判断biz端资源是否在线
        zipListPageUrl = baseUrl + appstorePath + "biz/";
        zipListPageHtml = requestHtml(zipListPageUrl);
        for (Map.Entry<String, Object> entry : biz.entrySet()) {
            String zipName = entry.getKey();
            String zipUrl = zipListPageUrl + zipName;
            if (!existZipFile(zipListPageHtml, zipUrl, zipName)) return false;
        }

        // 判断trd端资源是否在线
        zipListPageUrl = baseUrl + appstorePath + "trd/";
        zipListPageHtml = requestHtml(zipListPageUrl);
        for (Map.Entry<String, Object> entry : trd.entrySet()) {
            String zipName = entry.getKey();
            String zipUrl = zipListPageUrl + zipName;
            if (!existZipFile(zipListPageHtml, zipUrl, zipName)) return false;
        }

        // 判断cus端资源是否在线
        JSONObject cus = appstore.getJSONObject("cus");
        // Unlike the groups validated earlier, cus is optional: a missing or empty object is
        // skipped without a message.
        if (null != cus && !cus.isEmpty()) {
            zipListPageUrl = baseUrl + appstorePath + "cus/";
            zipListPageHtml = requestHtml(zipListPageUrl);
            for (Map.Entry<String, Object> entry : cus.entrySet()) {
                String zipName = entry.getKey();
                String zipUrl = zipListPageUrl + zipName;
                if (!existZipFile(zipListPageHtml, zipUrl, zipName)) return false;
            }
        }
        return true;
    }

    /**
     * 检查MC资源更新包是否完整
     */
    public static boolean isMcResZipUrlReady(String resUrl) {
        boolean isMcUrl = isMcUrl(resUrl);
        // Non-MC URLs pass unconditionally here.
        if (isMcUrl) {
            // json 模式，检查update.json中的配置参数
            if (isNetworkReachable(resUrl + "/update.json")) {
                if (!isZipFileForJsonReady(resUrl)) {
                    return false;
                }
            } else if (isNetworkReachable(resUrl + "/update.md5")){
                // md5 模式，检查是否有公共包。cosmic.zip & webapp.zip
                if (!isZipFileForMd5Ready(resUrl)) {
                    return false;
                }
            } else {
                String msg = LOSS_CONFIG_MSG_MC;
                Console.log(msg);
                Messages.showInfoMessage(msg, "更新环境失败");
                return false;
            }
        }
        return true;
    }

    /**
     * 判断苍穹环境资源路径是否与update文件一致，一致不用下载，减少资源占用。
     */
    public static boolean isNeedUpdate(String projectPath, String resUrl) {
        String cosmicHome = CosmicHomeUtil.getCosmicHome(projectPath);
        boolean isMcRes = isMcUrl(resUrl);
        // MC 使用 update.json，没有时再用 update.md5。
        String updateFileName = isMcRes ? "update.json" : "update.md5";
        String updateFilePath = cosmicHome + File.separator + updateFileName;
        boolean hasOldUpdateConfig = FileUtil.exist(updateFilePath);
        if (!hasOldUpdateConfig && isMcRes) {
            updateFileName = "update.md5";
            updateFilePath = cosmicHome + File.separator + updateFileName;
            hasOldUpdateConfig = FileUtil.exist(updateFilePath);
        }

        if (hasOldUpdateConfig) {
            String updateConfigUrl = resUrl + "/" + updateFileName;
            // Hutool's HttpUtil.get fetches the remote copy of whichever config file was found
            // locally.
            String newUpdateConfig = HttpUtil.get(updateConfigUrl);
            String oldUpdateConfig = FileUtil.readUtf8String(updateFilePath);
            // The comparison ignores case, and a blank remote body never counts as a match, so an
            // empty fetch still leads to an update.
            if (StrUtil.isNotBlank(newUpdateConfig) && newUpdateConfig.equalsIgnoreCase(oldUpdateConfig)) {
                Console.log("当前已是最新环境，无需更新。");
                Messages.showInfoMessage("当前已是最新环境，无需更新。", "更新环境");
                // false here means nothing to download; downloadCheck stops on it after telling
                // the user the environment is current.
                return false;
            }
        }
        // Reached when no local config exists or the contents differ, so a first download always
        // proceeds.
        return true;
    }

    /**
     * 判断lib目录下的jar包是否被其他进程占用。
     * @param projectPath 项目路径
     * @param showIdeaMsg 是否在IDEA显示警告消息
     * @return 如果被其他进程占用返回true，否则返回false
     */
    public static boolean isCosmicHomeLibLocked(String projectPath, boolean showIdeaMsg) {
        String cosmicHome = CosmicHomeUtil.getCosmicHome(projectPath);
        String localLibPath = cosmicHome + KddtConstants.COSMIC_LIB_PATH;
        List<String> lockFiles = new ArrayList<>();
        // isFileLock collects locked files into the list; only the first is reported, to keep the
        // message short.
        CosmicHomeUtil.isFileLock(new File(localLibPath), lockFiles);
        if (!lockFiles.isEmpty()) {
            String msg = FILE_LOCK_ERROR_MSG + lockFiles.get(0);
            Console.log(msg);
            // With showIdeaMsg false the check is silent apart from the console log, for callers
            // that do not want a dialog.
            if (showIdeaMsg) {
                Messages.showInfoMessage(msg, "更新环境失败");
            }
            return true;
        }
        return false;
    }

    /**
     * 准备下载前的检查，检查是否满足下载的条件。
     */
    public static boolean downloadCheck(String projectPath, String resUrl) {
        if (resUrl.endsWith("/")) {
            // Removes one trailing slash so appended paths like "/update.json" do not double it;
            // only a single slash is stripped.
            resUrl = resUrl.substring(0, resUrl.length() - 1);
        }
        // 检查苍穹资源服务是否可以联通
        if (!isCosmicResHostReachable(resUrl)) {
            // The cheap port check runs first so the HTTP probes below are not attempted against
            // an unreachable host.
            return false;
        }
        boolean isStudioUrl = isStudioUrl(resUrl);
        // 检查苍穹资源是否存在cosmicStudio创建的环境目录，有则不允许更新。
        if (isStudioUrl && isCosmicStudioResDir(projectPath)) {
            return false;
        }
        // 检查资源配置文件update.md5 / update.json 是否存在
        if (!isUpdateConfigReady(resUrl)) {
            return false;
        }
        // 检查lib目录下的jar包是否被其他进程占用。
        if (isCosmicHomeLibLocked(projectPath, true)) {
            return false;
        }
        // 判断当前环境是否与资源地址一致
        if (!isNeedUpdate(projectPath, resUrl)) {
            // Runs before the zip checks so an unchanged environment skips probing every archive.
            return false;
        }
        // 检查Studio资源链接是否有效
        if (isStudioUrl && !isCosmicStudioZipUrlReady(resUrl)) {
            return false;
        }
        boolean isMcUrl = isMcUrl(resUrl);
        // 检查MC资源链接是否有效
        if (isMcUrl && !isMcResZipUrlReady(resUrl)) {
            return false;
        }
        return true;
    }
}
