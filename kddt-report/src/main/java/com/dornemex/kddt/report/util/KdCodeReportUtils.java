/*
 * Collects PMD rule violations and directly supplied violations into static maps, merges them per
 * rule, package and class, and writes them out as a CSV report. All state is static and shared, so
 * the expected order is initBeforePmdAnalysis, then any number of addResult calls, then
 * generateReport, which assigns ids, writes the file and clears the per-run state. Both addResult
 * overloads go through ruleMap to fix a rule's metadata the first time the rule is seen, then
 * through addViolation into resultMap. Calling generateReport before initialisation, or after a
 * previous report has cleared the prefix, only logs an error.
 */
package com.dornemex.kddt.report.util;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.text.csv.CsvUtil;
import cn.hutool.core.text.csv.CsvWriter;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import com.dornemex.kddt.report.enums.Priority;
import com.dornemex.kddt.report.enums.RuleTpye;
import com.dornemex.kddt.report.model.KdRule;
import com.dornemex.kddt.report.model.KdViolation;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sourceforge.pmd.Report;
import net.sourceforge.pmd.Rule;
import net.sourceforge.pmd.RuleContext;
import net.sourceforge.pmd.RuleViolation;

public class KdCodeReportUtils {
    /**
     * Reports go into a kdreport folder under the user's home directory.
     */
    private static final String REPORT_DIR = System.getProperty("user.home") + File.separator + "kdreport" + File.separator;
    private static final String REPORT_PREFIX = "kd_code_rule_report";
    private static final String SUFFIX = ".csv";

    /**
     * Keyed by rule name; the first sighting of a rule fixes its title, description, priority and
     * type. Neither initBeforePmdAnalysis nor clearReportCache empties it, so entries carry over
     * between runs.
     */
    private static Map<String, KdRule> ruleMap = new LinkedHashMap<>();
    /**
     * One merged violation per key from generateViolationKey, kept in insertion order.
     */
    private static Map<String, KdViolation> resultMap = new LinkedHashMap<>();
    /**
     * Last sequence number used for each id prefix (priority key plus date), so numbering restarts
     * for every priority.
     */
    private static Map<String, Integer> numberMap = new LinkedHashMap<>();

    private static String reportPrefix = null;
    private static File tempReportFile = null;
    private static String tempReportFilePath = null;
    private static String today = null;
    private static String currentTime = null;

    /**
     * Must run before results are added; it sets the prefix that generateReport checks, and the
     * date stamps used for ids and the file name.
     */
    public static void initBeforePmdAnalysis(String reportFilePrefix) {
        // numberMap is cleared only together with a non-empty resultMap.
        if(!resultMap.isEmpty()) {
            resultMap.clear();
            numberMap.clear();
        }
        if(StrUtil.isBlank(reportFilePrefix)) {
            reportPrefix = REPORT_PREFIX;
        } else {
            reportPrefix = reportFilePrefix.trim();
        }

        tempReportFile = null;
        tempReportFilePath = null;
        // Two separate Date instances are taken, so the two stamps can differ by the moment
        // between calls.
        today = DateUtil.format(new Date(), "yyyyMMdd");
        currentTime = DateUtil.format(new Date(), "yyyyMMddHHmmss");
    }

    /**
     * A null context also fails the instanceof test and raises the ClassCastException.
     */
    private static RuleContext getRuleContext(Object ctx) {
        if(ctx instanceof RuleContext) {
            return (RuleContext)ctx;
        } else {
            throw new ClassCastException("Unexpected context object! " + ctx);
        }
    }

    //输出当前规则的违规数量及每条违规信息
    public static void printReport(Object ctx) {
        final RuleContext c = getRuleContext(ctx);
        List<RuleViolation> list = c.getReport().getViolations();
        StaticLog.info("Rule: {}, Violation size: {}", c.getCurrentRule().getName(), list.size());
        //循环将违规信息输出
        for (RuleViolation v : list) {
            StaticLog.info("RuleViolation: {}", v.toString());
        }
    }

    /**
     * Plain concatenation with no separator, so violations of one rule in the same package and
     * class share a key and merge.
     */
    private static String generateViolationKey(KdViolation v) {
        return v.getRuleName() + v.getPackageName() + v.getClassName();
    }

    //生成异常唯一id编号，格式：规则等级 + 日期 + - + 序号
    private static String generateViolationId(KdViolation v) {
        // An id already stored on the entry under the same key is kept, so repeated calls do not
        // consume a new number.
        String key = generateViolationKey(v);
        if(resultMap.containsKey(key)) {
            String id = resultMap.get(key).getId();
            if(StrUtil.isNotBlank(id)) {
                return id;
            }
        }

        // Counters are per prefix, so each priority on a given day numbers from 1 independently.
        String idPrefix = v.getPriority().getKey() + today;
        int number = 0;
        if(numberMap.containsKey(idPrefix)) {
            number = numberMap.get(idPrefix);
        }
        ++number;
        numberMap.put(idPrefix, number);
        return generateNumberString(idPrefix, number);
    }

