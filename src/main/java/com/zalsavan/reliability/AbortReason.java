package com.zalsavan.reliability;

/**
 * Closed enum of terminal-abort causes a {@link ResumableRun} surfaces to the
 * caller in {@link Outcome.Aborted}.
 */
public enum AbortReason {

    /**
     * Caller explicitly requested a stop via
     * {@link ResumableRun#abort(String, AbortReason)}.
     */
    USER_REQUESTED,

    /**
     * Spend reported by the configured {@code costMonitor} reached or
     * exceeded the cost ceiling declared on the {@link RunConfig}.
     */
    BUDGET_EXHAUSTED,

    /**
     * The progress-timeout window expired between two consecutive step
     * boundaries — i.e. no step boundary was crossed within the configured
     * window.
     */
    PROGRESS_TIMEOUT,

    /**
     * Wall-clock exceeded {@link RunConfig#maxDuration()}.
     */
    MAX_DURATION_EXCEEDED,

    /**
     * Failures exceeded a per-run error count. Reserved; retry budget
     * exhaustion yields {@link Outcome.Failed}, not {@link Outcome.Aborted}.
     */
    ERROR_LIMIT_EXCEEDED
}
