/*
 * One JUnit case per rule of the rule set. check scans a violating sample and a compliant one
 * through PmdScan.messages; it expects the exact ordered messages for the first and none for the
 * second. Samples combine a five-level package with either plain method statements or an @Override
 * hook in an AbstractFormPlugin subclass. Each pair changes the construct the rule targets.
 */
package com.dornemex.kddt.pmd;

import static com.dornemex.kddt.pmd.PmdScan.messages;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * 每条规则经PMD加载规则集后：一个违规样例报出填好的中文消息，一个合规样例不报
 */
class KdRuleSetTest {

    /**
     * Five levels deep, so package naming is satisfied in every sample that uses this prefix.
     */
    private static final String PKG = "package com.abcd.demo.app.plugin;\n";

    /**
     * The rule name labels both assertions, so a failure shows which rule broke.
     */
    private static void check(String rule, String bad, String good, String... expected) {
        assertEquals(List.of(expected), messages(rule, bad), rule);
        assertEquals(List.of(), messages(rule, good), rule);
    }

    /** 把语句放进类的方法体 */
    private static String body(String statements) {
        // The list and n parameters give the loop samples something to iterate over.
        return PKG + "public class Demo {\n void run(List<Object> list, int n) {\n" + statements + "\n }\n}\n";
    }

    /** 把语句放进带@Override的插件方法 */
    private static String plugin(String method, String statements) {
        // Hook samples carry @Override, which the hook rules require before they report anything.
        return PKG + "public class DemoFormPlugin extends AbstractFormPlugin {\n @Override\n public void " + method
                + "(EventObject e) {\n" + statements + "\n }\n}\n";
    }

    @Test
    void avoidImportClassRule() {
        check("AvoidImportClassRule", PKG + "import javassist.ClassPool;\nclass A { }",
                PKG + "import java.util.List;\nclass A { }", "KDCODE 禁止导入javassist包中的类");
    }

    @Test
    void avoidSetValueBeforeOrAfterBindDataRule() {
        // The same setValue call is reported in afterBindData and not in propertyChanged.
        check("AvoidSetValueBeforeOrAfterBindDataRule", plugin("afterBindData", "this.getModel().setValue(\"a\", 1);"),
                plugin("propertyChanged", "this.getModel().setValue(\"a\", 1);"),
                "KDCODE 表单插件的afterBindData方法中禁止调用setValue");
    }

    @Test
    void avoidUseAsteriskToImportRule() {
        // java.util.* has two levels and is reported; kd.bos.form.plugin.impl.* has five and is
        // allowed.
        check("AvoidUseAsteriskToImportRule", PKG + "import java.util.*;\nclass A { }",
                PKG + "import kd.bos.form.plugin.impl.*;\nclass A { }", "KDCODE 禁止使用*导入包名少于5级的类");
    }

    @Test
    void avoidUseDBMethodInLoopRule() {
        // The DB, dispatch, ORM.create and QueryServiceHelper loop tests use for, while, do-while
        // and for-each in turn.
        check("AvoidUseDBMethodInLoopRule", body("for (int i = 0; i < n; i++) { DB.execute(route, sql); }"),
                body("DB.execute(route, sql);"), "KDCODE 禁止在循环中调用DB数据库操作方法");
    }

    @Test
    void avoidUseDispatchServiceHelperInvokeInLoopRule() {
        check("AvoidUseDispatchServiceHelperInvokeInLoopRule",
                body("while (n > 0) { Object r = DispatchServiceHelper.invokeBizService(\"a\", \"b\"); n--; }"),
                body("Object r = DispatchServiceHelper.invokeBizService(\"a\", \"b\");"),
                "KDCODE 禁止在循环中调用DispatchServiceHelper.invoke或invokeNoReqContext");
    }

    @Test
    void avoidUseForbiddenStaticMethodRule() {
        // Class.forName is reported; a plain call on Class.class is not.
        check("AvoidUseForbiddenStaticMethodRule", body("Class.forName(\"a.B\");"), body("Class.class.getName();"),
                "KDCODE 禁止调用静态方法Class.forName");
    }

