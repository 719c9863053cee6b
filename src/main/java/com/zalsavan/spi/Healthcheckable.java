package com.zalsavan.spi;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

/**
 * Healthcheckable service contract for runtime health probing.
 *
 * <p>Services implementing this interface can be probed for reachability
 * and responsiveness.</p>
 */
public interface Healthcheckable {

    /**
     * Checks the health of this service with a bounded timeout.
     *
     * <p>Implementations should respect the probe budget and return a HealthStatus
     * indicating either success (reachable with latency) or failure (unreachable
     * with error message).</p>
     *
     * @param probeBudget the maximum time allowed for the health check
     * @return a HealthStatus indicating reachability and latency
     */
    HealthStatus checkHealth(Duration probeBudget);

    /**
     * Health status result for a Healthcheckable probe operation.
     *
     * @param reachable whether the service is reachable and responsive
     * @param errorMessage an optional error message if unreachable
     * @param latency the time taken to probe the service
     */
    record HealthStatus(boolean reachable,
                        Optional<String> errorMessage,
                        Duration latency) {

        /**
         * Compact constructor with validation.
         *
         * @throws NullPointerException if latency is null
         */
        public HealthStatus {
            // errorMessage can be null (will be converted to empty Optional)
            errorMessage = Objects.requireNonNullElse(errorMessage, Optional.empty());
            // Latency is required even for failures, so callers must measure the failed probe's
            // duration too.
            Objects.requireNonNull(latency, "latency cannot be null");
        }

        /**
         * Creates a healthy status.
         *
         * @param latency the time taken to probe
         * @return a healthy status
         */
        public static HealthStatus healthy(Duration latency) {
            // A healthy status always carries an empty message; reachable=true paired with a
            // message only arises through the canonical constructor.
            return new HealthStatus(true, Optional.empty(), latency);
        }

        /**
         * Creates an unreachable status.
         *
         * @param message the error message
         * @param latency the time taken to attempt the probe
         * @return an unreachable status
         * @throws NullPointerException if message is null
         */
        public static HealthStatus unreachable(String message, Duration latency) {
            // An unreachable status always has a present message, so callers can read it without
            // an isPresent check when reachable is false.
            Objects.requireNonNull(message, "message cannot be null");
            return new HealthStatus(false, Optional.of(message), latency);
        }
    }
}
