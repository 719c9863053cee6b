/*
 * Turns a fixed configuration into a system prompt for a model. The nested Builder gathers a role,
 * an objective, constraints, soft preferences, numbered process steps, good and bad examples, an
 * output format, strategies and per-strategy settings. build() snapshots these into an immutable
 * enhancer. enhance() then appends each non-empty section in a fixed order and wraps the text with
 * the untouched user message in an EnhancedPrompt. A per-strategy setting is emitted only when its
 * matching strategy was also added.
 */
package com.zalsavan.prompt.strategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Core prompt engineering enhancer that applies context engineering strategies.
 *
 * <h3>Key Concepts:</h3>
 * <ul>
 *   <li><b>Context Engineering:</b> Structure prompts for maximum clarity</li>
 *   <li><b>Constraint First:</b> Define boundaries before instructions</li>
 *   <li><b>Strategy Composition:</b> Stack multiple strategies for complex tasks</li>
 * </ul>
 *
 * <h3>Usage:</h3>
 * <pre>{@code
 * PromptEnhancer enhancer = PromptEnhancer.builder()
 *     .strategy(PromptStrategy.CHAIN_OF_THOUGHT)
 *     .strategy(PromptStrategy.CHAIN_OF_VERIFICATION)
 *     .constraint("Must be production-ready")
 *     .build();
 *
 * EnhancedPrompt prompt = enhancer.enhance("Implement rate limiting");
 * }</pre>
 */
public class PromptEnhancer {

    /**
     * Kept in insertion order with duplicates, so adding a strategy twice repeats its instruction
     * block in the prompt.
     */
    private final List<PromptStrategy> strategies;
    private final String role;
    private final String objective;
    private final List<String> constraints;
    private final List<String> softPreferences;
    private final List<Example> positiveExamples;
    private final List<Example> negativeExamples;
    private final OutputFormat outputFormat;
    private final String stopCondition;
    private final List<String> process;
    /**
     * Boxed types let null mean "not configured", and enhance() omits the matching line in that
     * case; the builder setters can set these but never reset them to null.
     */
    private final Integer verificationQuestionCount;
    private final Integer refinementPasses;
    private final Float confidenceThreshold;

    /**
     * List.copyOf gives unmodifiable snapshots, so later builder calls do not affect an enhancer
     * already built. It also throws NullPointerException if any list holds a null, so for example
     * strategy(null) or constraint(null) fails here at build() time.
     */
    private PromptEnhancer(Builder builder) {
        this.strategies = List.copyOf(builder.strategies);
        this.role = builder.role;
        this.objective = builder.objective;
        this.constraints = List.copyOf(builder.constraints);
        this.softPreferences = List.copyOf(builder.softPreferences);
        this.positiveExamples = List.copyOf(builder.positiveExamples);
        this.negativeExamples = List.copyOf(builder.negativeExamples);
        this.outputFormat = builder.outputFormat;
        this.stopCondition = builder.stopCondition;
        this.process = List.copyOf(builder.process);
        this.verificationQuestionCount = builder.verificationQuestionCount;
        this.refinementPasses = builder.refinementPasses;
        this.confidenceThreshold = builder.confidenceThreshold;
    }

