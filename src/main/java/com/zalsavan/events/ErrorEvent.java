/*
 * Builds error events from a run id, a code string, a message and a details map, along with a
 * recoverable flag. The factories preset the code, details and flag for common cases. Only
 * recoverable and toolError set the flag to true.
 */
package com.zalsavan.events;

import java.time.Instant;
import java.util.Map;

/**
 * Error event for surfacing agent errors.
 *
 * @param runId run identifier associated with the error
 * @param code error code (e.g., TOOL_EXECUTION_FAILED, LLM_ERROR, TIMEOUT)
 * @param message human-readable error message
 * @param details additional error context
 * @param recoverable whether this error is recoverable
 */
public record ErrorEvent(
        String eventId,
        Instant timestamp,
        String runId,
        String code,
        String message,
        Map<String, Object> details,
        boolean recoverable
) implements ZalsaVanEvent {

    /** Standard error codes. */
    public static final String CODE_TOOL_EXECUTION_FAILED = "TOOL_EXECUTION_FAILED";
    /**
     * fromException, toolError, llmError and timeout fill in CODE_INTERNAL_ERROR,
     * CODE_TOOL_EXECUTION_FAILED, CODE_LLM_ERROR and CODE_TIMEOUT respectively.
     */
    public static final String CODE_LLM_ERROR = "LLM_ERROR";
    public static final String CODE_TIMEOUT = "TIMEOUT";
    public static final String CODE_VALIDATION_ERROR = "VALIDATION_ERROR";
    public static final String CODE_AUTHENTICATION_ERROR = "AUTHENTICATION_ERROR";
    public static final String CODE_RATE_LIMIT = "RATE_LIMIT";
    public static final String CODE_INTERNAL_ERROR = "INTERNAL_ERROR";

    /**
     * Non-recoverable with empty details. The code can be any string and is not checked against
     * the constants.
     */
    public static ErrorEvent of(String runId, String code, String message) {
        return new ErrorEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                runId,
                code,
                message,
                Map.of(),
                false
        );
    }

    /**
     * Same as of, but with recoverable set to true.
     */
    public static ErrorEvent recoverable(String runId, String code, String message) {
        return new ErrorEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                runId,
                code,
                message,
                Map.of(),
                true
        );
    }

    /**
     * Details are stored as passed, and recoverable stays false.
     */
    public static ErrorEvent withDetails(String runId, String code, String message, Map<String, Object> details) {
        return new ErrorEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                runId,
                code,
                message,
                details,
                false
        );
    }

    /**
     * The message is exception.getMessage(), which may be null. Details record the exception class
     * name and a length-limited stack trace.
     */
    public static ErrorEvent fromException(String runId, Exception exception) {
        return new ErrorEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                runId,
                CODE_INTERNAL_ERROR,
                exception.getMessage(),
                Map.of("exceptionType", exception.getClass().getName(),
                        "stackTrace", getStackTraceString(exception)),
                false
        );
    }

    /**
     * Marked recoverable, with toolName kept in details. Map.of throws NullPointerException if
     * toolName is null.
     */
    public static ErrorEvent toolError(String runId, String toolName, String message) {
        return new ErrorEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                runId,
                CODE_TOOL_EXECUTION_FAILED,
                message,
                Map.of("toolName", toolName),
                true
        );
    }

    /**
     * Delegates to of, so the event is non-recoverable with empty details.
     */
    public static ErrorEvent llmError(String runId, String message) {
        return of(runId, CODE_LLM_ERROR, message);
    }

    /**
     * timeout("r1", 5000) gives the message "Operation timed out after 5000ms" and details
     * {timeoutMs=5000}.
     */
    public static ErrorEvent timeout(String runId, long timeoutMs) {
        return new ErrorEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                runId,
                CODE_TIMEOUT,
                "Operation timed out after " + timeoutMs + "ms",
                Map.of("timeoutMs", timeoutMs),
                false
        );
    }

    /**
     * Appends one frame per line and checks the length after each append. The output can therefore
     * pass 2000 characters by at most one frame line before "... (truncated)" is added and the
     * loop stops.
     */
    private static String getStackTraceString(Exception e) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : e.getStackTrace()) {
            sb.append(element.toString()).append("\n");
            if (sb.length() > 2000) {
                sb.append("... (truncated)");
                break;
            }
        }
        return sb.toString();
    }
}
