/*
 * Turns include/exclude path selectors into anchored regex patterns and applies them to '/'-joined
 * relative path keys. Each compile method strips the selector and rejects a blank one. It then
 * translates the glob one character at a time in toRegex, and any unsupported token throws
 * IllegalArgumentException naming the selector. For matching, the key and every selector go
 * through the same case folding, so letter case is ignored. matches compiles each selector on each
 * call, and a key passes when it hits some include and no exclude.
 */
package com.zalsavan.rag;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Minimal glob matcher for include/exclude selectors.
 *
 * <p>The supported syntax is deliberately small and cross-platform: {@code /}
 * separates path segments, {@code *} matches characters within a segment,
 * {@code **} crosses directories, {@code ?} matches one non-separator
 * character, and {@code {a,b}} matches one alternative. Hidden files are not
 * special.
 */
public final class IngestionPathSelector {

    /**
     * Code points compared against the result of Character.toLowerCase in foldCodePoint; the final
     * form is rewritten to the ordinary one.
     */
    private static final int FINAL_SIGMA = 962;
    private static final int SIGMA = 963;

    private IngestionPathSelector() {}

    /** Compile a selector to a full-path pattern. */
    public static Pattern compile(String glob) {
        var selector = requireSelector(glob);
        return Pattern.compile(toRegex(selector, true));
    }

    /** Compile a selector without {@code {a,b}} alternatives. */
    public static Pattern compileIgnoreFileSelector(String glob) {
        var selector = requireSelector(glob);
        return Pattern.compile(toRegex(selector, false));
    }

    /** Compile a case-folded selector, to be matched against a {@linkplain #foldCase folded} path. */
    public static Pattern compileIgnoringCase(String glob) {
        var selector = requireSelector(glob);
        // Result discarded: translating the selector as written first means an invalid selector is
        // reported in its original spelling, not its folded form.
        toRegex(selector, true);
        return Pattern.compile(toRegex(foldCase(selector), true));
    }

    /**
     * Lower-case folding used for selector matching.
     *
     * <p>Final sigma folds to sigma, so all three sigma forms share one
     * identity.
     */
    public static String foldCase(String text) {
        Objects.requireNonNull(text, "text");
        var folded = new StringBuilder(text.length());
        // Works per code point, not per char, so a supplementary character is lower-cased as one
        // unit.
        text.codePoints().forEach(codePoint ->
                folded.appendCodePoint(foldCodePoint(codePoint)));
        return folded.toString();
    }

    private static int foldCodePoint(int codePoint) {
        var lowerCase = Character.toLowerCase(codePoint);
        return lowerCase == FINAL_SIGMA
                ? SIGMA
                : lowerCase;
    }

    /** Test a filesystem path by its portable '/' relative-path key. */
    public static boolean matches(Path relativePath,
                                  List<String> include, List<String> exclude) {
        return matches(relativeKey(relativePath), include, exclude);
    }

    /** Test a portable relative-path key with the public empty-means-all include rule. */
    public static boolean matches(String relativeKey,
                                  List<String> include, List<String> exclude) {
        var path = foldCase(Objects.requireNonNull(relativeKey, "relativeKey"));
        // A null or empty include list admits every key; only a non-empty list must be hit.
        if (include != null && !include.isEmpty()) {
            var included = false;
            for (var glob : include) {
                if (compileIgnoringCase(glob).matcher(path).matches()) {
                    included = true;
                    break;
                }
            }
            if (!included) return false;
        }
        // Excludes win over includes: one exclude hit rejects a key already admitted.
        if (exclude != null) {
            for (var glob : exclude) {
                if (compileIgnoringCase(glob).matcher(path).matches()) return false;
            }
        }
        return true;
    }

    /** Portable relative-path key using {@code /} regardless of native separator. */
    public static String relativeKey(Path relativePath) {
        Objects.requireNonNull(relativePath, "relativePath");
        var key = new StringBuilder();
        // Iterating a Path yields its name elements without the root, so native separators never
        // reach the key.
        for (var part : relativePath) {
            if (key.length() > 0) key.append('/');
            key.append(part.toString());
        }
        return key.toString();
    }

