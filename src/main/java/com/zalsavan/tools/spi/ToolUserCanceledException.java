package com.zalsavan.tools.spi;

import java.util.Map;

/**
 * Thrown when a tool invocation was canceled.
 *
 * <p><b>Retryable: no.</b></p>
 */
public class ToolUserCanceledException extends ToolException {

    public enum CancelReason {
        /** Confirmation for the tool was denied. */
        CONFIRMATION_DENIED,
        /** A deadline was exceeded. */
        DEADLINE_EXCEEDED,
        /** The caller aborted explicitly. */
        EXPLICIT_ABORT
    }

    /**
     * May be null; the message then reads "UNKNOWN" but the attribute map has no "reason" key.
     */
    private final CancelReason reason;

    public ToolUserCanceledException(String toolName, CancelReason reason) {
        // Never carries a cause, and retryable=false even for DEADLINE_EXCEEDED, unlike
        // ToolTimeoutException.
        super("Tool '" + toolName + "' canceled: " + (reason != null ? reason.name() : "UNKNOWN"),
              /* cause */ null,
              ErrorType.CANCELLED,
              toolName,
              0,
              /* retryable */ false,
              reason != null ? Map.of("reason", reason.name()) : Map.of());
        this.reason = reason;
    }

    public CancelReason getReason() { return reason; }

    @Override
    public String getErrorCode() { return "ZALSAVAN-TOOL-CANCELED"; }
}
