package com.zalsavan.resilience;

import com.zalsavan.accountability.AccountabilityWiringException;
import com.zalsavan.annotations.Resilience;
import com.zalsavan.cancellation.CancellationException;
import com.zalsavan.exceptions.ActionExecutionException;
import com.zalsavan.exceptions.ZalsaVanException;
import com.zalsavan.rag.RetrievalException;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

/**
 * Declarative retry configuration.
 *
 * <p>Controls how many attempts to make, how to back off between them,
 * and which exceptions warrant a retry versus a hard abort.
 *
 * <p>Use the builder for programmatic construction, or {@link #defaultPolicy()}
 * for a sensible sync retry (3 attempts, 500ms initial, exponential backoff).
 *
 * <p>Example:
 * <pre>
 *     RetryPolicy policy = RetryPolicy.builder()
 *         .maxAttempts(4)
 *         .initialBackoff(Duration.ofMillis(250))
 *         .maxBackoff(Duration.ofSeconds(8))
 *         .multiplier(2.0)
 *         .jitterFactor(0.1)
 *         .retryOn(IOException.class)
 *         .abortOn(IllegalArgumentException.class)
 *         .build();
 * </pre>
 */
public final class RetryPolicy {

    private final int maxAttempts;
    private final Duration initialBackoff;
    private final Duration maxBackoff;
    private final double multiplier;
    private final double jitterFactor;
    private final Predicate<Exception> extraCondition;
    private final Set<Class<? extends Exception>> retryOn;
    private final Set<Class<? extends Exception>> abortOn;