    static String requireSelector(String glob) {
        if (glob == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        var selector = glob.strip();
        if (selector.isEmpty()) {
            throw new IllegalArgumentException("selector must not be blank");
        }
        return selector;
    }

    private static String toRegex(String glob, boolean braces) {
        // Anchored at both ends, so a selector must cover the whole key, not a part of it.
        var regex = new StringBuilder("^");
        var inGroup = false;
        // Group state for error messages: '{}' closes with no alternatives and reports an empty
        // group, while '{a,}' reports an empty alternative.
        var closedAlternatives = 0;
        var alternativeEmpty = false;
        for (var i = 0; i < glob.length(); i++) {
            var c = glob.charAt(i);
            if (!braces && (c == '{' || c == '}')) {
                throw invalid(glob, "'" + c + "' is not part of the *, **, ? contract");
            }
            if (c == '{') {
                if (inGroup) throw invalid(glob, "nested '{' is not supported");
                inGroup = true;
                closedAlternatives = 0;
                alternativeEmpty = true;
                regex.append("(?:");
            } else if (c == '}') {
                if (!inGroup) throw invalid(glob, "'}' has no matching '{'");
                if (alternativeEmpty) {
                    throw invalid(glob, closedAlternatives == 0
                            ? "'{}' is an empty group"
                            : "a brace alternative is empty");
                }
                inGroup = false;
                regex.append(')');
            } else if (c == ',' && inGroup) {
                if (alternativeEmpty) {
                    throw invalid(glob, "a brace alternative is empty");
                }
                closedAlternatives++;
                alternativeEmpty = true;
                regex.append('|');
            } else {
                alternativeEmpty = false;
                if (c == '*') {
                    // Count the run of stars starting here to tell '*', '**' and the rejected
                    // '***' apart.
                    var stars = 1;
                    while (i + stars < glob.length() && glob.charAt(i + stars) == '*') {
                        stars++;
                    }
                    if (stars > 2) {
                        throw invalid(glob, "'***' is not a glob token");
                    }
                    if (stars == 2) {
                        var next = i + 2;
                        if (next < glob.length() && glob.charAt(next) == '/') {
                            regex.append("(?:.*/)?");
                            // the loop step moves past the '/'
                            i = next;
                        } else {
                            // A bare '**' is allowed at the end of the selector, or inside a group
                            // just before ',' or '}' when that group closes at the end or before
                            // '/', as in 'docs/{**,x}/y'.
                            var segmentEnd = next == glob.length()
                                    || inGroup
                                    && (glob.charAt(next) == ',' || glob.charAt(next) == '}')
                                    && groupEndsSegment(glob, next);
                            if (!segmentEnd) {
                                throw invalid(glob, "'**' may only stand as a path segment");
                            }
                            regex.append(".*");
                            // the loop step lands on the character after '**'
                            i = next - 1;
                        }
                    } else {
                        // '*' here and '?' below exclude '/', so neither crosses a segment
                        // boundary.
                        regex.append("[^/]*");
                    }
                    continue;
                }
                if (c == '?') regex.append("[^/]");
                else if (c == '[' || c == ']' || c == '\\') {
                    throw invalid(glob,
                            "'" + c + "' is not part of the *, **, ?"
                                    + (braces ? ", {a,b}" : "") + " contract");
                }
                else regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        if (inGroup) throw invalid(glob, "'{' has no matching '}'");
        return regex.append('$').toString();
    }

    private static boolean groupEndsSegment(String glob, int from) {
        // Finds the first '}' at or after from; with none the group is unclosed, and toRegex then
        // throws at its end-of-selector check.
        var close = glob.indexOf('}', from);
        return close < 0
                || close + 1 == glob.length()
                || glob.charAt(close + 1) == '/';
    }

    private static IllegalArgumentException invalid(String glob, String reason) {
        return new IllegalArgumentException("invalid selector '" + glob + "': " + reason);
    }
}
