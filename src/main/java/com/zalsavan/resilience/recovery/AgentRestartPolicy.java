/*
 * Immutable thresholds and cooldown read by AgentRecoveryManager, made through a builder whose
 * defaults are degrade at 2, restart at 5 and a 30-second cooldown. The thresholds are checked in
 * the private constructor when build() runs, so an invalid policy never exists.
 */
package com.zalsavan.resilience.recovery;

import java.time.Duration;

public final class AgentRestartPolicy {
    private final int degradeThreshold;
    private final int restartThreshold;
    private final Duration cooldown;

    private AgentRestartPolicy(Builder builder) {
        if (builder.degradeThreshold < 1) {
            throw new IllegalArgumentException("degradeThreshold must be >= 1");
        }
        // Equal thresholds are allowed; then the restart branch, checked first in handleFailure,
        // always wins and degrade is never returned.
        if (builder.restartThreshold < builder.degradeThreshold) {
            throw new IllegalArgumentException("restartThreshold must be >= degradeThreshold");
        }
        this.degradeThreshold = builder.degradeThreshold;
        this.restartThreshold = builder.restartThreshold;
        this.cooldown = builder.cooldown;
    }

    public int getDegradeThreshold() {
        return degradeThreshold;
    }

    public int getRestartThreshold() {
        return restartThreshold;
    }

    public Duration getCooldown() {
        return cooldown;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static AgentRestartPolicy defaultPolicy() {
        return builder().build();
    }

    public static final class Builder {
        private int degradeThreshold = 2;
        private int restartThreshold = 5;
        private Duration cooldown = Duration.ofSeconds(30);

        /**
         * Setters only store values and validation waits until build(), so setters can be called
         * in any order.
         */
        public Builder degradeThreshold(int degradeThreshold) {
            this.degradeThreshold = degradeThreshold;
            return this;
        }

        public Builder restartThreshold(int restartThreshold) {
            this.restartThreshold = restartThreshold;
            return this;
        }

        public Builder cooldown(Duration cooldown) {
            this.cooldown = cooldown;
            return this;
        }

        public AgentRestartPolicy build() {
            return new AgentRestartPolicy(this);
        }
    }
}
