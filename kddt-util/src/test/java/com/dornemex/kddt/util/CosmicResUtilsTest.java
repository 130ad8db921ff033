package com.dornemex.kddt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 以本机127.0.0.1上的静态文件服务（带目录列表页）代替苍穹资源服务器，服务stubs中的样例目录
 */
class CosmicResUtilsTest {

    @TempDir
    Path tmp;

    private File root;
    private File home;
    private String project;
    private HttpServer server;
    private String base;

    @BeforeEach
    void startServer() throws Exception {
        root = tmp.resolve("server").toFile();
        // The stub tree is copied into a fresh temp folder for each test, so tests that delete or
        // rewrite files there leave the others untouched.
        FileUtil.copyContent(new File("../stubs/resource-server"), root, true);
        home = tmp.resolve("home").toFile();
        project = tmp.resolve("project").toString();
        // The project's gradle.properties names home as cosmic_home. The tests that place files
        // under home rely on this.
        FileUtil.writeUtf8String("systemProp.cosmic_home=" + home.getPath() + "\n", new File(project, "gradle.properties"));

        // Port 0 lets the system pick a free port. base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File f = new File(root, exchange.getRequestURI().getPath());
            int code = 200;
            byte[] body;
            if (f.isDirectory()) {
                // A directory answers with an html page listing its file names. The listing check
                // searches this page for zip names.
                body = ("<html><body>" + String.join("<br>", f.list()) + "</body></html>").getBytes(StandardCharsets.UTF_8);
            } else if (f.isFile()) {
                body = Files.readAllBytes(f.toPath());
            } else {
                code = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
            // A length of -1 tells HttpServer there is no body. A length of 0 would mean a chunked
            // response of unknown length.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /** 执行检查，返回结果与替身对话框打印的文字 */
    private String check(String resUrl) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Dialog text goes to standard out in tests. It is captured and returned after the result,
        // for example "false 缺少...".
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            return CosmicResUtils.downloadCheck(project, resUrl) + " " + buf.toString(StandardCharsets.UTF_8);
        } finally {
            System.setOut(out);
        }
    }

    private static void assertRefused(String result, String reason) {
        assertTrue(result.startsWith("false ") && result.contains(reason), result);
    }

    @Test
    void mcResourcesAllListed() {
        assertTrue(check(base + "/appstore/dev_env/").startsWith("true "));
    }

    @Test
    void studioResourcesReady() {
        assertTrue(check(base + "/studio/dev_env").startsWith("true "));
        FileUtil.del(new File(root, "studio/dev_env/static-file-service.zip"));
        assertRefused(check(base + "/studio/dev_env"), "缺少static-file-service.zip包");
    }

    @Test
    void hostNotListening() throws Exception {
        int port;
        // The socket is closed before the port is used, so nothing listens on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertRefused(check("http://127.0.0.1:" + port + "/appstore/dev_env"), "端口[" + port + "]");
    }

    @Test
    void studioMadeCosmicHome() {
        FileUtil.touch(new File(home, "apppackage-cosmic.zip"));
        FileUtil.touch(new File(home, "static-file-service.zip"));
        assertRefused(check(base + "/studio/dev_env"), "CosmicStudio创建的环境目录");
    }

    @Test
    void noUpdateFile() {
        FileUtil.del(new File(root, "appstore/dev_env/update.json"));
        assertRefused(check(base + "/appstore/dev_env"), "update.json或update.md5");
    }

    @Test
    void zipMissingFromListing() {
        FileUtil.del(new File(root, "appstore/dev_env/appstore/biz/biz-lib.zip"));
        assertRefused(check(base + "/appstore/dev_env"), "缺少biz-lib.zip包");
    }

    @Test
    void requiredUpdateJsonKeyMissing() {
        File updateJson = new File(root, "appstore/dev_env/update.json");
        JSONObject json = JSONUtil.parseObj(FileUtil.readUtf8String(updateJson));
        json.getJSONObject("appstore").remove("biz");
        FileUtil.writeUtf8String(json.toString(), updateJson);
        assertRefused(check(base + "/appstore/dev_env"), "缺失[biz]参数");
    }

    @Test
    void jarLockedInCosmicHome() throws Exception {
        File jar = FileUtil.touch(new File(home, "mservice-cosmic/lib/bos/a.jar"));
        // python3 takes an exclusive lockf lock and prints "locked" once it holds it. It keeps the
        // lock until stdin closes or the process is destroyed.
        Process locker = new ProcessBuilder("python3", "-c", "import fcntl,sys\nf=open(sys.argv[1],'r+')\n"
                + "fcntl.lockf(f,fcntl.LOCK_EX)\nprint('locked',flush=True)\nsys.stdin.read()", jar.getPath()).start();
        try {
            assertEquals("locked", new BufferedReader(new InputStreamReader(locker.getInputStream())).readLine());
            assertRefused(check(base + "/appstore/dev_env"), "被占用的文件为：" + jar.getAbsolutePath());
        } finally {
            locker.destroy();
        }
    }

    @Test
    void localUpdateFileIsCurrent() {
        // A local copy equal to the served update.json makes isNeedUpdate report the environment
        // as current.
        FileUtil.copy(new File(root, "appstore/dev_env/update.json"), new File(home, "update.json"), true);
        assertRefused(check(base + "/appstore/dev_env"), "当前已是最新环境");
    }
}