    @Test
    void avoidUseInitializeMethodRule() {
        // getModel reached through getView is reported inside initialize but not inside
        // registerListener.
        check("AvoidUseInitializeMethodRule", plugin("initialize", "this.getView().getModel();"),
                plugin("registerListener", "this.getView().getModel();"), "KDCODE 插件的initialize方法中禁止调用getModel");
    }

    @Test
    void avoidUseInitializeMethodRule2() {
        // Same hook for both samples: updateCache on the control is reported, getKey is not.
        check("AvoidUseInitializeMethodRule2", plugin("initialize", "this.getControl(\"k\").updateCache();"),
                plugin("initialize", "this.getControl(\"k\").getKey();"), "KDCODE 插件的initialize方法中禁止调用updateCache");
    }

    @Test
    void avoidUseOrmCreateMethodInLoopRule() {
        check("AvoidUseOrmCreateMethodInLoopRule", body("do { ORM orm = ORM.create(); n--; } while (n > 0);"),
                body("ORM orm = ORM.create();"), "KDCODE 禁止在循环中调用ORM.create创建ORM对象");
    }

    @Test
    void avoidUseOrmMethodInLoopRule() {
        check("AvoidUseOrmMethodInLoopRule", body("for (Object o : list) { QueryServiceHelper.queryOne(o); }"),
                body("for (Object o : list) { o.toString(); }"), "KDCODE 禁止在循环中调用QueryServiceHelper的方法");
    }

    @Test
    void avoidUseStaticVariableRule() {
        // A static non-final Map is reported. Adding final, with an upper-case name, passes.
        check("AvoidUseStaticVariableRule", PKG + "class A { private static Map<String, Object> cache = new HashMap<>(); }",
                PKG + "class A { private static final Map<String, Object> CACHE = new HashMap<>(); }",
                "KDCODE 禁止使用Map类型的静态变量");
    }

    @Test
    void avoidUseUpdateViewMethodInLoopRule() {
        // The call sits under an if inside the loop and is still reported.
        check("AvoidUseUpdateViewMethodInLoopRule", body("for (Object o : list) { if (o != null) this.getView().updateView(); }"),
                body("this.getView().updateView();"), "KDCODE 禁止在循环中调用updateView刷新界面");
    }

    @Test
    void conventionOfPackageNamingRule() {
        // com.abc is long enough but has only three levels, so it fails the four-level minimum of
        // the default layout.
        check("ConventionOfPackageNamingRule", "package com.abc;\nclass A { }", PKG + "class A { }",
                "KDCODE 包名com.abc不符合规范：只能包含小写字母、数字和点，长度6到120，不能以java、javax、sun开头，且至少4级");
    }

    @Test
    void conventionOfPluginNamingRule() {
        // The class name must end with FormPlugin, which DemoPlugin does not.
        check("ConventionOfPluginNamingRule", PKG + "class DemoPlugin extends AbstractFormPlugin { }",
                PKG + "class DemoFormPlugin extends AbstractFormPlugin { }", "KDCODE 插件类名须以[FormPlugin]结尾");
    }

    @Test
    void mustNotExistHardCodeSensitiveInfoRule() {
        // The same literal is reported only when assigned to a variable named password, and the
        // message quotes it with its quotes.
        check("MustNotExistHardCodeSensitiveInfoRule", body("String password = \"123456\";"),
                body("String name = \"123456\";"), "KDCODE 禁止硬编码敏感信息：\"123456\"");
    }

    @Test
    void mustNotImportCrossAppClassesRule() {
        // Both packages share abcd.fi. Importing from ap while in gl crosses apps; importing from
        // gl does not.
        check("MustNotImportCrossAppClassesRule", "package abcd.fi.gl.report;\nimport abcd.fi.ap.service.Foo;\nclass A { }",
                "package abcd.fi.gl.report;\nimport abcd.fi.gl.service.Foo;\nclass A { }",
                "KDCODE 禁止跨应用引用类：abcd.fi.ap.service.Foo");
    }

