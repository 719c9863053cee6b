/*
 * Records how a decision was reached: ordered reasoning steps, the alternatives weighed, a
 * summary, a rationale, a confidence score, assumptions and uncertainties. A mutable Builder
 * collects these through chained calls, and build copies its lists into unmodifiable ones, after
 * which the object does not change. explain turns the stored summary, steps, alternatives,
 * confidence and uncertainties into a plain-text report. The confidence helpers classify the score
 * against fixed thresholds.
 */
package com.zalsavan.context.decision;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Reasoning trace showing how the decision was made.
 *
 * <p>The explainability infrastructure - captures:
 * <ul>
 *   <li>Step-by-step reasoning chain</li>
 *   <li>Alternatives considered and why they were rejected</li>
 *   <li>Confidence levels and uncertainties</li>
 *   <li>Key assumptions and inferences</li>
 * </ul>
 */
public final class DecisionReasoning {

    private final List<ReasoningStep> steps;
    private final List<Alternative> consideredAlternatives;
    private final String summary;
    /**
     * The builder rejects values below 0.0 or above 1.0 and defaults to 1.0 when confidence is
     * never set.
     */
    private final double confidence;
    private final String rationale;
    private final List<String> assumptions;
    private final List<String> uncertainties;

    private DecisionReasoning(Builder builder) {
        // List.copyOf throws NullPointerException on a null element, which can only arrive through
        // the list-taking builder methods.
        this.steps = List.copyOf(builder.steps);
        this.consideredAlternatives = List.copyOf(builder.consideredAlternatives);
        this.summary = builder.summary;
        this.confidence = builder.confidence;
        this.rationale = builder.rationale;
        this.assumptions = List.copyOf(builder.assumptions);
        this.uncertainties = List.copyOf(builder.uncertainties);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Simple reasoning with just a summary.
     */
    public static DecisionReasoning simple(String summary, double confidence) {
        // Steps, alternatives, assumptions and uncertainties stay empty; a confidence outside 0.0
        // to 1.0 throws IllegalArgumentException from the builder.
        return builder()
            .summary(summary)
            .confidence(confidence)
            .build();
    }

    public List<ReasoningStep> getSteps() {
        return steps;
    }

    public List<Alternative> getConsideredAlternatives() {
        return consideredAlternatives;
    }

    public String getSummary() {
        return summary;
    }

    public double getConfidence() {
        return confidence;
    }

    public String getRationale() {
        return rationale;
    }

    public List<String> getAssumptions() {
        return assumptions;
    }

    public List<String> getUncertainties() {
        return uncertainties;
    }

    /**
     * Check if this was a high-confidence decision (>=0.9).
     */
    public boolean isHighConfidence() {
        // The two thresholds leave a middle band: 0.8 is neither high nor low, 0.9 is high and
        // 0.69 is low.
        return confidence >= 0.9;
    }

    /**
     * Check if this was a low-confidence decision (<0.7).
     */
    public boolean isLowConfidence() {
        return confidence < 0.7;
    }

    /**
     * Check if alternatives were considered.
     */
    public boolean hasAlternatives() {
        return !consideredAlternatives.isEmpty();
    }

    /**
     * Check if there are uncertainties.
     */
    public boolean hasUncertainties() {
        return !uncertainties.isEmpty();
    }

    /**
     * Get the number of reasoning steps.
     */
    public int getStepCount() {
        return steps.size();
    }

    /**
     * Generate a human-readable explanation.
     */
    public String explain() {
        // Sections are added in a fixed order, each only when it has content, except the
        // confidence line, which always appears; rationale and assumptions are not part of the
        // text. Lines end with "\n" rather than the platform line separator.
        var sb = new StringBuilder();

        if (summary != null && !summary.isBlank()) {
            sb.append("Decision: ").append(summary).append("\n\n");
        }

        if (!steps.isEmpty()) {
            sb.append("Reasoning steps:\n");
            for (int i = 0; i < steps.size(); i++) {
                // Numbering starts at 1, so the first step prints as "1. " followed by its
                // description.
                sb.append(String.format("%d. %s\n", i + 1, steps.get(i).description()));
            }
            sb.append("\n");
        }

        if (!consideredAlternatives.isEmpty()) {
            sb.append("Alternatives considered:\n");
            for (var alt : consideredAlternatives) {
                // Alternatives print the same way whether rejected or not; an empty reason leaves
                // nothing after the colon.
                sb.append(String.format("- %s: %s\n", alt.name(), alt.reason()));
            }
            sb.append("\n");
        }

        // Scales the score to a whole percentage; for example, confidence 0.75 prints "Confidence:
        // 75%", where %% emits a literal percent sign.
        sb.append(String.format("Confidence: %.0f%%\n", confidence * 100));

        if (!uncertainties.isEmpty()) {
            // The leading newline separates this block from the confidence line.
            sb.append("\nUncertainties:\n");
            for (var uncertainty : uncertainties) {
                sb.append("- ").append(uncertainty).append("\n");
            }
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        return "DecisionReasoning{" +
               "steps=" + steps.size() +
               ", alternatives=" + consideredAlternatives.size() +
               ", confidence=" + confidence +
               ", summary='" + summary + '\'' +
               '}';
    }

    /**
     * Individual step in the reasoning chain.
     */
    public record ReasoningStep(
        String description,
        String type,
        Map<String, Object> details
    ) {
        /**
         * Description is required; a null type becomes "inference" and null details become an
         * empty map. Map.copyOf makes details unmodifiable and throws on null keys or values.
         */
        public ReasoningStep {
            Objects.requireNonNull(description, "Step description cannot be null");
            type = type != null ? type : "inference";
            details = details != null ? Map.copyOf(details) : Map.of();
        }

        public static ReasoningStep of(String description) {
            return new ReasoningStep(description, "inference", Map.of());
        }

        public static ReasoningStep of(String description, String type) {
            return new ReasoningStep(description, type, Map.of());
        }
    }

    /**
     * Alternative that was considered but not selected.
     */
    public record Alternative(
        String name,
        String reason,
        boolean rejected
    ) {
        /**
         * Name is required; a null reason becomes an empty string, so explain never prints "null"
         * for it.
         */
        public Alternative {
            Objects.requireNonNull(name, "Alternative name cannot be null");
            reason = reason != null ? reason : "";
        }

        public static Alternative rejected(String name, String reason) {
            return new Alternative(name, reason, true);
        }

        public static Alternative considered(String name, String reason) {
            return new Alternative(name, reason, false);
        }
    }

    /**
     * Builder for constructing DecisionReasoning instances.
     */
    public static class Builder {
        private final List<ReasoningStep> steps = new ArrayList<>();
        private final List<Alternative> consideredAlternatives = new ArrayList<>();
        private String summary;
        /**
         * This default applies when confidence is never called, so a reasoning built without one
         * counts as high confidence.
         */
        private double confidence = 1.0;
        private String rationale;
        private final List<String> assumptions = new ArrayList<>();
        private final List<String> uncertainties = new ArrayList<>();

        public Builder step(ReasoningStep step) {
            if (step != null) {
                this.steps.add(step);
            }
            return this;
        }

        public Builder step(String description) {
            return step(ReasoningStep.of(description));
        }

        public Builder step(String description, String type) {
            return step(ReasoningStep.of(description, type));
        }

        /**
         * Appends without filtering; a null element is only caught when build copies the list.
         */
        public Builder steps(List<ReasoningStep> steps) {
            if (steps != null) {
                this.steps.addAll(steps);
            }
            return this;
        }

        public Builder alternative(Alternative alternative) {
            if (alternative != null) {
                this.consideredAlternatives.add(alternative);
            }
            return this;
        }

        /**
         * Records the alternative with rejected set to false; rejectedAlternative marks it as
         * rejected.
         */
        public Builder alternative(String name, String reason) {
            return alternative(Alternative.considered(name, reason));
        }

        public Builder rejectedAlternative(String name, String reason) {
            return alternative(Alternative.rejected(name, reason));
        }

        public Builder alternatives(List<Alternative> alternatives) {
            if (alternatives != null) {
                this.consideredAlternatives.addAll(alternatives);
            }
            return this;
        }

        public Builder summary(String summary) {
            this.summary = summary;
            return this;
        }

        public Builder confidence(double confidence) {
            // Both bounds are inclusive, so 0.0 and 1.0 pass while 1.01 throws, and the throw
            // happens before the earlier value is replaced.
            if (confidence < 0.0 || confidence > 1.0) {
                throw new IllegalArgumentException("Confidence must be between 0.0 and 1.0");
            }
            this.confidence = confidence;
            return this;
        }

        public Builder rationale(String rationale) {
            this.rationale = rationale;
            return this;
        }

        public Builder assumption(String assumption) {
            // Null or blank entries are skipped here, while the list-taking assumptions method
            // appends whatever it is given; uncertainty and uncertainties follow the same pattern.
            if (assumption != null && !assumption.isBlank()) {
                this.assumptions.add(assumption);
            }
            return this;
        }

        public Builder assumptions(List<String> assumptions) {
            if (assumptions != null) {
                this.assumptions.addAll(assumptions);
            }
            return this;
        }

        public Builder uncertainty(String uncertainty) {
            if (uncertainty != null && !uncertainty.isBlank()) {
                this.uncertainties.add(uncertainty);
            }
            return this;
        }

        public Builder uncertainties(List<String> uncertainties) {
            if (uncertainties != null) {
                this.uncertainties.addAll(uncertainties);
            }
            return this;
        }

        public DecisionReasoning build() {
            return new DecisionReasoning(this);
        }
    }
}
