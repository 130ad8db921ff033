package com.dornemex.kddt.examples;

import com.dornemex.kddt.report.util.KdCodeReportUtils;

import java.io.IOException;
import java.nio.file.Paths;

import net.sourceforge.pmd.PMDConfiguration;
import net.sourceforge.pmd.PmdAnalysis;
import net.sourceforge.pmd.Report;

/**
 * 示例：代替IDE运行PMD（KD规则集）扫描源码目录，把结果交给KdCodeReportUtils写出CSV代码分析报表
 */
public class CodeAnalysisReport {

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("参数：源码目录 [报表文件名前缀]");
            return;
        }
        PMDConfiguration config = new PMDConfiguration();
        config.addRuleSet("rulesets/kddt.xml");
        // Turns off PMD's incremental cache, so every file is analysed on each run.
        config.setIgnoreIncrementalAnalysis(true);
        Report report;
        try (PmdAnalysis pmd = PmdAnalysis.create(config)) {
            pmd.files().addDirectory(Paths.get(args[0]));
            report = pmd.performAnalysisAndCollectReport();
        }
        KdCodeReportUtils.initBeforePmdAnalysis(args.length > 1 ? args[1] : null);
        KdCodeReportUtils.addResult(report);
        KdCodeReportUtils.generateReport();
        System.out.println(KdCodeReportUtils.getTempReportFilePath());
    }
}