    /**
     * Shorthand for an enhancer that has one strategy and every other section left empty.
     */
    public static PromptEnhancer withStrategy(PromptStrategy strategy) {
        return builder().strategy(strategy).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Enhance a user message with all configured context engineering elements.
     */
    public EnhancedPrompt enhance(String userMessage) {
        // Sections are appended in a fixed order: role, objective, hard constraints, soft
        // preferences, process, examples, output format, strategy blocks, strategy settings, and
        // stop condition. Each block ends with a blank line, which the final trim removes from the
        // last one.
        StringBuilder systemPrompt = new StringBuilder();

        // Phase 1: Context Boundaries (Constraint-First)
        if (role != null && !role.isBlank()) {
            // A null or whitespace-only role is skipped entirely rather than printed as an empty
            // "You are:" line.
            systemPrompt.append("You are: ").append(role).append("\n\n");
        }

        if (objective != null && !objective.isBlank()) {
            systemPrompt.append("Your objective: ").append(objective).append("\n\n");
        }

        // Hard constraints (must satisfy)
        if (!constraints.isEmpty()) {
            // Written only when at least one constraint exists, with each one on its own "- "
            // bullet.
            systemPrompt.append("**HARD CONSTRAINTS** (must satisfy):\n");
            for (String constraint : constraints) {
                systemPrompt.append("- ").append(constraint).append("\n");
            }
            systemPrompt.append("\n");
        }

        // Soft preferences
        if (!softPreferences.isEmpty()) {
            systemPrompt.append("**SOFT PREFERENCES** (nice to have):\n");
            for (String pref : softPreferences) {
                systemPrompt.append("- ").append(pref).append("\n");
            }
            systemPrompt.append("\n");
        }

        // Process steps
        if (!process.isEmpty()) {
            systemPrompt.append("**PROCESS:**\n");
            for (int i = 0; i < process.size(); i++) {
                // Numbering is 1-based, so the steps ["Read", "Write"] become "1. Read" and "2.
                // Write".
                systemPrompt.append(i + 1).append(". ").append(process.get(i)).append("\n");
            }
            systemPrompt.append("\n");
        }

        // Positive/Negative Examples (Few-Shot)
        if (!positiveExamples.isEmpty() || !negativeExamples.isEmpty()) {
            // The header is printed once if either list is non-empty. All positive examples come
            // before all negative ones, whatever order they were added in.
            systemPrompt.append("**EXAMPLES:**\n\n");
            for (Example ex : positiveExamples) {
                systemPrompt.append("✓ GOOD:\n");
                systemPrompt.append("Input: ").append(ex.input()).append("\n");
                systemPrompt.append("Output: ").append(ex.output()).append("\n");
                // A null explanation drops the "Why" line, while an empty string still prints
                // "Why: " with nothing after it.
                if (ex.explanation() != null) {
                    systemPrompt.append("Why: ").append(ex.explanation()).append("\n");
                }
                systemPrompt.append("\n");
            }
            for (Example ex : negativeExamples) {
                systemPrompt.append("✗ BAD:\n");
                systemPrompt.append("Input: ").append(ex.input()).append("\n");
                systemPrompt.append("Output: ").append(ex.output()).append("\n");
                if (ex.explanation() != null) {
                    systemPrompt.append("Why it's bad: ").append(ex.explanation()).append("\n");
                }
                systemPrompt.append("\n");
            }
        }

        // Output format specification
        if (outputFormat != null) {
            // The enum's instruction sentence follows the label on the same line.
            systemPrompt.append("**OUTPUT FORMAT:** ").append(outputFormat.getInstruction()).append("\n\n");
        }

        // Apply each strategy's system instruction
        for (PromptStrategy strategy : strategies) {
            // Each strategy's instruction is preceded by a "---" separator, in the order the
            // strategies were added.
            systemPrompt.append("---\n");
            systemPrompt.append(strategy.getSystemInstruction()).append("\n\n");
        }

        // Verification questions (CoVe specific)
        if (strategies.contains(PromptStrategy.CHAIN_OF_VERIFICATION) &&
            verificationQuestionCount != null) {
            // This line appears only when CHAIN_OF_VERIFICATION is present and a count was set. A
            // count set without that strategy is ignored. The line comes after the strategy's own
            // instruction block.
            systemPrompt.append("Generate exactly ").append(verificationQuestionCount)
                       .append(" verification questions.\n\n");
        }

        // Refinement passes (Iterative Refinement specific)
        if (strategies.contains(PromptStrategy.ITERATIVE_REFINEMENT) &&
            refinementPasses != null) {
            // This applies the same rule as above, but for ITERATIVE_REFINEMENT and the configured
            // number of passes.
            systemPrompt.append("Perform exactly ").append(refinementPasses)
                       .append(" refinement passes.\n\n");
        }

        // Confidence threshold (Confidence-Weighted specific)
        if (strategies.contains(PromptStrategy.CONFIDENCE_WEIGHTED) &&
            confidenceThreshold != null) {
            // The threshold is treated as a fraction and shown as a rounded percentage, so 0.7f
            // prints "70%". There is no range check, so 1.5f prints "150%".
            systemPrompt.append("Confidence threshold for alternatives: ")
                       .append(Math.round(confidenceThreshold * 100)).append("%\n\n");
        }

        // Stop condition
        if (stopCondition != null && !stopCondition.isBlank()) {
            // The stop condition is always the last section, and a blank value is skipped.
            systemPrompt.append("**STOP CONDITION:** ").append(stopCondition).append("\n\n");
        }

        // trim() drops the trailing blank line. If nothing is configured, the system prompt is the
        // empty string. The unmodifiable strategy list and the output format, which may be null,
        // are passed along.
        return new EnhancedPrompt(
            systemPrompt.toString().trim(),
            userMessage,
            strategies,
            outputFormat
        );
    }

    /**
     * Returns all active strategies for this enhancer.
     */
    public List<PromptStrategy> getStrategies() {
        // Returns the unmodifiable snapshot, so callers cannot change the enhancer through it.
        return strategies;
    }

    /**
     * Check if any strategy requires multi-pass execution.
     */
    public boolean requiresMultiPass() {
        // Returns true if at least one configured strategy reports isMultiPass(), and false when
        // no strategies were added.
        return strategies.stream().anyMatch(PromptStrategy::isMultiPass);
    }

    /**
     * Output format options.
     */
    public enum OutputFormat {
        /**
         * Each constant holds the sentence that enhance() places after the "**OUTPUT FORMAT:**"
         * label.
         */
        TEXT("Provide your response as plain text."),
        JSON("Provide your response as valid JSON."),
        MARKDOWN("Format your response using Markdown."),
        MARKDOWN_TABLE("Format your response as a Markdown table."),
        BULLET_POINTS("Use bullet points for your response."),
        NUMBERED_LIST("Use a numbered list for your response."),
        STRUCTURED("Use clear sections with headers for your response."),
        CODE("Provide code with comments explaining each section."),
        COMPARISON_TABLE("Create a comparison table with pros/cons.");

        private final String instruction;

        OutputFormat(String instruction) {
            this.instruction = instruction;
        }

        public String getInstruction() {
            return instruction;
        }
    }

    /**
     * Example for few-shot learning.
     */
    public record Example(String input, String output, String explanation) {
        /**
         * Leaves the explanation null, so enhance() prints no "Why" line for this example.
         */
        public Example(String input, String output) {
            this(input, output, null);
        }
    }

    /**
     * Builder for PromptEnhancer.
     */
    public static class Builder {
        /**
         * List fields accumulate across calls, while single-value fields are overwritten by the
         * last call.
         */
        private final List<PromptStrategy> strategies = new ArrayList<>();
        private String role;
        private String objective;
        private final List<String> constraints = new ArrayList<>();
        private final List<String> softPreferences = new ArrayList<>();
        private final List<Example> positiveExamples = new ArrayList<>();
        private final List<Example> negativeExamples = new ArrayList<>();
        private OutputFormat outputFormat;
        private String stopCondition;
        private final List<String> process = new ArrayList<>();
        private Integer verificationQuestionCount;
        private Integer refinementPasses;
        private Float confidenceThreshold;

        public Builder strategy(PromptStrategy strategy) {
            // Appends the strategy, so the call order sets the order of instruction blocks in the
            // prompt.
            strategies.add(strategy);
            return this;
        }

        public Builder role(String role) {
            this.role = role;
            return this;
        }

        public Builder objective(String objective) {
            this.objective = objective;
            return this;
        }

        public Builder constraints(List<String> constraints) {
            // Adds to any constraints already present rather than replacing them.
            this.constraints.addAll(constraints);
            return this;
        }

        public Builder constraint(String constraint) {
            this.constraints.add(constraint);
            return this;
        }

        public Builder softPreferences(List<String> preferences) {
            this.softPreferences.addAll(preferences);
            return this;
        }

        public Builder softPreference(String preference) {
            this.softPreferences.add(preference);
            return this;
        }

        public Builder positiveExample(String input, String output) {
            this.positiveExamples.add(new Example(input, output));
            return this;
        }

        public Builder positiveExample(String input, String output, String explanation) {
            this.positiveExamples.add(new Example(input, output, explanation));
            return this;
        }

        /**
         * Negative examples always take an explanation argument, but passing null still omits the
         * "Why it's bad" line.
         */
        public Builder negativeExample(String input, String badOutput, String whyBad) {
            this.negativeExamples.add(new Example(input, badOutput, whyBad));
            return this;
        }

        public Builder outputFormat(OutputFormat format) {
            this.outputFormat = format;
            return this;
        }

        public Builder stopCondition(String condition) {
            this.stopCondition = condition;
            return this;
        }

        public Builder process(List<String> steps) {
            // Appends after any steps added earlier with processStep, so numbering continues
            // across both methods.
            this.process.addAll(steps);
            return this;
        }

        public Builder processStep(String step) {
            this.process.add(step);
            return this;
        }

        public Builder verificationQuestions(int count) {
            // The int is autoboxed, so a zero count still counts as set and prints "Generate
            // exactly 0 verification questions."
            this.verificationQuestionCount = count;
            return this;
        }

        public Builder refinementPasses(int passes) {
            this.refinementPasses = passes;
            return this;
        }

        /**
         * Expects a fraction such as 0.7f, which enhance() multiplies by 100.
         */
        public Builder confidenceThreshold(float threshold) {
            this.confidenceThreshold = threshold;
            return this;
        }

        public PromptEnhancer build() {
            // This may be called repeatedly. Each call takes a fresh snapshot of the current
            // builder state.
            return new PromptEnhancer(this);
        }
    }
}
