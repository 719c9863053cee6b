package com.zalsavan.reliability;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

/**
 * Per-run configuration carrying hard wall-clock and cost ceilings plus the
 * progress timeout.
 *
 * <p>{@link #costCeilingUSD} is in US dollars; {@link Optional#empty()}
 * means unbounded.
 *
 * @param maxDuration hard wall-clock cutoff for the run (must be positive)
 * @param costCeilingUSD optional cost ceiling in USD (must be positive if present)
 * @param checkpointInterval how often to persist a {@link Checkpoint} (must be non-negative)
 * @param maxRetries how many retries are permitted (must be >= 0)
 * @param progressTimeout if no progress is seen within this window, the run
 *     is considered hung (must be positive)
 */
public record RunConfig(
        Duration maxDuration,
        Optional<BigDecimal> costCeilingUSD,
        Duration checkpointInterval,
        int maxRetries,
        Duration progressTimeout) {

    public RunConfig {
        Objects.requireNonNull(maxDuration, "maxDuration cannot be null");
        Objects.requireNonNull(checkpointInterval, "checkpointInterval cannot be null");
        Objects.requireNonNull(progressTimeout, "progressTimeout cannot be null");
        // null Optional → empty
        costCeilingUSD = Objects.requireNonNullElse(costCeilingUSD, Optional.empty());

        // Zero is rejected together with negative values, so the run always has a nonzero
        // wall-clock budget.
        if (maxDuration.isNegative() || maxDuration.isZero()) {
            throw new IllegalArgumentException(
                    "maxDuration must be positive: " + maxDuration);
        }
        // Zero is allowed here, unlike maxDuration and progressTimeout.
        if (checkpointInterval.isNegative()) {
            throw new IllegalArgumentException(
                    "checkpointInterval cannot be negative: " + checkpointInterval);
        }
        if (progressTimeout.isNegative() || progressTimeout.isZero()) {
            throw new IllegalArgumentException(
                    "progressTimeout must be positive: " + progressTimeout);
        }
        if (maxRetries < 0) {
            throw new IllegalArgumentException(
                    "maxRetries cannot be negative: " + maxRetries);
        }
        // A zero ceiling is rejected; an unbounded run is expressed with an empty Optional, never
        // with zero.
        costCeilingUSD.ifPresent(c -> {
            if (c.signum() <= 0) {
                throw new IllegalArgumentException(
                        "costCeilingUSD must be positive when present: " + c);
            }
        });
    }

    /** Documented defaults — 8h wall, unbounded cost, 5min checkpoints, 3 retries, 10min progress timeout. */
    public static RunConfig defaults() {
        return new RunConfig(
                Duration.ofHours(8),
                Optional.empty(),
                Duration.ofMinutes(5),
                3,
                Duration.ofMinutes(10));
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Fluent builder for {@link RunConfig}. */
    public static final class Builder {
        /**
         * The builder starts from the same values as defaults(), so builder().build() equals
         * defaults().
         */
        private Duration maxDuration = Duration.ofHours(8);
        private Optional<BigDecimal> costCeilingUSD = Optional.empty();
        private Duration checkpointInterval = Duration.ofMinutes(5);
        private int maxRetries = 3;
        private Duration progressTimeout = Duration.ofMinutes(10);

        private Builder() {}

        /**
         * Nothing is validated until build(), so a null or invalid value only fails in the record
         * constructor.
         */
        public Builder maxDuration(Duration v) {
            this.maxDuration = v;
            return this;
        }

        public Builder costCeilingUSD(BigDecimal v) {
            // Passing null clears a previously set ceiling back to unbounded.
            this.costCeilingUSD = Optional.ofNullable(v);
            return this;
        }

        public Builder checkpointInterval(Duration v) {
            this.checkpointInterval = v;
            return this;
        }

        public Builder maxRetries(int v) {
            this.maxRetries = v;
            return this;
        }

        public Builder progressTimeout(Duration v) {
            this.progressTimeout = v;
            return this;
        }

        public RunConfig build() {
            return new RunConfig(
                    maxDuration, costCeilingUSD, checkpointInterval, maxRetries, progressTimeout);
        }
    }
}
