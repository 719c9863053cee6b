/*
 * Scores a free-text task description between 0 and 1 with five heuristics: keyword tiers, length,
 * code-like fragments, multi-step wording and technical-domain terms, weighted 0.5, 0.15, 0.1, 0.1
 * and 0.15. The score is then bucketed into a ComplexityLevel, and suggestVariant maps that level
 * to an AgentVariant. analyze is the entry point and calls each private scorer once on the same
 * input. No fields change after construction.
 */
package com.zalsavan.agents.variant;

import com.zalsavan.enums.AgentVariant;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Analyzes task complexity to enable automatic variant selection.
 * Evaluates task descriptions based on keywords and context.
 */
public class TaskComplexityAnalyzer {

    /**
     * Complexity level for a task.
     */
    public enum ComplexityLevel {
        SIMPLE("Simple - basic tasks"),
        MEDIUM("Medium - standard development"),
        COMPLEX("Complex - requires expertise");

        private final String description;

        ComplexityLevel(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Result of a complexity analysis.
     */
    public record ComplexityResult(
            double score,
            ComplexityLevel level,
            String reasoning
    ) {
        public boolean isSimple() {
            return level == ComplexityLevel.SIMPLE;
        }

        public boolean isComplex() {
            return level == ComplexityLevel.COMPLEX;
        }
    }

    // High complexity keywords
    private static final Set<String> HIGH_COMPLEXITY_KEYWORDS = Set.of(
            "refactor", "architect", "design", "security", "vulnerability",
            "performance", "optimize", "concurrent", "distributed", "scalable",
            "review", "audit", "analyze", "complex", "critical", "production",
            "migrate", "rewrite", "restructure", "framework", "integration"
    );

    // Medium complexity keywords
    private static final Set<String> MEDIUM_COMPLEXITY_KEYWORDS = Set.of(
            "implement", "feature", "add", "create", "build", "develop",
            "update", "modify", "extend", "enhance", "integrate", "connect",
            "test", "debug", "validate", "configure", "setup"
    );

    // Low complexity keywords
    private static final Set<String> LOW_COMPLEXITY_KEYWORDS = Set.of(
            "typo", "fix", "simple", "quick", "minor", "small",
            "rename", "format", "comment", "doc", "log", "print",
            "echo", "hello"
    );

    // Pattern for code detection
    private static final Pattern CODE_PATTERN = Pattern.compile(
            "```|class\\s+\\w+|function\\s+\\w+|def\\s+\\w+|public\\s+|private\\s+",
            Pattern.CASE_INSENSITIVE
    );

    // Pattern for multi-step detection
    private static final Pattern MULTI_STEP_PATTERN = Pattern.compile(
            "first|then|next|after|finally|step\\s*\\d|\\d\\.|and\\s+then",
            Pattern.CASE_INSENSITIVE
    );

    // Technical domain keywords
    private static final Set<String> TECHNICAL_DOMAINS = Set.of(
            "kubernetes", "docker", "aws", "azure", "gcp", "terraform",
            "graphql", "grpc", "kafka", "redis", "elasticsearch",
            "machine learning", "neural network", "deep learning",
            "blockchain", "cryptography", "oauth", "jwt", "ssl", "tls"
    );

    /**
     * Analyze a task description and return complexity result.
     */
    public ComplexityResult analyze(String taskDescription) {
        // Null or blank input skips every factor; the level is fixed to MEDIUM here rather than
        // derived from 0.5 through scoreToLevel.
        if (taskDescription == null || taskDescription.isBlank()) {
            return new ComplexityResult(0.5, ComplexityLevel.MEDIUM, "Empty input, defaulting to medium");
        }

        // Lowercasing with Locale.ROOT lets substring checks against the lowercase keyword sets
        // work regardless of the default locale. The length and code scorers still get the
        // original text.
        String lower = taskDescription.toLowerCase(Locale.ROOT);
        double score = 0.0;
        StringBuilder reasoning = new StringBuilder();

        // Factor 1: Keyword analysis (weight: 0.5)
        double keywordScore = analyzeKeywords(lower);
        // Example: "Analyze security vulnerabilities in codebase" matches analyze and security but
        // not vulnerability, because the plural differs at the end. That gives a keyword score of
        // 0.9, contributing 0.45. The 45 characters contribute 0.03 and the other factors 0, for a
        // total of 0.48, which is COMPLEX.
        score += keywordScore * 0.5;
        // Only keyword scores above 0.7 or below 0.3 add a note; the 0.5 default adds none, so the
        // reasoning can end up empty.
        if (keywordScore > 0.7) {
            reasoning.append("High complexity keywords detected. ");
        } else if (keywordScore < 0.3) {
            reasoning.append("Simple task keywords. ");
        }

        // Factor 2: Length/complexity (weight: 0.15)
        double lengthScore = analyzeLengthComplexity(taskDescription);
        // Length scores run from 0.2 to 1.0, so this factor adds between 0.03 and 0.15.
        score += lengthScore * 0.15;
        if (lengthScore > 0.7) {
            reasoning.append("Long input. ");
        }

        // Factor 3: Code presence (weight: 0.1)
        double codeScore = analyzeCodePresence(taskDescription);
        score += codeScore * 0.1;
        if (codeScore > 0.5) {
            reasoning.append("Code snippets detected. ");
        }

        // Factor 4: Multi-step detection (weight: 0.1)
        double multiStepScore = analyzeMultiStep(lower);
        score += multiStepScore * 0.1;
        if (multiStepScore > 0.5) {
            reasoning.append("Multi-step task. ");
        }

        // Factor 5: Domain complexity (weight: 0.15)
        double domainScore = analyzeTechnicalDomain(lower);
        score += domainScore * 0.15;
        if (domainScore > 0.3) {
            reasoning.append("Technical domain detected. ");
        }

        // Normalize score
        score = Math.min(1.0, Math.max(0.0, score));

        // Determine level
        ComplexityLevel level = scoreToLevel(score);

        // The score stays within 0 to 1 because the weights sum to 1.0 and every factor lies in
        // that range. Trimming drops the trailing space that each appended note leaves.
        return new ComplexityResult(score, level, reasoning.toString().trim());
    }

    /**
     * Suggest a variant based on complexity.
     */
    public AgentVariant suggestVariant(ComplexityResult result) {
        // The switch expression is exhaustive over ComplexityLevel with no default, so a new level
        // fails to compile until it is mapped here.
        return switch (result.level()) {
            case SIMPLE -> AgentVariant.MINI;
            case MEDIUM -> AgentVariant.MEDIUM;
            case COMPLEX -> AgentVariant.HIGH;
        };
    }

    /**
     * Counts substring hits per tier, so keywords inside longer words also count, such as "add" in
     * "address" or "doc" in "docker". Each keyword counts at most once, however often it appears.
     */
    private double analyzeKeywords(String lower) {
        int highCount = 0;
        int mediumCount = 0;
        int lowCount = 0;

        for (String keyword : HIGH_COMPLEXITY_KEYWORDS) {
            if (lower.contains(keyword)) {
                highCount++;
            }
        }

        for (String keyword : MEDIUM_COMPLEXITY_KEYWORDS) {
            if (lower.contains(keyword)) {
                mediumCount++;
            }
        }

        for (String keyword : LOW_COMPLEXITY_KEYWORDS) {
            if (lower.contains(keyword)) {
                lowCount++;
            }
        }

        // High keywords take priority, require at least one match
        if (highCount > 0) {
            // One high keyword gives 0.85, and each further one adds 0.05, capped at 1.0 from four
            // on. Any high match overrides the other tiers.
            return Math.min(1.0, 0.8 + (highCount * 0.05));
        }

        // If we have low keywords and no medium, score as simple
        if (lowCount > 0 && mediumCount == 0) {
            // Low-only text scores 0.22 for one match and 0.19 for two, reaching the 0.1 floor at
            // five matches.
            return Math.max(0.1, 0.25 - (lowCount * 0.03));
        }

        // Medium keywords
        if (mediumCount > 0) {
            // Medium matches give 0.58, 0.66 and 0.74, then cap at 0.75 from four on. Low matches
            // mixed with medium ones are ignored. Three medium matches exceed 0.7 and so trigger
            // the high-keyword note.
            return Math.min(0.75, 0.5 + (mediumCount * 0.08));
        }

        // Default score for unknown/ambiguous content
        return 0.5;
    }

    private double analyzeLengthComplexity(String input) {
        int length = input.length();
        // Estimates four characters per token, and each bound is exclusive. For example, 800
        // characters give 200 tokens, which falls in the under-500 band and scores 0.6.
        int estimatedTokens = length / 4;

        if (estimatedTokens < 50) return 0.2;
        if (estimatedTokens < 200) return 0.4;
        if (estimatedTokens < 500) return 0.6;
        if (estimatedTokens < 1000) return 0.8;
        return 1.0;
    }

    private double analyzeCodePresence(String input) {
        // Counts every non-overlapping match, so one fenced block counts two. Fewer than three
        // matches give 0.5, which does not pass the strict 0.5 note threshold in analyze.
        Matcher matcher = CODE_PATTERN.matcher(input);
        int matches = 0;
        while (matcher.find()) {
            matches++;
        }

        if (matches == 0) return 0.0;
        if (matches < 3) return 0.5;
        return 1.0;
    }

    private double analyzeMultiStep(String lower) {
        // The alternatives have no word boundaries, so "then" inside "authentication" or "after"
        // inside "afternoon" count too, and so does any digit followed by a period, such as "1.5".
        Matcher matcher = MULTI_STEP_PATTERN.matcher(lower);
        int matches = 0;
        while (matcher.find()) {
            matches++;
        }

        if (matches == 0) return 0.0;
        if (matches < 3) return 0.5;
        return 1.0;
    }

    /**
     * Counts distinct domain terms by substring. A single term scores 0.6, which alone passes the
     * 0.3 note threshold.
     */
    private double analyzeTechnicalDomain(String lower) {
        int domainCount = 0;

        for (String domain : TECHNICAL_DOMAINS) {
            if (lower.contains(domain)) {
                domainCount++;
            }
        }

        if (domainCount == 0) return 0.0;
        if (domainCount == 1) return 0.6;
        if (domainCount == 2) return 0.8;
        return 1.0;
    }

    /**
     * Each bound belongs to the upper level: 0.25 is MEDIUM and 0.45 is COMPLEX. Neutral short
     * text scores 0.25 from the keyword default plus 0.03 from length, giving 0.28, which lands in
     * MEDIUM.
     */
    private ComplexityLevel scoreToLevel(double score) {
        if (score < 0.25) {
            return ComplexityLevel.SIMPLE;
        } else if (score < 0.45) {
            return ComplexityLevel.MEDIUM;
        } else {
            return ComplexityLevel.COMPLEX;
        }
    }
}
