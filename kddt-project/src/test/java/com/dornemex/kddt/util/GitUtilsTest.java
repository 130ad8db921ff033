package com.dornemex.kddt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.RuntimeUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 克隆测试自建的本地仓库；全局git配置由构建指向target下的文件
 */
class GitUtilsTest {

    @TempDir
    Path tmp;

    private String createRepository() {
        String repo = tmp.resolve("origin").toString();
        RuntimeUtil.execForStr("git", "init", "-q", repo);
        FileUtil.writeUtf8String("hello", new File(repo, "README.md"));
        RuntimeUtil.execForStr("git", "-C", repo, "add", "README.md");
        RuntimeUtil.execForStr("git", "-C", repo, "-c", "user.name=kddt", "-c", "user.email=kddt@example.com",
                "commit", "-q", "-m", "init");
        return repo;
    }

    @Test
    void clonesRepository() {
        String target = tmp.resolve("clone").toString();
        assertEquals(GitUtils.CLONE_SUCCESS, GitUtils.cloneGitUrlToLocalDir(createRepository(), target));
        assertEquals("hello", FileUtil.readUtf8String(new File(target, "README.md")));
        String globalConfig = System.getenv("GIT_CONFIG_GLOBAL");
        assertTrue(globalConfig.contains("target"), globalConfig);
        assertTrue(FileUtil.readUtf8String(globalConfig).contains("helper = wincred"));
    }

    /** 用户名和密码经凭据助手交给本机要求Basic认证的HTTP仓库，不进命令行，也不留在远程地址中 */
    @Test
    void clonesWithCredentialsOverHttp() throws Exception {
        String bare = tmp.resolve("www/repo.git").toString();
        RuntimeUtil.execForStr("git", "clone", "-q", "--bare", createRepository(), bare);
        RuntimeUtil.execForStr("git", "-C", bare, "update-server-info");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File f = tmp.resolve("www").resolve(exchange.getRequestURI().getPath().substring(1)).toFile();
            if (!("Basic " + Base64.encode("dev@corp:p:w@d")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"git\"");
                exchange.sendResponseHeaders(401, -1);
            } else if (f.isFile()) {
                exchange.sendResponseHeaders(200, f.length());
                exchange.getResponseBody().write(FileUtil.readBytes(f));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/repo.git";
            String target = tmp.resolve("clone").toString();
            assertEquals(GitUtils.CLONE_SUCCESS, GitUtils.cloneGitUrlToLocalDir(url, target, "dev@corp", "p:w@d"));
            assertEquals("hello", FileUtil.readUtf8String(new File(target, "README.md")));
            assertEquals(url, RuntimeUtil.execForStr("git", "-C", target, "config", "remote.origin.url").trim());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void refusesNonEmptyTarget() {
        File target = tmp.resolve("busy").toFile();
        FileUtil.writeUtf8String("x", new File(target, "file.txt"));
        assertEquals("克隆Git仓库失败，目录[" + target + "]已经存在且不为空。",
                GitUtils.cloneGitUrlToLocalDir(createRepository(), target.getPath()));
    }

    @Test
    void reportsMissingRepository() {
        String missing = tmp.resolve("missing").toString();
        String result = GitUtils.cloneGitUrlToLocalDir(missing, tmp.resolve("clone").toString());
        assertTrue(result.startsWith("repository '" + missing + "' does not exist"), result);
    }

    @Test
    void generatesCloneCommand() {
        assertEquals("git clone https://code.example/a/b.git /tmp/b",
                GitUtils.generateGitUrl("https://code.example/a/b.git", "/tmp/b", null, "pw"));
        assertEquals("git clone http://dev%40corp:p%3Aw+d@code.example/a/b.git /tmp/b",
                GitUtils.generateGitUrl("http://code.example/a/b.git", "/tmp/b", "dev@corp", "p:w d"));
    }
}
