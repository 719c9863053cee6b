package com.zalsavan.rag;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The structural-path vocabulary: the jsonpath subset in which a {@link DocumentBlock} carries
 * its position ({@code $.sections[2].table[0][3]}, {@code $['unicode@2.3'].body}) and a
 * {@code select} names a slice of it.
 *
 * <p>Path segments are produced by {@link #property} and {@link #index}; a {@code select} is
 * matched by string prefix on a path boundary.
 */
public final class StructuralPath {

    private StructuralPath() {
    }

    /**
     * One object member, appended to a path: the dotted form for a name that is a plain
     * identifier, the bracketed quoted form otherwise.
     */
    public static String property(String name) {
        Objects.requireNonNull(name, "name");
        // Only ASCII identifiers take the dotted form. Anything else, including digit-led names,
        // empty names and dots, is bracketed: "a.b" becomes ['a.b'], and "" becomes [''].
        if (name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            return "." + name;
        }
        // The capacity of 4 covers the fixed ['  '] wrapper. Escapes can make the result longer
        // than that.
        var escaped = new StringBuilder(name.length() + 4).append("['");
        for (int i = 0; i < name.length(); i++) {
            char character = name.charAt(i);
            switch (character) {
                case '\\' -> escaped.append("\\\\");
                case '\'' -> escaped.append("\\'");
                case '\n' -> escaped.append("\\n");
                case '\r' -> escaped.append("\\r");
                case '\t' -> escaped.append("\\t");
                case '\b' -> escaped.append("\\b");
                case '\f' -> escaped.append("\\f");
                default -> {
                    if (Character.isISOControl(character)) {
                        escaped.append(String.format(Locale.ROOT, "\\u%04x", (int) character));
                    } else {
                        escaped.append(character);
                    }
                }
            }
        }
        return escaped.append("']").toString();
    }

    /** One array element, appended to a path. */
    public static String index(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("index must not be negative");
        }
        return "[" + index + "]";
    }

    /**
     * The selection predicate: whether {@code path} lies at or below {@code selector} on a
     * segment boundary ({@code .}, {@code [} or {@code /}) — so the selector
     * {@code $.sections} selects {@code $.sections[0].title}, never {@code $.sections2}.
     * A blank selector selects every path.
     */
    public static boolean selects(String selector, String path) {
        String prefix = Objects.requireNonNull(selector, "selector").strip();
        Objects.requireNonNull(path, "path");
        // The selector is stripped but the path is not, so whitespace around a path counts as part
        // of it.
        if (prefix.isEmpty() || path.equals(prefix)) {
            return true;
        }
        if (!path.startsWith(prefix)) {
            return false;
        }
        // A path longer than the prefix always has a character here, because equal strings
        // returned above.
        char next = path.charAt(prefix.length());
        // A boundary is required so that $.sections does not match $.sections2. A selector ending
        // in a separator, such as "$.a.", needs one more separator after it to match.
        return next == '.' || next == '[' || next == '/';
    }

    /**
     * Narrows an extracted document to the blocks a {@code select} names. A blank selector
     * returns the document as extracted; a selector naming nothing is rejected rather than
     * producing an empty document.
     */
    public static ExtractedDocument select(ExtractedDocument document, String selector) {
        Objects.requireNonNull(document, "document");
        String prefix = Objects.requireNonNull(selector, "selector").strip();
        if (prefix.isEmpty()) {
            return document;
        }
        var kept = document.blocks().stream()
                .filter(block -> selects(prefix, block.structuralPath()))
                .toList();
        if (kept.isEmpty()) {
            throw matchesNoBlock(prefix, document.id());
        }
        // The text is rebuilt by joining the kept blocks with newlines in document order. Id,
        // format, media type, source and metadata are taken unchanged from the original.
        return new ExtractedDocument(
                document.id(),
                kept.stream().map(DocumentBlock::content).collect(Collectors.joining("\n")),
                document.format(),
                document.mediaType(),
                document.source(),
                document.metadata(),
                kept);
    }

    /**
     * A blank selector passes; a set one is rejected with the same
     * {@code IllegalArgumentException} {@link #select} raises for a selector matching nothing.
     */
    public static void requireBlankForEmpty(String selector, String documentId) {
        // A null documentId is only checked when the selector is set; a blank selector returns
        // before the check.
        String prefix = Objects.requireNonNull(selector, "selector").strip();
        if (!prefix.isEmpty()) {
            throw matchesNoBlock(prefix, Objects.requireNonNull(documentId, "documentId"));
        }
    }

    private static IllegalArgumentException matchesNoBlock(String prefix, String documentId) {
        return new IllegalArgumentException(
                "select '" + prefix + "' matches no block of " + documentId);
    }
}
