/*
 * JUnit tests that run CosmicGradleProjectInitializer.initEnvOnCreate into a fresh temporary
 * directory and read the generated files back. They check module folders, settings.gradle include
 * and projectDir lines, the debug module's dependencies and properties, cosmic.json,
 * gradle.properties and cosmic.properties. Every config comes from one helper, so only cloud, app,
 * template type, sub-project and layout flags vary, plus the two URLs in some cases.
 */
package com.dornemex.kddt.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dornemex.kddt.common.TemplateType;

import java.io.File;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class CosmicGradleProjectInitializerTest {

    /**
     * Template tokens that must all be replaced; any one left in a file path or file content fails
     * the test.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("devflg|projectflg|cloudflg|appflg|defualt_|generate_date");
    private static final String RES_URL = "http://127.0.0.1:18090/appstore/dev";
    private static final String MC_URL = "http://127.0.0.1:18090/";

    /**
     * JUnit supplies a new temporary directory per test, so generated projects never collide.
     */
    @TempDir
    Path tmp;

    /**
     * The project always lands in tmp/demo with developer flag abcd and project flag proj1. The
     * home path mixes non-ASCII characters with $1, which a regex replacement would treat as a
     * group reference; the template test reads the path back to check that it is unchanged.
     */
    private CosmicProjectConfig config(String resUrl, String mcUrl, String cloud, String app, TemplateType type,
                                       boolean sub, boolean newLayout) {
        return new CosmicProjectConfig("demo", tmp.resolve("demo").toString(), resUrl, mcUrl, tmp.resolve("用户张三$1/home").toString(),
                "abcd", "proj1", cloud, app, null, type, sub, newLayout);
    }

    private String read(String path) {
        return FileUtil.readUtf8String(tmp.resolve("demo").resolve(path).toFile());
    }

    /** include(...)列表每项以逗号结尾，且都在括号内 */
    private static void assertWellFormed(String settings, String dependencies) {
        assertTrue(Pattern.compile("include\\(\\s*('[^']+',\\s*)+\\)").matcher(settings).find(), settings);
        // The debug build file must end with a dependencies block that holds nothing but
        // implementation project lines and // comments.
        assertTrue(Pattern.compile("dependencies \\{\\s*((implementation project\\('[^']+'\\)|//.*)\\s*)+\\}\\s*$")
                .matcher(dependencies).find(), dependencies);
    }

    /**
     * Module paths by case: the new layout puts code under code/ and adds proj1 to module names.
     * The old multi layout has neither, so it expects cloud1/app1/abcd-cloud1-app1-common.
     */
    @ParameterizedTest
    @CsvSource({"app,true,code/cloud1/abcd-proj1-cloud1-app1", "cloud,true,code/cloud1/abcd-proj1-cloud1",
            "multi,true,code/cloud1/app1/abcd-proj1-cloud1-app1-webapi", "multi,false,cloud1/app1/abcd-cloud1-app1-common"})
    void createsProjectFromTemplate(TemplateType type, boolean newLayout, String module) {
        CosmicProjectConfig config = config(RES_URL, MC_URL, "cloud1", "app1", type, false, newLayout);
        CosmicGradleProjectInitializer.initEnvOnCreate(config);

        File dir = tmp.resolve("demo").toFile();
        assertTrue(new File(dir, module + "/build.gradle").isFile(), module);
        for (File f : FileUtil.loopFiles(dir)) {
            // The path is relative to the project, so the temporary directory's own name cannot
            // match. Path and content are checked as one string.
            String path = f.getAbsolutePath().substring(dir.getAbsolutePath().length());
            assertFalse(PLACEHOLDER.matcher(path + FileUtil.readUtf8String(f)).find(), path);
        }
        String moduleName = module.substring(module.lastIndexOf('/') + 1);
        assertTrue(read("settings.gradle").contains("project(':" + moduleName + "').projectDir = new File('" + module + "')"));
        // The debug module moves under code/ only in the new layout.
        String debug = (newLayout ? "code/" : "") + "abcd-cosmic-debug/";
        assertWellFormed(read("settings.gradle"), read(debug + "build.gradle"));
        assertTrue(read(debug + "cosmic-debug.properties").contains("mc.url=" + MC_URL));
        assertTrue(read(debug + "cosmic-debug.properties").contains("static.res.path=" + config.getCosmicStaticPath()));
        // An app template's app folder ends in abcd-app1; other templates end in a plain app1
        // segment.
        assertTrue(CosmicReplaceUtil.getAppDirPath(config).endsWith((type == TemplateType.app ? "abcd-" : "/") + "app1"));
        JSONObject json = JSONUtil.parseObj(read("cosmic.json"));
        assertEquals(RES_URL, json.getStr("COSMIC_RES_URL"));
        // Only the new layout writes the project flag into cosmic.json.
        assertEquals(newLayout ? "proj1" : null, json.getStr("COSMIC_PROJECT_FLAG"));
        assertTrue(read("gradle.properties").contains("systemProp.template_type=" + type.name()));
        // cosmic.properties holds nothing but the resource URL line.
        assertEquals("MCServerURL=" + RES_URL, read("cosmic.properties").trim());
        assertEquals(tmp.resolve("用户张三$1/home").toString(), CosmicHomeUtil.getCosmicHome(dir.getPath()));
    }

    @Test
    void addsSubProjectToSettingsAndDebugServer() {
        // A multi project is created first and its cosmic.json saved. Then app2 is added to the
        // same project as a sub-project.
        CosmicGradleProjectInitializer.initEnvOnCreate(config(RES_URL, MC_URL, "cloud1", "app1", TemplateType.multi, false, true));
        String json = read("cosmic.json");
        CosmicGradleProjectInitializer.initEnvOnCreate(config(RES_URL, MC_URL, "cloud1", "app2", TemplateType.multi, true, true));

        String settings = read("settings.gradle");
        String debug = read("code/abcd-cosmic-debug/build.gradle");
        assertWellFormed(settings, debug);
        for (String suffix : new String[]{"common", "business", "plugin", "report", "mservice", "webapi"}) {
            String name = "abcd-proj1-cloud1-app2-" + suffix;
            assertTrue(new File(tmp.toFile(), "demo/code/cloud1/app2/" + name + "/build.gradle").isFile(), name);
            // Each of the six new modules must appear in the include list, get its projectDir line
            // and become a debug-server dependency.
            assertTrue(settings.contains("':" + name + "',"), name);
            assertTrue(settings.contains("project(':" + name + "').projectDir = new File('code/cloud1/app2/" + name + "')"), name);
            assertTrue(debug.contains("implementation project(':" + name + "')"), name);
        }
        // No folder named by the cloud placeholder may be left behind.
        assertFalse(new File(tmp.toFile(), "demo/code/cloudflg").exists());
        assertTrue(settings.contains("':abcd-proj1-cloud1-app1-webapi',"));
        // Adding a sub-project keeps the first app's entries and leaves the cosmic.json text
        // unchanged.
        assertEquals(json, read("cosmic.json"));
    }

    @Test
    void importKeepsCosmicJsonButResourceUrl() {
        JSONObject old = JSONUtil.createObj().set("COSMIC_DEVELOPER_FLAG", "abcd").set("COSMIC_PROJECT_FLAG", "proj1")
                .set("COSMIC_RES_URL", "http://127.0.0.1:8090/appstore/old").set("COSMIC_ZK_URL", "127.0.0.1:2182");
        FileUtil.writeUtf8String(old.toString(), tmp.resolve("demo/cosmic.json").toFile());
        CosmicProjectConfig config = config(RES_URL, MC_URL, "cloud1", "app1", TemplateType.app, false, true);
        config.setImportExistedCosmicProject(true);

        CosmicGradleProjectInitializer.initEnvOnCreate(config);

        JSONObject json = JSONUtil.parseObj(read("cosmic.json"));
        // set changes old in place and returns it. The expectation is therefore the old content
        // with only the resource URL replaced.
        assertEquals(old.set("COSMIC_RES_URL", RES_URL), json);
    }

    @Test
    void existingTargetFolderStopsCreation() {
        File existing = tmp.resolve("demo/code/cloud1").toFile();
        // The cloud folder that the app template would create already exists. Creation must stop
        // with a message naming its absolute path.
        existing.mkdirs();
        RuntimeException e = assertThrows(RuntimeException.class, () -> CosmicGradleProjectInitializer.initEnvOnCreate(
                config(RES_URL, MC_URL, "cloud1", "app1", TemplateType.app, false, true)));
        assertEquals("初始化工程失败，目录已存在，无法替换模板文件夹。目录地址：" + existing.getAbsolutePath(), e.getMessage());
    }

    @Test
    void blankUrlsKeepDefaults() {
        // A blank URL and an empty URL both count as missing, so the defaults are written for the
        // resource, MC and ZK addresses.
        CosmicGradleProjectInitializer.initEnvOnCreate(config(" ", "", "cloud1", "app1", TemplateType.app, false, true));
        assertEquals("http://127.0.0.1:8090/appstore/dev_env", JSONUtil.parseObj(read("cosmic.json")).getStr("COSMIC_RES_URL"));
        String props = read("code/abcd-cosmic-debug/cosmic-debug.properties");
        assertTrue(props.contains("mc.url=http://127.0.0.1:8090/"), props);
        assertTrue(props.contains("zk.url=127.0.0.1:2181"), props);
    }
}