    /**
     * Left-pads the number with zeros to five digits, e.g. 7 gives prefix + "-00007"; a number
     * with five or more digits, such as 123456, is appended unpadded.
     */
    private static String generateNumberString(String idPrefix, int number) {
        String numberStr = String.valueOf(number);
        int len = numberStr.length();
        StringBuffer sBuffer = new StringBuffer();
        sBuffer.append(idPrefix);
        sBuffer.append("-");
        for(int diff = 5 - len; diff > 0; --diff) {
            sBuffer.append("0");
        }
        sBuffer.append(numberStr);
        return sBuffer.toString();
    }

    /*
     * 将PMD扫描结果加入report中
     * @param report PMD扫描结果report
     *
     */
    public static void addResult(Report report) {
        if(report == null) {
            return;
        }
        List<RuleViolation> list = report.getViolations();
        if(list != null && !list.isEmpty()) {
            for (RuleViolation v : list) {
                Rule currentRule = v.getRule();
                String ruleName = currentRule.getName();
                KdRule rule = null;
                // Only the first violation of a rule builds the KdRule from PMD's rule object;
                // later ones reuse it.
                if (ruleMap.containsKey(ruleName)) {
                    rule = ruleMap.get(ruleName);
                } else {
                    rule = new KdRule();
                    rule.setRuleName(ruleName);
                    rule.setPriority(getPriority(currentRule));
                    rule.setRuleTitle(currentRule.getMessage());
                    rule.setRuleDesc(currentRule.getDescription());
                    rule.setRuleType(getRuleType(currentRule));
                    ruleMap.put(ruleName, rule);
                }
                addViolation(rule, v);
            }
        }
    }

    /*
     * 直接加入扫描结果
     * @param violation 扫描结果信息
     * @param errorMsg 错误描述
     * @param beginLine 错误代码起始行
     * @param beginColumn 错误代码起始列
     * @param endLine 错误代码结束行
     * @param endColumn 错误代码结束列
     *
     */
    public static void addResult(KdViolation violation, String errorMsg,int beginLine,int beginColumn,int endLine,int endColumn) {
        if(violation == null) {
            return;
        }
        String ruleName = violation.getRuleName();
        KdRule rule = null;
        // If the rule name is already known, the priority, title, description and type passed on
        // this violation are ignored, because addViolation copies them from the stored rule.
        if(ruleMap.containsKey(ruleName)) {
            rule = ruleMap.get(ruleName);
        } else {
            rule = new KdRule();
            rule.setRuleName(ruleName);
            rule.setPriority(violation.getPriority());
            rule.setRuleTitle(violation.getRuleTitle());
            rule.setRuleDesc(violation.getRuleDesc());
            rule.setRuleType(violation.getRuleType());
            ruleMap.put(ruleName, rule);
        }
        addViolation(rule, violation,errorMsg,beginLine,beginColumn,endLine,endColumn);
    }

    /*
     * 将KdViolation加入resultMap中，相同规则、包名、类名的结果合并错误明细
     * @param rule KdRule
     * @param result 待加入的KdViolation
     * @param errorMsg 错误描述
     * @param beginLine 错误代码起始行
     * @param beginColumn 错误代码起始列
     * @param endLine 错误代码结束行
     * @param endColumn 错误代码结束列
     *
     */
    private static void addViolation(KdRule rule, KdViolation result, String errorMsg,int beginLine,int beginColumn,int endLine,int endColumn){
        // When the key already exists the passed object is discarded and the detail is merged into
        // the stored one; otherwise the new object is filled from the rule and becomes the stored
        // entry.
        String key = generateViolationKey(result);
        if(resultMap.containsKey(key)) {
            result = resultMap.get(key);
        } else {
            result.setDate(today);
            result.setRuleTitle(rule.getRuleTitle());
            result.setRuleDesc(rule.getRuleDesc());
            result.setPriority(rule.getPriority());
            result.setRuleType(rule.getRuleType());
            if(StrUtil.isNotBlank(result.getFileName()) && ! result.getFileName().equalsIgnoreCase("n\\a")) {
                result.setFileName(result.getFileName());
            }
        }

        // Details are keyed by the location text from generateLocationKey, with the message as
        // value.
        result.addErrorDetails(generateLocationKey(beginLine,beginColumn,endLine,endColumn), errorMsg);
        // The count is taken from the size of the details each time rather than incremented.
        result.setErrorNumber(result.getErrorDetails().size());
        resultMap.put(key, result);
    }


