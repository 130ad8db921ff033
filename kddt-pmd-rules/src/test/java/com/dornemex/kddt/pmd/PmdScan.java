/*
 * Runs PMD over in-memory source strings. scan uses either the whole kddt rule set or one given
 * rule and returns the raw violations. messages narrows a full-set scan to one rule's filled
 * messages.
 */
package com.dornemex.kddt.pmd;

import java.util.List;
import java.util.stream.Collectors;

import net.sourceforge.pmd.PMDConfiguration;
import net.sourceforge.pmd.PmdAnalysis;
import net.sourceforge.pmd.Rule;
import net.sourceforge.pmd.RulePriority;
import net.sourceforge.pmd.RuleSet;
import net.sourceforge.pmd.RuleViolation;

/**
 * 测试辅助：用PMD加载规则集（或单个规则）扫描内存中的源码，返回违规
 */
public final class PmdScan {

    public static final String RULESET = "rulesets/kddt.xml";

    private PmdScan() {
    }

    public static List<RuleViolation> scan(Rule rule, String... sources) {
        PMDConfiguration config = new PMDConfiguration();
        // LOW is the lowest priority, so rules of every priority run.
        config.setMinimumPriority(RulePriority.LOW);
        config.setIgnoreIncrementalAnalysis(true);
        // A null rule means the full rule set. A given rule is instead added after creation as its
        // own single-rule set.
        if (rule == null) {
            config.addRuleSet(RULESET);
        }
        try (PmdAnalysis pmd = PmdAnalysis.create(config)) {
            if (rule != null) {
                pmd.addRuleSet(RuleSet.forSingleRule(rule));
            }
            for (int i = 0; i < sources.length; i++) {
                // Each source gets a distinct name: Sample0.java, Sample1.java and so on.
                pmd.files().addSourceFile(sources[i], "Sample" + i + ".java");
            }
            return pmd.performAnalysisAndCollectReport().getViolations();
        }
    }

    /** 用规则集扫描，只留下指定规则的违规消息 */
    public static List<String> messages(String ruleName, String... sources) {
        return scan(null, sources).stream()
                .filter(v -> v.getRule().getName().equals(ruleName))
                .map(RuleViolation::getDescription)
                .collect(Collectors.toList());
    }
}
