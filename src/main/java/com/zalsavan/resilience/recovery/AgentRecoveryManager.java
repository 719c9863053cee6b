/*
 * Counts consecutive failures and turns each new failure into a RecoveryDecision by comparing the
 * count with an AgentRestartPolicy. onSuccess resets the count, and isInCooldown reports whether
 * the last failure lies within the policy's cooldown. Only the counter is atomic; the last-failure
 * time is a plain field.
 */
package com.zalsavan.resilience.recovery;

import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AgentRecoveryManager {
    private static final Logger logger = LoggerFactory.getLogger(AgentRecoveryManager.class);

    private final AgentRestartPolicy restartPolicy;
    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    /**
     * Instant.MIN marks "no failure recorded", so the elapsed time in isInCooldown is huge and the
     * result is false.
     */
    private Instant lastFailureAt = Instant.MIN;

    public AgentRecoveryManager() {
        this(AgentRestartPolicy.defaultPolicy());
    }

    public AgentRecoveryManager(AgentRestartPolicy restartPolicy) {
        this.restartPolicy = restartPolicy;
    }

    public void onSuccess() {
        consecutiveFailures.set(0);
        lastFailureAt = Instant.MIN;
    }

    public RecoveryDecision handleFailure(String agentId, String actionName, Exception exception) {
        int failures = consecutiveFailures.incrementAndGet();
        lastFailureAt = Instant.now();

        logger.warn("Agent {} action '{}' failed ({} consecutive failures): {}",
                agentId,
                actionName,
                failures,
                exception.getMessage());

        // Restart is checked before degrade. With the default policy (2, 5), failure 1 falls
        // through, failures 2 to 4 degrade, and 5 onward restart, so the exception type only
        // matters below the degrade threshold.
        if (failures >= restartPolicy.getRestartThreshold()) {
            return RecoveryDecision.restart("Restart required after " + failures + " consecutive failures");
        }

        if (failures >= restartPolicy.getDegradeThreshold()) {
            return RecoveryDecision.degrade("Agent degraded - stabilizing after repeated failures");
        }

        // Fallback is chosen from the exception's simple class name, lowercased; for example,
        // SocketTimeoutException contains "timeout".
        String normalized = exception.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        if (normalized.contains("timeout") || normalized.contains("network")) {
            return RecoveryDecision.fallback(
                    "Operation temporarily unavailable (network instability). Please retry shortly.",
                    "Network issue detected");
        }

        return RecoveryDecision.none();
    }

    public boolean isInCooldown() {
        Duration elapsed = Duration.between(lastFailureAt, Instant.now());
        return elapsed.compareTo(restartPolicy.getCooldown()) < 0;
    }
}
