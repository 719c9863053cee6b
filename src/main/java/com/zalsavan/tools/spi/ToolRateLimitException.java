/*
 * Carries a rate-limit failure for a named tool. It is always marked retryable with status 429,
 * and its attributes hold whichever of the retry delay and remaining budget were given. Either
 * value may be null, and the getters wrap them in Optional.
 */
package com.zalsavan.tools.spi;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Thrown when a tool was rate-limited by its target (downstream API,
 * remote service, or user-quota).
 *
 * <p><b>Retryable: yes</b> (after {@link #getRetryAfter()}).</p>
 */
public class ToolRateLimitException extends ToolException {

    private final Duration retryAfter;
    private final Integer remainingBudget;

    /**
     * Delegates with a null budget, so no remainingBudget attribute is recorded.
     */
    public ToolRateLimitException(String toolName, Duration retryAfter) {
        this(toolName, retryAfter, null);
    }

    public ToolRateLimitException(String toolName,
                                   Duration retryAfter,
                                   Integer remainingBudget) {
        super("Tool '" + toolName + "' rate-limited"
                + (retryAfter != null ? "; retry after " + retryAfter : ""),
              null,
              ErrorType.RATE_LIMITED,
              toolName,
              429,
              /* retryable */ true,
              buildAttrs(retryAfter, remainingBudget));
        this.retryAfter = retryAfter;
        this.remainingBudget = remainingBudget;
    }

    public Optional<Duration> getRetryAfter()         { return Optional.ofNullable(retryAfter); }
    public Optional<Integer>  getRemainingBudget()    { return Optional.ofNullable(remainingBudget); }

    @Override
    public long getSuggestedRetryDelayMs() {
        // A supplied delay wins and is clamped at zero, so a negative Duration yields 0 ms. With
        // no delay, the superclass suggestion is used.
        return retryAfter != null
                ? Math.max(0L, retryAfter.toMillis())
                : super.getSuggestedRetryDelayMs();
    }

    @Override
    public String getErrorCode() { return "ZALSAVAN-TOOL-RATE-LIMIT"; }

    /**
     * Null inputs are simply left out. For example, a 2-second delay with a null budget yields
     * only retryAfterMs=2000.
     */
    private static Map<String, Object> buildAttrs(Duration retryAfter, Integer budget) {
        Map<String, Object> m = new HashMap<>();
        if (retryAfter != null)    m.put("retryAfterMs", retryAfter.toMillis());
        if (budget != null)        m.put("remainingBudget", budget);
        return m;
    }
}