    @Test
    void mustNotImportNonKdSdkJarRule() {
        // A kd.fi.gl class is reported while a kd.hr.hbp one is not.
        check("MustNotImportNonKdSdkJarRule", PKG + "import kd.fi.gl.service.Foo;\nclass A { }",
                PKG + "import kd.hr.hbp.service.Foo;\nclass A { }", "KDCODE 禁止引用非SDK的业务应用类：kd.fi.gl.service.Foo");
    }

    @Test
    void mustNotUseAllFieldSqlRule() {
        check("MustNotUseAllFieldSqlRule", body("String sql = \"select * from t_a\";"),
                body("String sql = \"select fid from t_a\";"), "KDCODE SQL中禁止使用select * from查询全部字段");
    }

    @Test
    void mustNotUseDangerousSqlRule() {
        // truncate table is reported; delete from is not.
        check("MustNotUseDangerousSqlRule", body("DB.execute(route, \"truncate table t_a\");"),
                body("DB.execute(route, \"delete from t_a\");"), "KDCODE 禁止使用危险的SQL语句：truncate table");
    }

    @Test
    void mustNotUseForbiddenClassRule() {
        // DBConfig in the datasource subpackage is internal; DB itself is allowed.
        check("MustNotUseForbiddenClassRule", PKG + "import kd.bos.db.datasource.DBConfig;\nclass A { }",
                PKG + "import kd.bos.db.DB;\nclass A { }", "KDCODE 禁止使用平台内部类kd.bos.db.datasource.DBConfig");
    }

    @Test
    void mustNotUseForbiddenMethodRule() {
        // The setter is reported and the getter is not. The message names the call by its variable
        // rc.
        check("MustNotUseForbiddenMethodRule", body("RequestContext rc = RequestContext.get();\nrc.setTenantId(\"1\");"),
                body("RequestContext rc = RequestContext.get();\nrc.getTenantId();"), "KDCODE 禁止调用方法rc.setTenantId");
    }

    @Test
    void mustNotUseForbiddenStaticMethodRule() {
        // getenv is reported; currentTimeMillis is not.
        check("MustNotUseForbiddenStaticMethodRule", body("String v = System.getenv(\"A\");"),
                body("long t = System.currentTimeMillis();"), "KDCODE 禁止调用静态方法System.getenv");
    }

    @Test
    void mustNotUseUpdateViewInAfterBindDataRule() {
        // Only the no-argument updateView is reported; passing a key passes.
        check("MustNotUseUpdateViewInAfterBindDataRule", plugin("afterBindData", "this.getView().updateView();"),
                plugin("afterBindData", "this.getView().updateView(\"k\");"), "KDCODE afterBindData方法中禁止调用无参数的updateView");
    }

    @Test
    void mustUseKdLogRule() {
        check("MustUseKdLogRule", PKG + "import org.slf4j.Logger;\nclass A { }",
                PKG + "import kd.bos.logging.Log;\nclass A { }", "KDCODE 禁止使用第三方日志org.slf4j，请使用平台日志");
    }

    @Test
    void mustUseKdSdkAnnotationClassRule() {
        // The two kd.bos.sample test classes differ only by the SdkPlugin annotation, and the
        // plain one is reported.
        check("MustUseKdSdkAnnotationClassRule", PKG + "import kd.bos.sample.PlainSdk;\nclass A { }",
                PKG + "import kd.bos.sample.AnnotatedSdk;\nclass A { }", "KDCODE 禁止引用未标注SdkPlugin的平台类");
    }

    @Test
    void mustUseKdThreadPoolsRule() {
        // Importing Executors is reported; importing the ExecutorService interface is not.
        check("MustUseKdThreadPoolsRule", PKG + "import java.util.concurrent.Executors;\nclass A { }",
                PKG + "import java.util.concurrent.ExecutorService;\nclass A { }",
                "KDCODE 禁止直接使用java.util.concurrent.Executors创建线程池，请使用平台线程池");
    }
}
