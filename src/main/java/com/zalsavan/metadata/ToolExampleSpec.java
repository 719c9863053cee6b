/*
 * Holds one tool example as five immutable values, filled either from a @ToolExample annotation or
 * from plain arguments where null strings become empty strings. toFormattedString renders it as a
 * labelled prompt block, and hasDescription, hasOutput and the negative flag decide which of its
 * optional lines appear.
 */
package com.zalsavan.metadata;

import com.zalsavan.annotations.ToolExample;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Specification of a {@code @ToolExample}: description, input, output,
 * negative flag and why-bad explanation of a positive or negative example.
 */
@Getter
@EqualsAndHashCode
@ToString
public class ToolExampleSpec {
    private final String description;
    private final String input;
    private final String output;
    private final boolean negative;
    private final String whyBad;

    public ToolExampleSpec(ToolExample annotation) {
        this.description = annotation.description();
        this.input = annotation.input();
        this.output = annotation.output();
        this.negative = annotation.negative();
        this.whyBad = annotation.whyBad();
    }

    public ToolExampleSpec(String description, String input, String output,
                           boolean negative, String whyBad) {
        // Null strings become "" so hasDescription, hasOutput and toFormattedString can call
        // isEmpty without null checks.
        this.description = description != null ? description : "";
        this.input = input != null ? input : "";
        this.output = output != null ? output : "";
        this.negative = negative;
        this.whyBad = whyBad != null ? whyBad : "";
    }

    public static ToolExampleSpec from(ToolExample annotation) {
        return new ToolExampleSpec(annotation);
    }

    public boolean hasDescription() {
        return !description.isEmpty();
    }

    public boolean hasOutput() {
        return !output.isEmpty();
    }

    public boolean isPositive() {
        return !negative;
    }

    /**
     * Formatted representation for prompt generation.
     */
    public String toFormattedString() {
        // A negative example with description "wrong unit", input "5", empty output and whyBad
        // "uses feet" renders "BAD EXAMPLE - wrong unit:", "  Input: 5" and "  Why bad: uses
        // feet", each followed by a newline.
        StringBuilder sb = new StringBuilder();
        if (negative) {
            sb.append("BAD EXAMPLE");
        } else {
            sb.append("GOOD EXAMPLE");
        }
        if (hasDescription()) {
            sb.append(" - ").append(description);
        }
        sb.append(":\n");
        // The input line is always written, even when input is empty.
        sb.append("  Input: ").append(input).append("\n");
        if (hasOutput()) {
            sb.append("  Output: ").append(output).append("\n");
        }
        // whyBad is printed only for negative examples; a positive one never shows it, even when
        // set.
        if (negative && !whyBad.isEmpty()) {
            sb.append("  Why bad: ").append(whyBad).append("\n");
        }
        return sb.toString();
    }
}
