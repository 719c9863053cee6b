/*
 * Reports a tool that ran past its deadline, flagged retryable with status 0. A null deadline
 * removes both the bracketed duration from the message and the deadlineMs attribute. A 5-second
 * deadline records deadlineMs=5000.
 */
package com.zalsavan.tools.spi;

import java.time.Duration;
import java.util.Map;

/**
 * Thrown when a tool's execution exceeded its deadline.
 *
 * <p><b>Retryable: yes</b>.</p>
 */
public class ToolTimeoutException extends ToolException {

    private final Duration deadline;

    public ToolTimeoutException(String toolName, Duration deadline) {
        this(toolName, deadline, null);
    }

    public ToolTimeoutException(String toolName,
                                 Duration deadline,
                                 Throwable cause) {
        super("Tool '" + toolName + "' exceeded deadline"
                + (deadline != null ? " (" + deadline + ")" : ""),
              cause,
              ErrorType.TIMEOUT,
              toolName,
              0,
              /* retryable */ true,
              deadline != null ? Map.of("deadlineMs", deadline.toMillis()) : Map.of());
        this.deadline = deadline;
    }

    /**
     * Returns null when the exception was built without a deadline.
     */
    public Duration getDeadline() { return deadline; }

    @Override
    public String getErrorCode() { return "ZALSAVAN-TOOL-TIMEOUT"; }
}
