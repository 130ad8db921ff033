/*
 * Each case scans small in-memory sources through PmdScan and compares counts or the filled
 * messages. Most cases use the full rule set filtered by rule name; MatchRule is scanned alone.
 * The only shared state is the new-project system property: one test sets it and the after-each
 * hook clears it, so later tests see the default layout.
 */
package com.dornemex.kddt.pmd;

import static com.dornemex.kddt.pmd.PmdScan.messages;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dornemex.kddt.enums.MatchType;

import java.util.List;

import net.sourceforge.pmd.lang.LanguageRegistry;
import net.sourceforge.pmd.properties.PropertyDescriptor;
import net.sourceforge.pmd.properties.PropertyFactory;
import net.sourceforge.pmd.lang.ast.impl.javacc.AbstractJjtreeNode;
import net.sourceforge.pmd.lang.java.ast.ASTCompilationUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * 规则所依赖的分支：匹配方式、变量与参数的方法调用、kd.与cosmic.debug豁免、新式工程开关、敏感信息白名单与地址、@Override条件
 */
class KdRuleBranchTest {

    /**
     * Runs after every test, so a property set by one case cannot change package-level or
     * cross-app results in the next.
     */
    @AfterEach
    void clearProjectFlag() {
        System.clearProperty("systemProp.new_cosmic_project");
    }

    /** 以给定方式把方法调用名与关键字比较的规则；PMD会复制规则，方式与关键字放在规则属性里 */
    public static class MatchRule extends AbstractKdRule {
        /**
         * Stored as a string and turned back into a MatchType with valueOf at visit time, where an
         * unknown name would throw.
         */
        private static final PropertyDescriptor<String> TYPE = PropertyFactory.stringProperty("type").defaultValue("EQUALS").desc("type").build();
        private static final PropertyDescriptor<String> KEY = PropertyFactory.stringProperty("key").defaultValue("").desc("key").build();

        /**
         * The descriptors are defined here because the test calls setProperty on the instance
         * afterwards.
         */
        public MatchRule() {
            definePropertyDescriptor(TYPE);
            definePropertyDescriptor(KEY);
            setName("MatchRule");
            setLanguage(LanguageRegistry.getLanguage("Java"));
            setMessage("match");
        }

        @Override
        public Object visit(ASTCompilationUnit node, Object data) {
            String key = getProperty(KEY);
            return isMatchRule(METHOD_CALL_XPATH, (AbstractJjtreeNode) node, data, MatchType.valueOf(getProperty(TYPE)), key, "命中%s", key);
        }
    }

    /**
     * Expected counts, traced against the calls Foo.barBaz() and foo.BARBAZ(). EQUALS Foo.barBaz
     * hits only the first call, and EQUALS_IGNORE_CASE foo.barbaz hits both. STARTS_WITH Foo. and
     * ENDS_WILTH Baz miss the second call because of its case. CONTAINS bar finds barBaz but not
     * BARBAZ, and qux finds nothing.
     */
    @ParameterizedTest
    @CsvSource({"EQUALS,Foo.barBaz,1", "EQUALS_IGNORE_CASE,foo.barbaz,2", "STARTS_WITH,Foo.,1",
            "ENDS_WILTH,Baz,1", "CONTAINS,bar,1", "CONTAINS,qux,0"})
    void matchTypes(MatchType type, String key, int count) {
        String source = "package com.abcd.demo.app;\nclass A { void f() { Foo.barBaz(); foo.BARBAZ(); } }";
        MatchRule rule = new MatchRule();
        rule.setProperty(MatchRule.TYPE, type.name());
        rule.setProperty(MatchRule.KEY, key);
        assertEquals(count, PmdScan.scan(rule, source).size(), type + " " + key);
    }