    /*
     * 将PMD扫描结果RuleViolation加入resultMap中，生成统一的violation
     * @param rule KdRule
     * @param v PMD扫描结果violation
     *
     */
    private static void addViolation(KdRule rule, RuleViolation v) {
        // Converts the PMD violation into a fresh KdViolation so both addResult paths share one
        // merge routine.
        KdViolation result = new KdViolation();
        result.setRuleName(rule.getRuleName());
        result.setPackageName(v.getPackageName());
        result.setClassName(v.getClassName());
        result.setFileName(v.getFilename());

        addViolation(rule, result, v.getDescription(), v.getBeginLine(), v.getBeginColumn(), v.getEndLine(), v.getEndColumn());
    }


    /*
     * 生成异常位置行列标识
     * @param beginLine 错误代码起始行
     * @param beginColumn 错误代码起始列
     * @param endLine 错误代码结束行
     * @param endColumn 错误代码结束列
     *
     */
    private static String generateLocationKey(int beginLine,int beginColumn,int endLine,int endColumn) {
        StringBuffer location = new StringBuffer();
        location.append("第").append(beginLine).append("行-").append(beginColumn).append("列至");
        location.append(endLine).append("行-").append(endColumn).append("列");
        return location.toString();
    }

    //拼接临时文件完整路径及文件名称
    private static String getReportFileName() {
        // The file name joins the prefix and the initialisation timestamp with a hyphen, e.g.
        // prefix-<yyyyMMddHHmmss>.csv.
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(REPORT_DIR);
        sbuf.append(reportPrefix);
        sbuf.append("-").append(currentTime);
        sbuf.append(SUFFIX);
        return sbuf.toString();
    }

    //将PMD扫描的Priority映射到report Priority
    private static Priority getPriority(Rule rule) {
        // Only HIGH and MEDIUM_HIGH get their own report levels; every other PMD priority becomes
        // MAJOR.
        switch(rule.getPriority()) {
            case HIGH:
                return Priority.BLOCKER;
            case MEDIUM_HIGH:
                return Priority.CRITICAL;
            default:
                return Priority.MAJOR;
        }
    }

    //根据规则标题前缀判断违规规则的码规类型
    private static RuleTpye getRuleType(Rule rule) {
        String title = rule.getMessage();
        RuleTpye type = RuleTpye.PMD;
        if(StrUtil.isNotBlank(title)) {
            // Only the start of the rule message decides the type; a blank message, like any other
            // prefix, falls back to PMD, so the report's sort never meets a null type.
            if(title.startsWith("KDCODE")) {
                type = RuleTpye.KDCODE;
            } else if(title.startsWith("KDCLOUD")) {
                type = RuleTpye.KDCLOUD;
            } else if (title.startsWith("P3C")) {
                type = RuleTpye.P3C;
            } else if (title.startsWith("IDEA")) {
                type = RuleTpye.IDEA;
            } else {
                type = RuleTpye.PMD;
            }
        }
        return type;
    }


    //在指定目录生成一份代码分析报表
    public static void generateReport() {
        // reportPrefix is non-blank only between initBeforePmdAnalysis and the end of
        // generateReport.
        if(StrUtil.isBlank(reportPrefix)) {
            StaticLog.error("生成代码分析结果清单失败，报表工具未初始化！");
            return;
        }
        tempReportFilePath = getReportFileName();
        tempReportFile = new File(tempReportFilePath);
        // An existing file of the same name is deleted first, so a second report within the same
        // second replaces the first.
        if(tempReportFile.exists()) {
            tempReportFile.delete();
        }

        // Enum comparison follows declaration order, so rows are grouped by Priority and then by
        // RuleTpye in the order KDCODE, KDCLOUD, P3C, PMD, IDEA.
        List<KdViolation> sortedList = resultMap.values().stream().sorted(Comparator.comparing(KdViolation::getPriority).thenComparing(KdViolation::getRuleType)).collect(Collectors.toList());
        // Ids are assigned after sorting, so sequence numbers follow the report's row order within
        // each priority.
        for(KdViolation v: sortedList) {
            v.setId(generateViolationId(v));
        }
        //以GB18030编码写出CSV报表
        CsvWriter csv = CsvUtil.getWriter(tempReportFile,Charset.forName("GB18030"));
        // Each bean's properties become the CSV columns.
        csv.writeBeans(sortedList);
        csv.close();

        // Runs only after the file is written.
        clearReportCache();
    }

    //清空缓存
    private static void clearReportCache() {
        // tempReportFilePath is not reset here, so getTempReportFilePath still returns the file
        // just written until the next initialisation.
        resultMap.clear();
        numberMap.clear();
        reportPrefix = null;
        tempReportFile = null;
    }

    public static String getTempReportFilePath() {
        return tempReportFilePath;
    }

    /**
     * Returns 0 after generateReport, because the cache has been cleared.
     */
    public static int getResultSize() {
        return resultMap.size();
    }
}
