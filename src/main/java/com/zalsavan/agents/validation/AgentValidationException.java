package com.zalsavan.agents.validation;

import com.zalsavan.exceptions.ZalsaVanException;

import java.util.stream.Collectors;

/**
 * Thrown when a {@link ValidationReport} contains at least one ERROR-severity
 * {@link ValidationIssue}.
 *
 * <p>This is a {@link ZalsaVanException} subtype (unchecked), so no
 * {@code throws} declaration is required at call sites.
 *
 * <p>The exception message contains a one-line summary plus a tabulation of
 * each error's code + message; the full structured report is available via
 * {@link #getReport()} for programmatic inspection.
 */
public class AgentValidationException extends ZalsaVanException {

    /**
     * Held as given; when the report is null, getReport() returns null while the message still
     * reads "no errors recorded".
     */
    private final ValidationReport report;

    public AgentValidationException(ValidationReport report) {
        // The message is built before the field is set, so formatMessage must stay static and read
        // only its argument.
        super(formatMessage(report), false);
        this.report = report;
    }

    public ValidationReport getReport() {
        return report;
    }

    private static String formatMessage(ValidationReport report) {
        // A null report or one with no errors still yields a message rather than failing
        // construction.
        if (report == null || report.errors().isEmpty()) {
            return "AgentBuilder validation failed (no errors recorded)";
        }
        // Each error becomes one indented line, "  [CODE] message", with " — fix: hint" appended
        // only when a fix is present.
        String body = report.errors().stream()
                .map(i -> "  [" + i.code() + "] " + i.message()
                        + i.fix().map(f -> " — fix: " + f).orElse(""))
                .collect(Collectors.joining("\n"));
        return "AgentBuilder validation failed ("
                + report.errors().size() + " error(s)):\n" + body;
    }
}
