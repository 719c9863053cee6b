/*
 * Wraps an unclassified tool failure as non-retryable with ErrorType UNKNOWN. An explicit message
 * is used as is. Otherwise the message is built from the tool name and the cause's simple class
 * name, or "unknown" when there is no cause. causeType records the cause's fully qualified class
 * name.
 */
package com.zalsavan.tools.spi;

import java.util.Map;

/**
 * Catch-all for unclassified tool failures.
 *
 * <p><b>Retryable: no</b>.</p>
 */
public class ToolUnexpectedException extends ToolException {

    public ToolUnexpectedException(String toolName,
                                    String message,
                                    Throwable cause) {
        super(message != null
                      ? message
                      : "Tool '" + toolName + "' failed unexpectedly: "
                          + (cause != null ? cause.getClass().getSimpleName() : "unknown"),
              cause,
              ErrorType.UNKNOWN,
              toolName,
              0,
              /* retryable */ false,
              cause != null ? Map.of("causeType", cause.getClass().getName()) : Map.of());
    }

    @Override
    public String getErrorCode() { return "ZALSAVAN-TOOL-UNEXPECTED"; }
}
