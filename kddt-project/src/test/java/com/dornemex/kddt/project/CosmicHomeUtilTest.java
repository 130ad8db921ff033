/*
 * JUnit tests for CosmicHomeUtil against files built under a temporary directory. They cover
 * reading and updating project settings with and without cosmic.json, moving an old resource
 * layout into mservice-cosmic/lib and static-file-service, and deleting old folders. They also
 * cover unpacking downloaded zips and finding files locked by another process. Helpers write UTF-8
 * files and list a folder as sorted relative paths.
 */
package com.dornemex.kddt.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.json.JSONUtil;

import com.dornemex.kddt.common.TemplateType;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CosmicHomeUtilTest {

    @TempDir
    Path tmp;

    private File file(String path, String content) {
        File f = tmp.resolve(path).toFile();
        FileUtil.writeUtf8String(content, f);
        return f;
    }

    private String path(String path) {
        return tmp.resolve(path).toString();
    }

    /**
     * Only regular files are listed, so emptied folders left behind do not show.
     */
    private List<String> tree(String dir) {
        File root = new File(path(dir));
        return FileUtil.loopFiles(root).stream().map(f -> f.getPath().substring(root.getPath().length() + 1))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void readsAndUpdatesProjectSettings() {
        // cosmic.json and gradle.properties disagree on the developer flag; the cosmic.json value
        // wins while that file exists.
        file("p/cosmic.json", JSONUtil.createObj().set("COSMIC_DEVELOPER_FLAG", "abcd").set("COSMIC_RES_URL", "http://127.0.0.1:8090/a").toString());
        file("p/gradle.properties", "systemProp.cosmic_home=" + path("home") + "\nsystemProp.developer_flag=gdev\n"
                + "systemProp.project_flag=proj1\nsystemProp.kddt_version=2.2.0-Beta\nsystemProp.template_type=app\n"
                + "systemProp.new_cosmic_project=TRUE\n");
        file("p/cosmic.properties", "MCServerURL=http://127.0.0.1:8090/old\n");
        String p = path("p");

        assertEquals(path("home"), CosmicHomeUtil.getCosmicHome(p));
        assertEquals("abcd", CosmicHomeUtil.getDevFlag(p));
        assertEquals("proj1", CosmicHomeUtil.getProjectFlag(p));
        // The resource URL also comes from cosmic.json, not from the older value in
        // cosmic.properties.
        assertEquals("http://127.0.0.1:8090/a", CosmicHomeUtil.getCosmicResUrl(p));
        assertEquals("2.2.0-Beta", CosmicHomeUtil.getKddtVersion(p));
        assertEquals(TemplateType.app, CosmicHomeUtil.getTemplateType(p));
        assertTrue(CosmicHomeUtil.isNewCosmicProject(p));
        assertTrue(CosmicHomeUtil.isGradleCosmicProject(p));
        // The home counts as initialised only once both mservice-cosmic/lib and
        // static-file-service exist under it.
        assertFalse(CosmicHomeUtil.isCosmicHomeInited(p));
        new File(path("home/mservice-cosmic/lib")).mkdirs();
        new File(path("home/static-file-service")).mkdirs();
        assertTrue(CosmicHomeUtil.isCosmicHomeInited(p));

        CosmicHomeUtil.updateCosmicResUrl(p, "http://127.0.0.1:8090/new");
        assertEquals("http://127.0.0.1:8090/new", CosmicHomeUtil.getCosmicResUrl(p));
        // Updating the URL leaves the other cosmic.json fields in place.
        assertEquals("abcd", CosmicHomeUtil.getDevFlag(p));
    }

    @Test
    void fallsBackWithoutCosmicJson() {
        // An empty cosmic_home falls back to the COSMIC_HOME environment variable, which may
        // itself be null.
        file("p/gradle.properties", "systemProp.cosmic_home=\nsystemProp.developer_flag=gdev\n");
        file("p/cosmic.properties", "MCServerURL=http://127.0.0.1:8090/old\n");
        String p = path("p");

        assertEquals(System.getenv("COSMIC_HOME"), CosmicHomeUtil.getCosmicHome(p));
        // Without cosmic.json, the developer flag comes from gradle.properties and the project
        // flag is null. The URL comes from cosmic.properties, and the template type defaults to
        // multi.
        assertEquals("gdev", CosmicHomeUtil.getDevFlag(p));
        assertNull(CosmicHomeUtil.getProjectFlag(p));
        assertEquals("http://127.0.0.1:8090/old", CosmicHomeUtil.getCosmicResUrl(p));
        assertEquals(TemplateType.multi, CosmicHomeUtil.getTemplateType(p));
        assertFalse(CosmicHomeUtil.isNewCosmicProject(p));
        CosmicHomeUtil.updateCosmicResUrl(p, "http://127.0.0.1:8090/new");
        // Updating the URL does not create cosmic.json when there was none.
        assertFalse(new File(p, "cosmic.json").exists());

        FileUtil.del(new File(p, "gradle.properties"));
        // Both files are needed: without gradle.properties, or without cosmic.properties, the URL
        // is null.
        assertNull(CosmicHomeUtil.getCosmicResUrl(p));
        file("gradle-only/gradle.properties", "systemProp.developer_flag=gdev\n");
        assertNull(CosmicHomeUtil.getCosmicResUrl(path("gradle-only")));
        assertFalse(CosmicHomeUtil.isGradleCosmicProject(p));
        assertNull(CosmicHomeUtil.getKddtVersion(p));
    }

    @Test
    void movesOldCosmicHomeLayout() {
        // In the old layout, jars sit under cosmic/apppackage-cosmic and pages under
        // webapp/static-file-service. After the move, only the new folders hold files.
        file("home/cosmic/apppackage-cosmic/bos/a.jar", "a");
        file("home/webapp/static-file-service/index.html", "i");
        CosmicHomeUtil.checkAndUpdateCosmicHome(path("home"), false);
        assertEquals(List.of("mservice-cosmic/lib/bos/a.jar", "static-file-service/index.html"), tree("home"));

        // 没有apppackage-cosmic与static-file-service层级时，cosmic和webapp本身即为资源目录
        FileUtil.del(path("home"));
        file("home/cosmic/bos/a.jar", "a");
        file("home/webapp/index.html", "i");
        CosmicHomeUtil.checkAndUpdateCosmicHome(path("home"), false);
        assertEquals(List.of("mservice-cosmic/lib/bos/a.jar", "static-file-service/index.html"), tree("home"));
    }

    @Test
    void overrideReplacesExistingNewLayout() {
        file("home/mservice-cosmic/lib/bos/old.jar", "o");
        file("home/static-file-service/old.html", "o");
        file("home/cosmic/apppackage-cosmic/bos/new.jar", "n");
        file("home/webapp/static-file-service/new.html", "n");
        // With override set, whatever already sat in the new folders is replaced by the old-layout
        // content.
        CosmicHomeUtil.checkAndUpdateCosmicHome(path("home"), true);
        assertEquals(List.of("mservice-cosmic/lib/bos/new.jar", "static-file-service/new.html"), tree("home"));
    }

    @Test
    void deletesOldResourceDirs() {
        file("home/cosmic/a.jar", "a");
        file("home/webapp/index.html", "i");
        file("home/mservice-cosmic/lib/b.jar", "b");
        // cosmic and webapp are removed with their files; mservice-cosmic is kept.
        CosmicHomeUtil.checkAndDeleteOldResDir(path("home"));
        assertEquals(List.of("mservice-cosmic/lib/b.jar"), tree("home"));
    }

    @Test
    void unzipsDownloadedResourcePackages() {
        // The outer zip holds bos.zip, trd.zip and version.txt. The inner zips nest jars at
        // varying depth beside non-jar files.
        file("pkg/bos/lib/kd-bos-a.jar", "a");
        file("pkg/bos/lib/deep/kd-bos-b.jar", "b");
        file("pkg/bos/readme.txt", "r");
        file("pkg/trd/x/y/commons.jar", "c");
        file("pkg/trd/x/notes.md", "n");
        File download = tmp.resolve("download").toFile();
        // false leaves the source folder itself out, so entries start at its contents.
        ZipUtil.zip(path("pkg/bos"), path("download/bos.zip"), false);
        ZipUtil.zip(path("pkg/trd"), path("download/trd.zip"), false);
        file("download/version.txt", "1");
        File cosmicZip = ZipUtil.zip(download.getPath(), path("dl/lib.zip"), false);
        file("web/static-file-service/index.html", "i");
        File webappZip = ZipUtil.zip(path("web"), path("dl/static.zip"), false);

        CosmicHomeUtil.unzipCosmicResoursePackage(path("home"), cosmicZip, webappZip);

        // Each inner zip becomes a folder named after it that holds only its jars, flattened. So
        // deep/kd-bos-b.jar ends up as bos/kd-bos-b.jar and x/y/commons.jar as trd/commons.jar.
        assertEquals(List.of("bos/kd-bos-a.jar", "bos/kd-bos-b.jar", "trd/commons.jar"), tree("home/cosmic"));
        // Only bos and trd sit directly under cosmic, so version.txt is not copied there.
        assertEquals(List.of("bos", "trd"), List.of(new File(path("home/cosmic")).list()).stream().sorted().collect(Collectors.toList()));
        // The static zip is unpacked as it is, keeping its static-file-service folder.
        assertEquals(List.of("static-file-service/index.html"), tree("home/webapp"));
    }

    @Test
    void findsFilesLockedByAnotherProcess() throws Exception {
        File locked = file("lib/bos/locked.jar", "l");
        file("lib/bos/free.jar", "f");
        File skipped = file("lib/skip/other.jar", "s");
        // A python3 child takes exclusive fcntl locks on locked.jar and on the file under skip. It
        // prints locked and then blocks on stdin, holding the locks.
        Process locker = new ProcessBuilder("python3", "-c", "import fcntl,sys\nfs=[open(p,'r+') for p in sys.argv[1:]]\n"
                + "[fcntl.lockf(f,fcntl.LOCK_EX) for f in fs]\nprint('locked',flush=True)\nsys.stdin.read()",
                locked.getPath(), skipped.getPath()).start();
        try {
            // Waiting for that line ensures the locks are held before the check runs.
            assertEquals("locked", new BufferedReader(new InputStreamReader(locker.getInputStream())).readLine());
            List<String> lockFiles = new ArrayList<>();
            // With skip as the exclusion list, only the locked jar under bos is reported, by
            // absolute path.
            CosmicHomeUtil.isFileLock(new File(path("lib")), lockFiles, List.of("skip"));
            assertEquals(List.of(locked.getAbsolutePath()), lockFiles);
        } finally {
            // Killing the child releases its locks; waitFor makes sure it has exited before the
            // next check.
            locker.destroy();
            locker.waitFor();
        }
        for (int i = 0; i < 100; i++) {
            file("lib/trd/free" + i + ".jar", "f");
        }
        // The entries of /proc/self/fd are counted before and after the scan of more than 100
        // files, to show the check leaves no extra descriptors open.
        int openFiles = new File("/proc/self/fd").list().length;
        List<String> lockFiles = new ArrayList<>();
        CosmicHomeUtil.isFileLock(new File(path("lib")), lockFiles);
        assertEquals(List.of(), lockFiles);
        assertEquals(openFiles, new File("/proc/self/fd").list().length);
    }
}
