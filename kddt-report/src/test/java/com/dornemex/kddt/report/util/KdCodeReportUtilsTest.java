package com.dornemex.kddt.report.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.text.csv.CsvData;
import cn.hutool.core.text.csv.CsvRow;
import cn.hutool.core.text.csv.CsvUtil;

import com.dornemex.kddt.report.enums.Priority;
import com.dornemex.kddt.report.enums.RuleTpye;
import com.dornemex.kddt.report.model.KdViolation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.stream.Collectors;

import net.sourceforge.pmd.PMDConfiguration;
import net.sourceforge.pmd.PmdAnalysis;
import net.sourceforge.pmd.Report;
import net.sourceforge.pmd.RuleContext;

import org.junit.jupiter.api.Test;

class KdCodeReportUtilsTest {

    private static final String CLASS_A = "package com.abcd.demo.app.plugin;\nimport java.util.*;\n"
            + "public class A {\n private static Map<String, Object> cache;\n"
            + " void f() {\n  String a = System.getenv(\"A\");\n  String b = System.getenv(\"B\");\n }\n}\n";
    private static final String CLASS_B = "package com.abcd.demo.app.plugin;\n"
            + "public class B {\n void f() { String a = System.getenv(\"A\"); }\n}\n";

    private static Report scan() {
        PMDConfiguration config = new PMDConfiguration();
        config.addRuleSet("rulesets/kddt.xml");
        // Incremental analysis is off, so every run analyzes both sources again and never reads a
        // cache.
        config.setIgnoreIncrementalAnalysis(true);
        try (PmdAnalysis pmd = PmdAnalysis.create(config)) {
            pmd.files().addSourceFile(CLASS_A, "A.java");
            pmd.files().addSourceFile(CLASS_B, "B.java");
            return pmd.performAnalysisAndCollectReport();
        }
    }

    private static List<CsvRow> readReport() {
        // The report is read as GB18030. The Chinese detail text asserted below only matches if
        // the report was written in the same charset.
        CsvData data = CsvUtil.getReader().read(new File(KdCodeReportUtils.getTempReportFilePath()), Charset.forName("GB18030"));
        return data.getRows();
    }

    private static String row(CsvRow r) {
        // The header row shows that columns 0, 1, 4, 5, 7 and 10 are id, ruleName, priority,
        // ruleType, className and errorNumber. Column 11 holds the details.
        return String.join("|", r.get(0), r.get(1), r.get(4), r.get(5), r.get(7), r.get(10));
    }

    @Test
    void writesReportFromPmdResults() {
        KdCodeReportUtils.initBeforePmdAnalysis("job");
        KdCodeReportUtils.addResult(scan());
        KdCodeReportUtils.generateReport();

        String path = KdCodeReportUtils.getTempReportFilePath();
        assertTrue(path.startsWith(System.getProperty("user.home") + File.separator + "kdreport" + File.separator + "job-"), path);
        List<CsvRow> rows = readReport();
        assertEquals("id|ruleName|priority|ruleType|className|errorNumber", row(rows.get(0)));
        String day = DateUtil.format(new java.util.Date(), "yyyyMMdd");
        // Data rows are sorted first because the order they are written in is not fixed. An id is
        // the priority letter, the date and a five-digit counter per letter, so B rows get 00001
        // and 00002.
        List<String> body = rows.subList(1, rows.size()).stream().map(KdCodeReportUtilsTest::row).sorted().collect(Collectors.toList());
        assertEquals(List.of(
                "B" + day + "-00001|MustNotUseForbiddenStaticMethodRule|BLOCKER|KDCODE|A|2",
                "B" + day + "-00002|MustNotUseForbiddenStaticMethodRule|BLOCKER|KDCODE|B|1",
                "C" + day + "-00001|AvoidUseStaticVariableRule|CRITICAL|KDCODE|A|1",
                "M" + day + "-00001|AvoidUseAsteriskToImportRule|MAJOR|KDCODE|A|1"), body);
        // This relies on the first data row being the getenv row of class A.
        String details = rows.get(1).get(11);
        assertTrue(details.contains("第6行-") && details.contains("第7行-") && details.contains("KDCODE 禁止调用静态方法System.getenv"), details);
        assertEquals(0, KdCodeReportUtils.getResultSize());
    }

    @Test
    void addResultMergesIntoExistingRow() {
        KdCodeReportUtils.initBeforePmdAnalysis("merge");
        for (String[] call : new String[][]{{"m1", "1"}, {"m2", "2"}, {"m3", "1"}}) {
            KdViolation v = new KdViolation();
            v.setRuleName("ManualRule");
            v.setPackageName("com.abcd.demo");
            v.setClassName("C");
            v.setPriority(Priority.CRITICAL);
            v.setRuleType(RuleTpye.P3C);
            v.setRuleTitle("P3C title");
            int line = Integer.parseInt(call[1]);
            KdCodeReportUtils.addResult(v, call[0], line, 1, line, 9);
        }
        assertEquals(1, KdCodeReportUtils.getResultSize());
        KdCodeReportUtils.generateReport();

        List<CsvRow> rows = readReport();
        assertEquals(2, rows.size());
        assertEquals("2", rows.get(1).get(10));
        assertEquals("{第1行-1列至1行-9列=m3, 第2行-1列至2行-9列=m2}", rows.get(1).get(11));
        assertEquals("P3C", rows.get(1).get(5));
    }

    @Test
    void generateReportNeedsInit() {
        // The first generateReport uses up the init. A second one without a new init adds no file,
        // and the results stay until the next init, even one given null.
        KdCodeReportUtils.initBeforePmdAnalysis("first");
        KdCodeReportUtils.generateReport();
        File dir = new File(KdCodeReportUtils.getTempReportFilePath()).getParentFile();
        int files = FileUtil.ls(dir.getPath()).length;

        KdCodeReportUtils.addResult(scan());
        KdCodeReportUtils.generateReport();

        assertEquals(files, FileUtil.ls(dir.getPath()).length);
        assertTrue(KdCodeReportUtils.getResultSize() > 0);
        KdCodeReportUtils.initBeforePmdAnalysis(null);
        assertEquals(0, KdCodeReportUtils.getResultSize());
    }

    @Test
    void printReportListsViolationsOfContext() {
        Report report = scan();
        RuleContext ctx = new RuleContext();
        ctx.setReport(report);
        ctx.setCurrentRule(report.getViolations().get(0).getRule());
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Standard out is swapped to capture the printout. It is restored in finally so later
        // tests print normally.
        System.setOut(new PrintStream(buf, true));
        try {
            KdCodeReportUtils.printReport(ctx);
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains("Violation size: " + report.getViolations().size()), buf.toString());
        // printReport casts its argument to RuleContext, so a bare Report fails with
        // ClassCastException.
        assertThrows(ClassCastException.class, () -> KdCodeReportUtils.printReport(report));
    }
}
