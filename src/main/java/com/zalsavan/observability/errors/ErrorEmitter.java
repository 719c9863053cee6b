package com.zalsavan.observability.errors;

import com.zalsavan.exceptions.ZalsaVanException;
import com.zalsavan.observability.events.AgentContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Static helpers that turn a throwable into an ErrorReport.
 */
public final class ErrorEmitter {

    /**
     * Caps the cause walk so very long chains produce bounded reports.
     */
    private static final int MAX_CAUSE_DEPTH = 16;

    private ErrorEmitter() {}

    /**
     * Returns a {@link ErrorReport.Builder} pre-populated with all mechanically-derivable
     * fields from the supplied throwable and the ambient {@link AgentContext}, including a
     * default fingerprint. Callers may override {@code category} and {@code fingerprint}
     * before calling {@link ErrorReport.Builder#build()}.
     *
     * @param t the throwable to wrap; must not be null
     * @return a pre-populated builder
     */
    public static ErrorReport.Builder from(Throwable t) {
        Objects.requireNonNull(t, "throwable cannot be null");

        String stackDigest = StackTraceNormalizer.digest(t);
        // errorCode stays null for other throwables; ErrorReport later turns it into "".
        String errorCode = (t instanceof ZalsaVanException tex) ? tex.getErrorCode() : null;
        boolean retryable = (t instanceof ZalsaVanException tex) && tex.isRetryable();

        return ErrorReport.builder()
                .errorClass(t.getClass().getName())
                .errorCode(errorCode)
                .message(t.getMessage())
                .causeChain(flattenCauseChain(t))
                .retryable(retryable)
                .stackTraceDigest(stackDigest)
                .fullStackTrace(captureFullStack(t))
                .context(AgentContext.currentOptional().orElse(null))
                // Default fingerprint without high-cardinality attrs — caller overrides if needed.
                .fingerprint(ErrorFingerprint.of(
                        t.getClass().getName(), errorCode, stackDigest, Map.of()));
    }

    /**
     * Returns a fully-built {@link ErrorReport} with the supplied category and optional
     * additional attributes. Convenience over the {@link #from} builder for call sites
     * that already know the category.
     *
     * @param t                  the throwable; must not be null
     * @param category           high-level error classification; must not be null
     * @param attributes         free-form context attributes to attach
     * @param relevantAttributes {@code (key, value)} pairs that participate in the
     *                           fingerprint
     * @return a fully-populated {@link ErrorReport}
     */
    public static ErrorReport report(Throwable t, ErrorCategory category,
                                     Map<String, Object> attributes, Map<String, String> relevantAttributes) {
        Objects.requireNonNull(t, "throwable cannot be null");
        Objects.requireNonNull(category, "category cannot be null");

        String errorCode = (t instanceof ZalsaVanException tex) ? tex.getErrorCode() : null;
        String stackDigest = StackTraceNormalizer.digest(t);
        // Recomputes the digest so relevantAttributes enter the fingerprint; this replaces the
        // default set by from().
        String fp = ErrorFingerprint.of(t.getClass().getName(), errorCode, stackDigest,
                relevantAttributes != null ? relevantAttributes : Map.of());

        // Callers of from(t) directly keep category UNKNOWN unless they set it.
        return from(t)
                .category(category)
                .fingerprint(fp)
                .attributes(attributes != null ? attributes : Map.of())
                .build();
    }

    /**
     * Walks {@link Throwable#getCause()} from the supplied throwable down to its root cause,
     * up to {@link #MAX_CAUSE_DEPTH} entries, stopping at cycles.
     */
    static List<CauseInfo> flattenCauseChain(Throwable t) {
        List<CauseInfo> chain = new ArrayList<>();
        // Identity, not equals, so distinct throwables with equal state are each recorded and a
        // self-cause ends the walk.
        IdentityHashMap<Throwable, Boolean> seen = new IdentityHashMap<>();
        Throwable cursor = t;
        // Stops at null cause, 16 entries, or a throwable already seen, whichever comes first.
        while (cursor != null && chain.size() < MAX_CAUSE_DEPTH && !seen.containsKey(cursor)) {
            seen.put(cursor, Boolean.TRUE);
            chain.add(CauseInfo.of(cursor));
            cursor = cursor.getCause();
        }
        return chain;
    }

    private static String captureFullStack(Throwable t) {
        StringWriter sw = new StringWriter();
        // Closing the PrintWriter flushes into the StringWriter before it is read.
        try (PrintWriter pw = new PrintWriter(sw)) {
            t.printStackTrace(pw);
        }
        return sw.toString();
    }
}
