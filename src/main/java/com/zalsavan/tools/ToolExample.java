package com.zalsavan.tools;

import java.util.Objects;

/**
 * Example input/output pair for a tool usage.
 * Shows the LLM how to use the tool with concrete examples.
 *
 * @param input Example query/input from user
 * @param description What this example demonstrates
 * @param expectedOutput Optional expected output (for output-format tools)
 * @param category Optional categorization for grouping
 */
public record ToolExample(
    String input,
    String description,
    String expectedOutput,
    String category
) {
    /**
     * Constructor with validation.
     */
    public ToolExample {
        // Only input and description are required; expectedOutput and category may stay null,
        // which the factories rely on.
        Objects.requireNonNull(input, "input cannot be null");
        Objects.requireNonNull(description, "description cannot be null");
    }

    /**
     * Factory method for simple example without expected output.
     */
    public static ToolExample of(String input, String description) {
        return new ToolExample(input, description, null, null);
    }

    /**
     * Factory method with expected output.
     */
    public static ToolExample withOutput(String input, String description, String expectedOutput) {
        return new ToolExample(input, description, expectedOutput, null);
    }

    /**
     * Factory method with category.
     */
    public static ToolExample categorized(String input, String description, String category) {
        return new ToolExample(input, description, null, category);
    }

    /**
     * Builder for complex examples.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder pattern for ToolExample.
     */
    public static class Builder {
        private String input;
        private String description;
        private String expectedOutput;
        private String category;

        public Builder input(String input) {
            this.input = input;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder expectedOutput(String expectedOutput) {
            this.expectedOutput = expectedOutput;
            return this;
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        /**
         * Fields left unset stay null, so a builder without input or description fails here with
         * NullPointerException.
         */
        public ToolExample build() {
            return new ToolExample(input, description, expectedOutput, category);
        }
    }

    /**
     * Format example for LLM consumption.
     */
    public String format() {
        StringBuilder sb = new StringBuilder();
        sb.append("Input: ").append(input);

        // The null check cannot trigger after construction; an empty description is still skipped
        // so no bare arrow line appears.
        if (description != null && !description.isEmpty()) {
            sb.append("\n  → ").append(description);
        }

        if (expectedOutput != null && !expectedOutput.isEmpty()) {
            sb.append("\n  Output: ").append(expectedOutput);
        }

        return sb.toString();
    }

    /**
     * Format as single line (for compact display).
     */
    public String formatCompact() {
        // Unlike format(), an empty but non-null expectedOutput is still used here, giving a
        // trailing arrow with nothing after it.
        if (expectedOutput != null) {
            return String.format("\"%s\" → %s", input, expectedOutput);
        }
        return String.format("\"%s\" (%s)", input, description);
    }
}
