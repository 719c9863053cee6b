/*
 * Expands placeholders in a skill template in one left-to-right pass: $$ becomes a literal dollar,
 * $ARGUMENTS becomes all arguments joined by single spaces, $N becomes the zero-based Nth
 * argument, and ${NAME} becomes the env value. A missing argument or variable becomes empty text.
 */
package com.zalsavan.skills;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SkillSubstitution {

    /**
     * $$ is tried first, so '$$1' yields the literal text '$1' instead of substituting argument 1.
     */
    private static final Pattern PLACEHOLDER =
            Pattern.compile("\\$\\$|\\$ARGUMENTS|\\$(\\d+)|\\$\\{([A-Za-z_][A-Za-z0-9_]*)}");

    private SkillSubstitution() {
    }

    public static String apply(String template, List<String> arguments, Map<String, String> env) {
        Objects.requireNonNull(template, "template");
        Objects.requireNonNull(arguments, "arguments");
        Objects.requireNonNull(env, "env");
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder out = new StringBuilder(template.length());
        while (matcher.find()) {
            String token = matcher.group();
            String replacement;
            if ("$$".equals(token)) {
                // appendReplacement treats $ and backslash as special, hence the escape here and
                // quoteReplacement for every inserted value.
                replacement = "\\$";
            } else if ("$ARGUMENTS".equals(token)) {
                replacement = Matcher.quoteReplacement(String.join(" ", arguments));
            } else if (matcher.group(1) != null) {
                int idx = Integer.parseInt(matcher.group(1));
                replacement = idx < arguments.size()
                        ? Matcher.quoteReplacement(arguments.get(idx))
                        : "";
            } else {
                String variableName = matcher.group(2);
                String value = env.get(variableName);
                replacement = value == null ? "" : Matcher.quoteReplacement(value);
            }
            matcher.appendReplacement(out, replacement);
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
