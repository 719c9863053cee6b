package com.zalsavan.prompt.format;

import com.zalsavan.metadata.ToolExampleSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Renders rule-governance data — {@code mustAlways} / {@code mustNever}
 * constraints and worked {@link ToolExampleSpec} examples — into a prompt
 * string. Static, no I/O.
 */
public final class PromptFormat {

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private PromptFormat() {}

    /**
     * Render mustAlways and mustNever constraint blocks.
     * Appends at most two labelled blocks, each with {@code indent} prefix.
     * Inserts a blank line between the blocks only when both are non-empty.
     *
     * @param out       target {@link StringBuilder} — modified in place
     * @param mustAlways list of always-rules (may be null or empty)
     * @param mustNever  list of never-rules (may be null or empty)
     * @param indent     per-line prefix string, e.g. {@code "  "}
     */
    public static void renderConstraints(StringBuilder out,
                                          List<String> mustAlways,
                                          List<String> mustNever,
                                          String indent) {
        appendBlock(out, "Must always:", mustAlways, indent);
        // The blank line is added only when both blocks will be printed; if either is empty
        // nothing extra is written.
        if (!isEmpty(mustAlways) && !isEmpty(mustNever)) out.append("\n");
        appendBlock(out, "Must never:",  mustNever,  indent);
    }

    /** Overload for String[] callers. */
    public static void renderConstraints(StringBuilder out,
                                          String[] mustAlways,
                                          String[] mustNever,
                                          String indent) {
        // A null array stays null, which appendBlock treats the same as an empty list.
        renderConstraints(out,
                mustAlways == null ? null : Arrays.asList(mustAlways),
                mustNever  == null ? null : Arrays.asList(mustNever),
                indent);
    }

    private static void appendBlock(StringBuilder out, String header,
                                     List<String> rules, String indent) {
        // Null or empty rules print nothing, not even the header.
        if (isEmpty(rules)) return;
        // Each line begins with a newline, so the block joins right after whatever out already
        // holds.
        out.append("\n").append(indent).append(header);
        for (String c : rules) out.append("\n").append(indent).append("  - ").append(c);
    }

    private static boolean isEmpty(List<String> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Render worked examples, positive before negative, with explicit divider.
     * Skips entirely when no example has non-blank input.
     * Appends at most two labelled sections (Examples: then Avoid (anti-patterns):),
     * each prefixed with {@code indent}.
     *
     * @param out     target {@link StringBuilder} — modified in place
     * @param examples list of {@link ToolExampleSpec} values (may be null or empty)
     * @param indent   per-line prefix string
     */
    public static void renderExamples(StringBuilder out,
                                       List<ToolExampleSpec> examples,
                                       String indent) {
        if (examples == null || examples.isEmpty()) return;
        List<ToolExampleSpec> positives = new ArrayList<>();
        List<ToolExampleSpec> negatives = new ArrayList<>();
        for (ToolExampleSpec ex : examples) {
            // Null entries and blank inputs are dropped before sorting, so they never print a
            // bullet.
            if (ex == null || ex.getInput() == null || ex.getInput().isBlank()) continue;
            (ex.isPositive() ? positives : negatives).add(ex);
        }
        // If every example was dropped, nothing is written, not even a header.
        if (positives.isEmpty() && negatives.isEmpty()) return;

        if (!positives.isEmpty()) {
            out.append("\n").append(indent).append("Examples:");
            for (ToolExampleSpec ex : positives) appendPositiveBullet(out, ex, indent);
        }
        // A blank line separates the two sections only when both are present.
        if (!positives.isEmpty() && !negatives.isEmpty()) out.append("\n");
        if (!negatives.isEmpty()) {
            out.append("\n").append(indent).append("Avoid (anti-patterns):");
            for (ToolExampleSpec ex : negatives) appendNegativeBullet(out, ex, indent);
        }
    }

    private static void appendPositiveBullet(StringBuilder out,
                                              ToolExampleSpec ex,
                                              String indent) {
        out.append("\n").append(indent).append("  - ");
        if (ex.hasDescription()) out.append(ex.getDescription()).append(": ");
        out.append("input=").append(ex.getInput());
        if (ex.hasOutput()) out.append(" → output=").append(ex.getOutput());
    }

    private static void appendNegativeBullet(StringBuilder out,
                                              ToolExampleSpec ex,
                                              String indent) {
        out.append("\n").append(indent).append("  - ");
        if (ex.hasDescription()) out.append(ex.getDescription()).append(": ");
        out.append("input=").append(ex.getInput());
        String whyBad = ex.getWhyBad();
        // A null or blank whyBad leaves the bullet without a reason suffix.
        if (whyBad != null && !whyBad.isBlank()) out.append(" — Why bad: ").append(whyBad);
    }
}