    @Test
    void forbiddenMethodOnMethodParameter() {
        // The receiver is a method parameter, not a local variable. Only set is reported, and the
        // message names the call through the parameter's name.
        assertEquals(List.of("KDCODE 禁止调用方法info.set"), messages("MustNotUseForbiddenMethodRule",
                "package com.abcd.demo.app;\nclass A { void f(SessionInfo info) { info.set(\"k\", \"v\"); info.get(\"k\"); } }"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"AvoidUseForbiddenStaticMethodRule", "MustNotUseForbiddenStaticMethodRule",
            "MustNotUseForbiddenClassRule", "MustNotUseForbiddenMethodRule", "MustUseKdLogRule"})
    void kdAndDebugPackagesAreExempt(String rule) {
        // The source holds a candidate for each listed rule: a platform-internal import, a slf4j
        // import, a RequestContext setter, Class.forName and System.getenv.
        String code = "import kd.bos.db.datasource.DBConfig;\nimport org.slf4j.Logger;\n"
                + "class A { void f() { RequestContext rc = RequestContext.get(); rc.setAccountId(\"1\");"
                + " Class.forName(\"a\"); System.getenv(\"A\"); } }";
        assertEquals(List.of(), messages(rule, "package kd.bos.demo.app;\n" + code));
        // Under a package containing cosmic.debug, the same code is reported only by the log rule,
        // once.
        int debug = messages(rule, "package com.abcd.cosmic.debug;\n" + code).size();
        // 日志规则只豁免kd.包
        assertEquals(rule.equals("MustUseKdLogRule") ? 1 : 0, debug);
    }

    @Test
    void newCosmicProjectFlag() {
        String fourLevels = "package com.abcd.demo.app;\nclass A { }";
        String crossApp = "package abcd.fi.gl.report;\nimport abcd.fi.ap.common.Foo;\nclass A { }";
        assertEquals(0, messages("ConventionOfPackageNamingRule", fourLevels).size());
        assertEquals(1, messages("MustNotImportCrossAppClassesRule", crossApp).size());

        // With the flag set to TRUE, the package rule demands five levels and the cross-app import
        // is no longer reported.
        System.setProperty("systemProp.new_cosmic_project", "TRUE");
        assertEquals(List.of("KDCODE 包名com.abcd.demo.app不符合规范：只能包含小写字母、数字和点，长度6到120，不能以java、javax、sun开头，且至少5级"),
                messages("ConventionOfPackageNamingRule", fourLevels));
        assertEquals(0, messages("MustNotImportCrossAppClassesRule", crossApp).size());
    }

    @Test
    void packageNamingBlackAndWhiteLists() {
        // javatools.demo.app.x has four levels yet is reported once, while the three-level
        // abcd.common.util is accepted.
        assertEquals(1, messages("ConventionOfPackageNamingRule", "package javatools.demo.app.x;\nclass A { }").size());
        assertEquals(0, messages("ConventionOfPackageNamingRule", "package abcd.common.util;\nclass A { }").size());
    }

    @Test
    void sensitiveInfoWhiteListAndAddresses() {
        // Source order fixes message order. KEY_PASSWORD is static final and is not reported,
        // while the merely final PWD_KEY is. serverUrl holds no address and passes, whereas the
        // URL, mail and returned literals are each reported.
        String code = "package com.abcd.demo.app;\nclass A {\n"
                + " private static final String KEY_PASSWORD = \"password\";\n"
                + " private final String PWD_KEY = \"secret\";\n"
                + " String serverUrl = \"not an address\";\n"
                + " String homeUrl = \"https://example.com/a\";\n"
                + " String email = \"dev@example.com\";\n"
                + " String note = \"ftp://files.example/x\";\n"
                + " String f() { return \"http://example.com\"; }\n}";
        assertEquals(List.of("KDCODE 禁止硬编码敏感信息：\"secret\"", "KDCODE 禁止硬编码敏感信息：https://example.com/a",
                "KDCODE 禁止硬编码敏感信息：dev@example.com", "KDCODE 禁止硬编码敏感信息：ftp://files.example/x",
                "KDCODE 禁止硬编码敏感信息：http://example.com"), messages("MustNotExistHardCodeSensitiveInfoRule", code));
    }

    @Test
    void fullyQualifiedBusinessClassIsReported() {
        // The class is named fully qualified in a constructor call, with no import, and is still
        // reported.
        assertEquals(List.of("KDCODE 禁止引用非SDK的业务应用类：kd.fi.gl.Foo"), messages("MustNotImportNonKdSdkJarRule",
                "package com.abcd.demo.app;\nclass A { Object o = new kd.fi.gl.Foo(); }"));
    }

    @ParameterizedTest
    @CsvSource({"AvoidUseInitializeMethodRule,initialize", "AvoidUseInitializeMethodRule2,initialize",
            "AvoidSetValueBeforeOrAfterBindDataRule,beforeBindData", "MustNotUseUpdateViewInAfterBindDataRule,afterBindData"})
    void onlyOverriddenHooksAreChecked(String rule, String method) {
        String body = "(Object e) { this.getView().setVisible(false); this.getModel().setValue(\"a\", 1);"
                + " this.getView().updateView(); } }";
        String overridden = "package com.abcd.demo.app;\nclass P extends AbstractFormPlugin { @Override public void " + method + body;
        String plain = "package com.abcd.demo.app;\nclass P extends AbstractFormPlugin { public void " + method + body;
        // For every rule and hook pair, the same body gives nothing without @Override and at least
        // one violation with it.
        assertEquals(List.of(), messages(rule, plain));
        assertEquals(true, messages(rule, overridden).size() > 0, rule);
    }
}