    private RetryPolicy(Builder builder) {
        if (builder.maxAttempts < 1) {
            throw new IllegalArgumentException("maxAttempts must be >= 1");
        }
        this.maxAttempts = builder.maxAttempts;
        this.initialBackoff = Objects.requireNonNull(builder.initialBackoff, "initialBackoff");
        this.maxBackoff = Objects.requireNonNull(builder.maxBackoff, "maxBackoff");
        this.multiplier = builder.multiplier;
        this.jitterFactor = builder.jitterFactor;
        this.extraCondition = builder.extraCondition;
        this.retryOn = Set.copyOf(builder.retryOn);
        this.abortOn = Set.copyOf(builder.abortOn);
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public Duration getInitialBackoff() {
        return initialBackoff;
    }

    public Duration getMaxBackoff() {
        return maxBackoff;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public double getJitterFactor() {
        return jitterFactor;
    }

    public Predicate<Exception> getExtraCondition() {
        return extraCondition;
    }

    /**
     * Decide whether the engine should retry after the given exception.
     *
     * <p>Walks the rules in order:
     * <ol>
     *   <li>If {@code attempt >= maxAttempts} → false.</li>
     *   <li>If the failure is a framework exception marked not retryable → false; an action's
     *       invocation failure leaves this to the body's exception it carries.</li>
     *   <li>If exception is a cancellation, retrieval, accountability-wiring or
     *       interrupted exception → false.</li>
     *   <li>If retry list is non-empty and exception is NOT on it → false.</li>
     *   <li>If exception is on the abort list → false.</li>
     *   <li>If an extra condition lambda is present, test it.</li>
     *   <li>Otherwise → true.</li>
     * </ol>
     * <p>An {@link ActionExecutionException} is matched by the exception it carries.
     */
    public boolean shouldRetry(Exception thrown, int attempt) {
        // attempt is compared against the total allowed, so with maxAttempts 3 the call for
        // attempt 3 returns false and no fourth attempt runs.
        if (attempt >= maxAttempts) {
            return false;
        }
        Exception e = thrown instanceof ActionExecutionException && thrown.getCause() instanceof Exception cause
            ? cause : thrown;
        // An invocation failure only carries the body's exception, which then decides retryability.
        boolean invocation = thrown instanceof ActionExecutionException a
            && a.getCategory() == ActionExecutionException.ErrorCategory.INVOCATION;
        if ((invocation ? e : thrown) instanceof ZalsaVanException z && !z.isRetryable()) {
            return false;
        }
        // These exceptions are always terminal
        if (e instanceof CancellationException
            || e instanceof java.util.concurrent.CancellationException
            || e instanceof RetrievalException
            || e instanceof AccountabilityWiringException
            || e instanceof InterruptedException) {
            return false;
        }
        // An empty retry list means every exception not ruled out elsewhere qualifies; a non-empty
        // one acts as an allow list, matching subclasses through isAssignableFrom.
        if (!retryOn.isEmpty()) {
            boolean matched = retryOn.stream().anyMatch(cls -> cls.isAssignableFrom(e.getClass()));
            if (!matched) {
                return false;
            }
        }
        // The abort list is checked after the retry list, so an exception on both lists is not
        // retried.
        if (!abortOn.isEmpty()) {
            boolean aborted = abortOn.stream().anyMatch(cls -> cls.isAssignableFrom(e.getClass()));
            if (aborted) {
                return false;
            }
        }
        // A null predicate adds no condition; a present one can only veto a retry, never force
        // one.
        if (extraCondition != null && !extraCondition.test(e)) {
            return false;
        }
        return true;
    }

    /**
     * Compute the next backoff delay (with jitter) for the given current delay.
     */
    public Duration nextDelay(Duration currentDelay) {
        long next = currentDelay.toMillis();
        long max = maxBackoff.toMillis();
        double mult = multiplier;
        // Computed as a double so a large delay times the multiplier cannot overflow a long.
        // Example: 500 ms × 2.0 = 1000 ms, capped at maxBackoff 8000 ms.
        double nextCandidate = next * mult;
        long base;
        if (nextCandidate >= max || nextCandidate >= Long.MAX_VALUE) {
            base = max;
        } else {
            base = (long) Math.min(max, nextCandidate);
        }
        if (jitterFactor <= 0.0) {
            return Duration.ofMillis(base);
        }
        // Add a random positive jitter
        double jitter = ThreadLocalRandom.current().nextDouble(0.0, jitterFactor);
        long jitterMs = (long) (base * jitter);
        // clamp to [base, max] without overflowing
        long head;
        // Compared as base > max - jitterMs instead of base + jitterMs > max, so the sum cannot
        // overflow.
        if (base > max - jitterMs) {
            head = max;
        } else {
            head = base + jitterMs;
        }
        // The returned delay never exceeds maxBackoff, even once jitter is added.
        return Duration.ofMillis(Math.min(max, head));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder defaults: 3 attempts, 500 ms initial, 8 s cap, multiplier 2.0, jitter 0.25.
     */
    public static RetryPolicy defaultPolicy() {
        return builder().build();
    }

    /**
     * Build a policy from an annotation spec on a method.
     */
    public static RetryPolicy from(Resilience.Retry annotation) {
        Objects.requireNonNull(annotation, "retry");
        Builder b = builder()
            .maxAttempts(Math.max(1, annotation.maxAttempts()))
            .initialBackoff(Duration.ofMillis(annotation.backoffMs()))
            .maxBackoff(Duration.ofMillis(annotation.maxBackoffMs()))
            .multiplier(annotation.multiplier())
            .jitterFactor(annotation.jitter() ? 0.25 : 0.0);
        for (Class<? extends Throwable> exc : annotation.retryOn()) {
            // Only Exception subtypes can go into the sets; any other Throwable (such as an Error)
            // in the annotation is dropped without notice.
            if (Exception.class.isAssignableFrom(exc)) {
                b.retryOn(exc.asSubclass(Exception.class));
            }
        }
        for (Class<? extends Throwable> exc : annotation.noRetryOn()) {
            if (Exception.class.isAssignableFrom(exc)) {
                b.abortOn(exc.asSubclass(Exception.class));
            }
        }
        return b.build();
    }

    public static final class Builder {
        private int maxAttempts = 3;
        private Duration initialBackoff = Duration.ofMillis(500);
        private Duration maxBackoff = Duration.ofSeconds(8);
        private double multiplier = 2.0;
        /**
         * Jitter is on by default; pass 0 to get exact, repeatable delays.
         */
        private double jitterFactor = 0.25;
        private Predicate<Exception> extraCondition;
        private final Set<Class<? extends Exception>> retryOn = new HashSet<>();
        private final Set<Class<? extends Exception>> abortOn = new HashSet<>();

        private Builder() {}

        public Builder maxAttempts(int maxAttempts) {
            this.maxAttempts = maxAttempts;
            return this;
        }

        public Builder initialBackoff(Duration initialBackoff) {
            this.initialBackoff = initialBackoff;
            return this;
        }

        public Builder maxBackoff(Duration maxBackoff) {
            this.maxBackoff = maxBackoff;
            return this;
        }

        public Builder multiplier(double multiplier) {
            this.multiplier = multiplier;
            return this;
        }

        public Builder jitterFactor(double jitterFactor) {
            this.jitterFactor = jitterFactor;
            return this;
        }

        @SafeVarargs
        public final Builder retryOn(Class<? extends Exception>... exceptions) {
            Collections.addAll(retryOn, exceptions);
            return this;
        }

        @SafeVarargs
        public final Builder abortOn(Class<? extends Exception>... exceptions) {
            Collections.addAll(abortOn, exceptions);
            return this;
        }

        public Builder retryIf(Predicate<Exception> condition) {
            // Each call replaces the previous predicate instead of combining with it.
            this.extraCondition = condition;
            return this;
        }

        public RetryPolicy build() {
            return new RetryPolicy(this);
        }
    }
}
