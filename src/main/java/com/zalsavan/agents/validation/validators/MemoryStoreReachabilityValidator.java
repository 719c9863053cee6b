/*
 * Probes the agent's memory store through its Healthcheckable contract with the context's
 * reachability timeout and reports a failed probe as a single AGENT-V010 warning. The flow runs
 * from the presence check, to the type check, to one checkHealth call. An exception from the probe
 * becomes an unreachable status with zero latency, so it is reported the same way as a status that
 * came back unreachable. An absent store, a store without health support, a null status or a
 * reachable status all give an empty list.
 */
package com.zalsavan.agents.validation.validators;

import com.zalsavan.agents.validation.Location;
import com.zalsavan.agents.validation.ReachabilityValidator;
import com.zalsavan.agents.validation.ValidationContext;
import com.zalsavan.agents.validation.ValidationIssue;
import com.zalsavan.memory.MemoryStore;
import com.zalsavan.spi.Healthcheckable;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Probes the agent's configured {@link MemoryStore} via the
 * {@link Healthcheckable} contract. {@link MemoryStore} implementations
 * that don't implement it are silently skipped (best-effort).
 *
 * <p>Emits {@code AGENT-V010} (warning) on probe failure.
 */
public final class MemoryStoreReachabilityValidator implements ReachabilityValidator {

    @Override
    public String id() {
        return "memory-store-reachability";
    }

    @Override
    public List<ValidationIssue> validate(ValidationContext ctx) {
        if (ctx.memoryStore().isEmpty()) {
            return List.of();
        }
        MemoryStore store = ctx.memoryStore().get();
        // Stores without Healthcheckable support are skipped without a warning.
        if (!(store instanceof Healthcheckable hc)) {
            return List.of();
        }

        Healthcheckable.HealthStatus status;
        try {
            status = hc.checkHealth(ctx.reachabilityTimeout());
        } catch (RuntimeException probeFailure) {
            status = Healthcheckable.HealthStatus.unreachable(
                    "probe threw " + probeFailure.getClass().getSimpleName()
                            + ": " + safeMessage(probeFailure),
                    java.time.Duration.ZERO);
        }
        // Null is read as "no signal" rather than as a failure.
        if (status == null || status.reachable()) {
            return List.of();
        }

        Map<String, Object> context = new LinkedHashMap<>();
        // The store is identified by its simple class name, since no other identifier is read from
        // it.
        context.put("storeClass", store.getClass().getSimpleName());
        context.put("latencyMs", status.latency().toMillis());
        // The error key is present only when the status carries a message; the issue text falls
        // back to "unreachable" otherwise.
        status.errorMessage().ifPresent(msg -> context.put("error", msg));

        ValidationIssue issue = ValidationIssue.warning(
                "AGENT-V010",
                "Memory store '" + store.getClass().getSimpleName()
                        + "' reachability probe failed: "
                        + status.errorMessage().orElse("unreachable")
                        + " (latency " + status.latency().toMillis() + "ms).")
                .location(Location.agentWide())
                .fix("Verify the store backend is running, the connection parameters "
                        + "are correct, and the agent has the required permissions. "
                        + "Suppress with "
                        + ".relaxValidation(\"AGENT-V010\") "
                        + "if probe-time store differs from runtime store.")
                .context(context)
                .build();

        return List.of(issue);
    }

    private static String safeMessage(Throwable t) {
        String m = t.getMessage();
        return m != null ? m : "(no message)";
    }
}
