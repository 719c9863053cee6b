package com.zalsavan.reliability;

/**
 * Long-running, killable, resumable pipeline contract.
 *
 * <p>Implementations are expected to:
 *
 * <ul>
 *   <li>Emit {@link Progress.Heartbeat heartbeats} at least once per
 *       {@link RunConfig#progressTimeout() progress timeout} interval.
 *   <li>Save a {@link Checkpoint} so {@link #resume} can pick up at the next
 *       un-completed step.
 *   <li>Honor {@link #abort(String, AbortReason) abort} by terminating in a
 *       finite time and surfacing the request via
 *       {@link Outcome.Aborted Outcome.Aborted}; aborts are not reported
 *       as failures.
 * </ul>
 *
 * @param <I> execution input type
 * @param <O> execution output type carried by {@link Outcome.Completed}
 */
public interface ResumableRun<I, O> {

    /**
     * Execute the run from scratch with the supplied {@code input} and
     * {@code config}, emitting {@link Progress} events as the run advances.
     */
    Outcome<O> execute(I input, RunConfig config);

    /**
     * Resume a previously-checkpointed run by id, continuing from the latest
     * {@link Checkpoint} in the {@link CheckpointStore}.
     */
    Outcome<O> resume(String runId);

    /**
     * Operator-initiated abort. The run terminates with
     * {@link Outcome.Aborted Outcome.Aborted(reason)}.
     */
    void abort(String runId, AbortReason reason);
}
