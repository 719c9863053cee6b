package com.zalsavan.reliability;

import com.zalsavan.idempotency.IdempotencyEntry;
import com.zalsavan.idempotency.IdempotencyStore;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Production {@link ResumableRun} — drives an ordered sequence of
 * {@link Step Steps} through a configured {@link CheckpointStore},
 * {@link IdempotencyStore}, and {@link ProgressSink}.
 *
 * <p>Behaviour highlights:
 * <ul>
 *   <li><b>Step boundaries.</b> After every completed step the runner
 *       persists the step's output to the {@code CheckpointStore} as a
 *       {@link Checkpoint}.</li>
 *   <li><b>Side-effecting steps.</b> A {@link Step} constructed via
 *       {@link Step#sideEffect(String, UnaryOperator)} participates in
 *       {@link IdempotencyStore} replay: the first invocation runs the body
 *       and persists the result under
 *       {@code runId + ":" + stepIndex + ":" + stepName}; subsequent
 *       invocations short-circuit and return the cached value.</li>
 *   <li><b>Pure steps.</b> Idempotency wrapping is skipped. Pure steps must
 *       be referentially transparent ({@code f(x) == f(x)}); the framework
 *       does not verify this and a non-pure step with a side effect will
 *       silently re-execute on resume.</li>
 *   <li><b>Retries.</b> {@code RunConfig.maxRetries} is honoured per step. A
 *       failed-then-succeeded body is stored against the idempotency key so
 *       a crash after rerun does not re-trigger the side effect.</li>
 *   <li><b>Progress events.</b> {@link Progress.StepStarted},
 *       {@link Progress.StepCompleted}, {@link Progress.CheckpointSaved} and
 *       {@link Progress.CostUpdate} are emitted on step boundaries;
 *       {@link Progress.RunCompleted}, {@link Progress.RunAborted} or
 *       {@link Progress.RunFailed} mark the end of a run.</li>
 * </ul>
 *
 * <p>Resume mechanism: {@link #resume(String)} loads the latest
 * {@link Checkpoint} for {@code runId} from the configured
 * {@link CheckpointStore}, decodes the state via the configured
 * {@link StateCodec}, and calls into the same internal loop driver
 * {@link #runFromIndex(String, Object, int, RunConfig)} starting at
 * {@code lastStepIndex + 1}.
 *
 * <p>Step body type free: the runner is generic over {@code S} so step
 * authors work with their natural domain records — no
 * {@code Map<String, Object>} leak through the public API.
 *
 * @param <S> state / input / result type — must be serializable via the
 *            configured {@link StateCodec}
 */
public final class DefaultResumableRun<S> implements ResumableRun<S, S> {

    private static final Logger logger = LoggerFactory.getLogger(DefaultResumableRun.class);

    /** Default idempotency TTL — 24h. Builders may override via {@code Builder.idempotencyTtl}. */
    private static final Duration DEFAULT_IDEMPOTENCY_TTL = Duration.ofHours(24);

    /**
     * One pipeline step. Body receives the previous step's output (or the
     * initial input for the first step) and returns the state for the next
     * step in the chain.
     *
     * @param name  human-readable step name; used as the third component of
     *              the idempotency key. Must be non-null and non-blank
     * @param body  step transformation
     * @param sideEffecting {@code true} for any step that performs an
     *                      external-state mutation; gates idempotency caching
     * @param <S>   state / input / result type
     */
    public record Step<S>(String name, UnaryOperator<S> body, boolean sideEffecting) {

        /** Canonical constructor — validates non-null and non-blank name. */
        public Step {
            Objects.requireNonNull(name, "name cannot be null");
            Objects.requireNonNull(body, "body cannot be null");
            if (name.isBlank()) {
                throw new IllegalArgumentException("step name cannot be blank");
            }
        }

        /**
         * Construct a pure step — body must be referentially transparent.
         * Idempotency wrapping is skipped.
         */
        public static <S> Step<S> pure(String name, UnaryOperator<S> body) {
            return new Step<>(name, body, /* sideEffecting= */ false);
        }

        /**
         * Construct a side-effecting step — body may mutate external
         * state. The runner caches the body's return value under the
         * {@code runId + ":" + stepIndex + ":" + stepName} key so re-
         * execution on resume returns the cached value instead of
         * re-triggering the side effect.
         */
        public static <S> Step<S> sideEffect(String name, UnaryOperator<S> body) {
            return new Step<>(name, body, /* sideEffecting= */ true);
        }
    }

    /**
     * Encoder / decoder for the type-erased state at checkpoint save / load
     * time. Implementations are responsible for writing a self-contained
     * byte representation of {@code S} that round-trips on resume — no
     * implicit context is retained between save and load.
     *
     * @param <S> state type
     */
    public interface StateCodec<S> {
        /**
         * Encode {@code state} to bytes.
         */
        byte[] encode(S state);

        /**
         * Decode bytes to type {@code S}. Exceptions thrown here propagate
         * out of {@link DefaultResumableRun#resume(String)} unchanged.
         */
        S decode(byte[] bytes);
    }

    /**
     * Optional cost monitor — returns the current spend in USD, or empty
     * when no spend has been recorded yet. Polled on step boundaries only.
     *
     * <p>Without a configured monitor, or with an empty
     * {@link RunConfig#costCeilingUSD() ceiling}, the budget gate is a no-op.
     */
    @FunctionalInterface
    public interface CostMonitor {
        Optional<BigDecimal> currentSpendUSD();
    }

    private final List<Step<S>> steps;
    private final StateCodec<S> codec;
    private final CheckpointStore checkpointStore;
    private final IdempotencyStore idempotencyStore;
    private final ProgressSink progressSink;
    private final CostMonitor costMonitor;
    private final Clock clock;
    private final Duration idempotencyTtl;

    /**
     * Per-run abort requests — populated by {@link #abort(String, AbortReason)}
     * and consumed at the next step boundary.
     */
    private final Map<String, AbortReason> abortRequests = new ConcurrentHashMap<>();

    private DefaultResumableRun(Builder<S> b) {
        // The builder's list is copied, so steps added to the builder after build() do not affect
        // this run.
        this.steps = List.copyOf(b.steps);
        this.codec = Objects.requireNonNull(b.codec, "codec is required");
        this.checkpointStore = Objects.requireNonNull(b.checkpointStore, "checkpointStore is required");
        // A null store turns off replay caching, and side-effecting steps then run directly like
        // pure steps.
        this.idempotencyStore = b.idempotencyStore; // optional
        this.progressSink = b.progressSink;          // optional
        this.costMonitor = b.costMonitor;            // optional
        this.clock = b.clock != null ? b.clock : Clock.systemUTC();
        this.idempotencyTtl = b.idempotencyTtl != null
                ? b.idempotencyTtl : DEFAULT_IDEMPOTENCY_TTL;
        // This check runs after the required collaborators are checked, so a builder missing both
        // a codec and steps fails with the codec error first.
        if (this.steps.isEmpty()) {
            throw new IllegalArgumentException("at least one step is required");
        }
    }

    /** Entry point for the fluent builder. Step type-parameter inferred from usage. */
    public static <S> Builder<S> builder() {
        return new Builder<>();
    }

    @Override
    public Outcome<S> execute(S input, RunConfig config) {
        Objects.requireNonNull(input, "input cannot be null");
        Objects.requireNonNull(config, "config cannot be null");
        // Each execute gets a fresh random runId. Resuming a run requires the runId carried in the
        // returned Outcome.
        String runId = UUID.randomUUID().toString();
        return runFromIndex(runId, input, 0, config);
    }

    @Override
    public Outcome<S> resume(String runId) {
        Objects.requireNonNull(runId, "runId cannot be null");
        if (runId.isBlank()) {
            throw new IllegalArgumentException("runId cannot be blank");
        }
        Optional<Checkpoint> latest = checkpointStore.latest(runId);
        if (latest.isEmpty()) {
            return new Outcome.Failed<>(runId,
                    "No checkpoint found for run", null);
        }
        Checkpoint cp = latest.get();
        // Decode failures propagate unchanged. They are not turned into an Outcome.Failed.
        S state = codec.decode(cp.state());
        // A checkpoint for step 2 resumes at step 3. If that index is at or past the step count,
        // runFromIndex returns Completed straight away.
        int next = cp.stepIndex() + 1;
        // A resumed run keeps the RunConfig it was started with, which each checkpoint carries.
        return runFromIndex(runId, state, next, configOf(cp.metadata()));
    }

    @Override
    public void abort(String runId, AbortReason reason) {
        Objects.requireNonNull(runId, "runId cannot be null");
        Objects.requireNonNull(reason, "reason cannot be null");
        // A later request for the same runId replaces an earlier one. The request stays pending
        // until the next pre-step gate of a run with that id.
        abortRequests.put(runId, reason);
    }

    /**
     * Shared loop driver — runs from {@code startIndex} to the end of
     * {@link #steps}. Used by both {@link #execute} (start = 0) and
     * {@link #resume} (start = lastSavedIndex + 1).
     */
    private Outcome<S> runFromIndex(String runId, S state, int startIndex, RunConfig config) {
        // For this early return, none of the gates run, no events are published and no checkpoint
        // is saved.
        if (startIndex >= steps.size()) {
            // Already complete (resume past the end) — surface success.
            return new Outcome.Completed<>(runId, state);
        }
        Instant runStart = clock.instant();
        // The progress window starts at run start, so the first step's gate measures time since
        // the run began.
        Instant lastProgress = runStart;
        S current = state;
        for (int i = startIndex; i < steps.size(); i++) {
            // Pre-step gates: abort, runtime, progress timeout, cost
            if (abortRequests.containsKey(runId)) {
                AbortReason r = abortRequests.remove(runId);
                publish(runId, new Progress.RunAborted(now(), r));
                return new Outcome.Aborted<>(runId, r);
            }
            Duration sinceStart = Duration.between(runStart, now());
            // The check is strictly greater, so a run that has used exactly maxDuration still
            // starts its next step.
            if (sinceStart.compareTo(config.maxDuration()) > 0) {
                publish(runId, new Progress.RunAborted(now(), AbortReason.MAX_DURATION_EXCEEDED));
                return new Outcome.Aborted<>(runId, AbortReason.MAX_DURATION_EXCEEDED);
            }
            Duration sinceProgress = Duration.between(lastProgress, now());
            if (sinceProgress.compareTo(config.progressTimeout()) > 0) {
                publish(runId, new Progress.RunAborted(now(), AbortReason.PROGRESS_TIMEOUT));
                return new Outcome.Aborted<>(runId, AbortReason.PROGRESS_TIMEOUT);
            }
            CostCheckResult costCheck = checkCost(runId, config);
            if (costCheck == CostCheckResult.OVER_BUDGET) {
                // Save partial checkpoint so resume can pick up later; before step 0 nothing is
                // done, and a checkpoint at index 0 would make resume skip step 0.
                if (i > 0) saveCheckpoint(runId, i - 1, current, config);
                publish(runId, new Progress.RunAborted(now(), AbortReason.BUDGET_EXHAUSTED));
                return new Outcome.Aborted<>(runId, AbortReason.BUDGET_EXHAUSTED);
            }

            Step<S> step = steps.get(i);
            publish(runId, new Progress.StepStarted(now(), i, step.name()));
            Instant stepStart = now();
            try {
                // A RuntimeException here has already used up its retries. An Error is not caught
                // and propagates out of execute.
                current = executeWithIdempotency(runId, i, step, current, config);
            } catch (RuntimeException e) {
                publish(runId, new Progress.RunFailed(now(), i,
                        e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
                return new Outcome.Failed<>(runId,
                        "Step '" + step.name() + "' failed after retries: " + (e.getMessage() == null
                                ? e.getClass().getSimpleName() : e.getMessage()),
                        e);
            }
            // Progress is measured from the end of the step, so the next gate only sees time spent
            // in gates and checkpointing. Step run time itself never counts toward the progress
            // timeout.
            lastProgress = now();
            publish(runId, new Progress.StepCompleted(now(), i, step.name(),
                    Duration.between(stepStart, lastProgress)));

            // Save checkpoint at every step boundary.
            saveCheckpoint(runId, i, current, config);
        }
        publish(runId, new Progress.RunCompleted(now(), steps.size(),
                Duration.between(runStart, now())));
        return new Outcome.Completed<>(runId, current);
    }

    /**
     * Execute one step, honouring the side-effecting / idempotency contract.
     * Side-effecting steps with an {@link IdempotencyStore} present get
     * cached results on replay; pure steps (or any step without a configured
     * store) execute directly.
     */
    private S executeWithIdempotency(String runId, int stepIndex, Step<S> step,
                                     S input, RunConfig config) {
        // Both conditions are required. Pure steps bypass the cache, and so do side-effecting
        // steps when no store was configured.
        if (step.sideEffecting() && idempotencyStore != null) {
            String key = idempotencyKey(runId, stepIndex, step.name());
            Optional<IdempotencyEntry> cached = idempotencyStore.get(key);
            if (cached.isPresent()) {
                IdempotencyEntry entry = cached.get();
                // A cached failure is replayed as a fresh RuntimeException without retrying, so
                // this step fails again on every resume until the entry expires.
                if (entry.isFailure()) {
                    // Replay of a previously failed step — treat as failed.
                    throw new RuntimeException("Step '" + step.name()
                            + "' previously failed: " + entry.failure().get().exceptionClass()
                            + ": " + entry.failure().get().message());
                }
                @SuppressWarnings("unchecked")
                S replayed = (S) entry.result().get();
                logger.debug("Replaying cached result for {}:{} ({})", runId, stepIndex, step.name());
                return replayed;
            }
            // First execution — run with retry budget, then persist.
            S result = runWithRetry(step, input, config);
            // Only successes are written here. A body that throws after all attempts leaves no
            // entry, so the next resume runs it again.
            idempotencyStore.put(key, IdempotencyEntry.forSuccess(result, runId + ":" + stepIndex), idempotencyTtl);
            return result;
        }
        // Pure step or no idempotency store configured — direct call.
        return runWithRetry(step, input, config);
    }

    /**
     * Run {@code step.body()} with the configured retry budget. Attempts
     * follow each other immediately, without backoff.
     */
    private S runWithRetry(Step<S> step, S input, RunConfig config) {
        RuntimeException lastException = null;
        // maxRetries = 2 gives 3 attempts. A negative maxRetries gives zero attempts and reaches
        // the IllegalStateException below.
        int attempts = config.maxRetries() + 1; // initial + retries
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                return step.body().apply(input);
            } catch (RuntimeException e) {
                lastException = e;
                if (attempt < attempts) {
                    logger.warn("Step '{}' attempt {}/{} failed: {}; retrying",
                            step.name(), attempt, attempts, e.getMessage());
                }
            }
        }
        throw lastException != null
                ? lastException
                : new IllegalStateException("Retry loop exited without exception");
    }

    private void saveCheckpoint(String runId, int stepIndex, S state, RunConfig config) {
        Map<String, Object> meta = new LinkedHashMap<>();
        // The clamp keeps the index in range. The budget path and the last step can pass indexes
        // up to the step count minus one.
        meta.put("stepName", steps.get(Math.min(stepIndex, steps.size() - 1)).name());
        meta.put("totalSteps", steps.size());
        // The run's settings as plain values, so every store keeps them for resume.
        meta.put("maxDuration", config.maxDuration().toString());
        config.costCeilingUSD().ifPresent(c -> meta.put("costCeilingUSD", c.toPlainString()));
        meta.put("checkpointInterval", config.checkpointInterval().toString());
        meta.put("maxRetries", config.maxRetries());
        meta.put("progressTimeout", config.progressTimeout().toString());
        Checkpoint cp = new Checkpoint(
                runId,
                stepIndex,
                now(),
                codec.encode(state),
                meta,
                Optional.empty()
        );
        checkpointStore.save(cp);
        publish(runId, new Progress.CheckpointSaved(now(), cp.checkpointId(), stepIndex));
    }

    /** The RunConfig saved in a checkpoint's metadata; the defaults for a checkpoint saved without one. */
    private static RunConfig configOf(Map<String, Object> meta) {
        if (!meta.containsKey("maxRetries")) return RunConfig.defaults();
        return new RunConfig(Duration.parse(String.valueOf(meta.get("maxDuration"))),
                Optional.ofNullable(meta.get("costCeilingUSD")).map(c -> new BigDecimal(String.valueOf(c))),
                Duration.parse(String.valueOf(meta.get("checkpointInterval"))),
                ((Number) meta.get("maxRetries")).intValue(),
                Duration.parse(String.valueOf(meta.get("progressTimeout"))));
    }

    private enum CostCheckResult {
        UNDER_BUDGET,
        OVER_BUDGET
    }

    private CostCheckResult checkCost(String runId, RunConfig config) {
        // The gate is skipped without a monitor or a ceiling. No CostUpdate is published in that
        // case.
        if (costMonitor == null || config.costCeilingUSD().isEmpty()) {
            return CostCheckResult.UNDER_BUDGET;
        }
        Optional<BigDecimal> spent = costMonitor.currentSpendUSD();
        if (spent.isEmpty()) {
            return CostCheckResult.UNDER_BUDGET;
        }
        BigDecimal ceiling = config.costCeilingUSD().get();
        // Remaining can be negative. For example, a ceiling of 5.00 with spend of 6.25 reports
        // -1.25.
        Optional<BigDecimal> remaining = Optional.of(ceiling.subtract(spent.get()));
        publish(runId, new Progress.CostUpdate(now(), spent.get(), remaining));
        // Spend exactly equal to the ceiling counts as over budget.
        return spent.get().compareTo(ceiling) >= 0
                ? CostCheckResult.OVER_BUDGET
                : CostCheckResult.UNDER_BUDGET;
    }

    private void publish(String runId, Progress event) {
        if (progressSink == null) return;
        try {
            progressSink.publish(runId, event);
        } catch (RuntimeException e) {
            logger.warn("ProgressSink.publish threw {}: {}; continuing run",
                    e.getClass().getSimpleName(), e.getMessage());
        }
    }

    private Instant now() {
        return clock.instant();
    }

    private static String idempotencyKey(String runId, int stepIndex, String stepName) {
        return runId + ":" + stepIndex + ":" + stepName;
    }

    /** Fluent builder for {@link DefaultResumableRun}. */
    public static final class Builder<S> {
        private final List<Step<S>> steps = new ArrayList<>();
        private StateCodec<S> codec;
        private CheckpointStore checkpointStore;
        private IdempotencyStore idempotencyStore;
        private ProgressSink progressSink;
        private CostMonitor costMonitor;
        private Clock clock;
        private Duration idempotencyTtl;

        private Builder() {}

        public Builder<S> step(Step<S> s) { this.steps.add(s); return this; }
        public Builder<S> steps(List<Step<S>> s) { this.steps.addAll(s); return this; }
        public Builder<S> codec(StateCodec<S> v) { this.codec = v; return this; }
        public Builder<S> checkpointStore(CheckpointStore v) { this.checkpointStore = v; return this; }
        public Builder<S> idempotencyStore(IdempotencyStore v) { this.idempotencyStore = v; return this; }
        public Builder<S> progressSink(ProgressSink v) { this.progressSink = v; return this; }
        public Builder<S> costMonitor(CostMonitor v) { this.costMonitor = v; return this; }
        public Builder<S> clock(Clock v) { this.clock = v; return this; }
        public Builder<S> idempotencyTtl(Duration v) { this.idempotencyTtl = v; return this; }

        public DefaultResumableRun<S> build() {
            return new DefaultResumableRun<>(this);
        }
    }
}
