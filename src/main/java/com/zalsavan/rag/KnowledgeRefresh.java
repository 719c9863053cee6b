/*
 * Turns a refresh setting into an interval: blank text means off (empty), short forms such as 30s
 * are tried first, and anything else goes to Duration.parse. Parse failures and negative results
 * become one IllegalArgumentException.
 */
package com.zalsavan.rag;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/** Parser for the refresh interval grammar. */
final class KnowledgeRefresh {

    /**
     * Digits and one unit letter only, with no sign or spaces; '1d' falls through to
     * Duration.parse and fails.
     */
    private static final Pattern SHORT_FORM = Pattern.compile("([0-9]+)([smh])");

    private KnowledgeRefresh() {}

    static Optional<Duration> parse(String value) {
        var written = Objects.requireNonNull(value, "refresh").strip();
        if (written.isEmpty()) return Optional.empty();
        Duration interval;
        try {
            // Lower-cased only for the short-form test, so '5M' is five minutes; Duration.parse
            // gets the text as written.
            interval = shortForm(written.toLowerCase(Locale.ROOT));
            if (interval == null) interval = Duration.parse(written);
        } catch (DateTimeParseException
                 | ArithmeticException
                 | NumberFormatException invalid) {
            throw invalid(written, invalid);
        }
        // Zero passes; 'PT-5M' parses but is refused here.
        if (interval.isNegative()) throw invalid(written, null);
        return Optional.of(interval);
    }

    private static Duration shortForm(String written) {
        var matcher = SHORT_FORM.matcher(written);
        if (!matcher.matches()) return null;
        var amount = Long.parseLong(matcher.group(1));
        return switch (matcher.group(2)) {
            case "s" -> Duration.ofSeconds(amount);
            case "m" -> Duration.ofMinutes(amount);
            default -> Duration.ofHours(amount);
        };
    }

    private static IllegalArgumentException invalid(String written, RuntimeException cause) {
        return new IllegalArgumentException("refresh '" + written + "' is not an interval:"
                + " write 30s, 5m, 1h or an ISO-8601 duration such as PT5M," + " zero or more;"
                + " leave it blank to turn refresh off",
            cause);
    }
}
