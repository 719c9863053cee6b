/*
 * Probes the attached LLM client once per validation pass through its Healthcheckable contract and
 * turns a failed probe into at most one AGENT-V005 warning. Control runs from the presence check,
 * to the type check, to a single checkHealth call bounded by the context's reachability timeout. A
 * thrown probe is folded into an unreachable status, so every failure takes the same reporting
 * path. A missing client, a client without health support, a null status and a reachable status
 * all yield an empty list.
 */
package com.zalsavan.agents.validation.validators;

import com.zalsavan.agents.validation.Location;
import com.zalsavan.agents.validation.ReachabilityValidator;
import com.zalsavan.agents.validation.ValidationContext;
import com.zalsavan.agents.validation.ValidationIssue;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.spi.Healthcheckable;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Active reachability probe against the attached {@link LLMClient}.
 *
 * <p>Delegates to the {@link Healthcheckable} contract on the client.
 * Clients that don't implement {@link Healthcheckable} are silently
 * skipped (best-effort).
 *
 * <p>The probe budget comes from
 * {@link ValidationContext#reachabilityTimeout()} and is passed to
 * {@link Healthcheckable#checkHealth(Duration)} once per validation pass.
 *
 * <p>Emits {@code AGENT-V005} (warning) on probe failure.
 */
public final class LLMHealthcheckValidator implements ReachabilityValidator {

    @Override
    public String id() {
        return "llm-healthcheck";
    }

    @Override
    public List<ValidationIssue> validate(ValidationContext ctx) {
        if (ctx.llmClient().isEmpty()) {
            // V002 owns the no-LLM case.
            return List.of();
        }

        LLMClient llm = ctx.llmClient().get();
        // Clients that do not implement Healthcheckable cannot be probed, so they produce no issue
        // rather than a false warning.
        if (!(llm instanceof Healthcheckable hc)) {
            return List.of();
        }

        Healthcheckable.HealthStatus status;
        try {
            status = hc.checkHealth(ctx.reachabilityTimeout());
        } catch (RuntimeException probeFailure) {
            // Latency is reported as zero because the probe threw before it could return a
            // measured status.
            status = Healthcheckable.HealthStatus.unreachable(
                    "probe threw " + probeFailure.getClass().getSimpleName()
                            + ": " + safeMessage(probeFailure),
                    java.time.Duration.ZERO);
        }
        // A null status is treated as "no signal", not as a failure.
        if (status == null || status.reachable()) {
            return List.of();
        }

        Map<String, Object> context = new LinkedHashMap<>();
        context.put("provider", safeProviderName(llm));
        context.put("latencyMs", status.latency().toMillis());
        // The error key is added only when the status carries a message, so consumers must not
        // assume it is present.
        status.errorMessage().ifPresent(msg -> context.put("error", msg));

        // Example: a status with message "connect timed out" and 2000 ms latency from provider "p"
        // gives the text "LLM reachability probe failed for provider 'p': connect timed out
        // (latency 2000ms)."
        ValidationIssue issue = ValidationIssue.warning(
                "AGENT-V005",
                "LLM reachability probe failed for provider '"
                        + safeProviderName(llm)
                        + "': " + status.errorMessage().orElse("unreachable")
                        + " (latency " + status.latency().toMillis() + "ms).")
                .location(Location.agentWide())
                .fix("Verify network reachability, API key validity, and "
                        + "account quota. Suppress with "
                        + ".relaxValidation(\"AGENT-V005\") "
                        + "if probe-time provider differs from runtime provider.")
                .context(context)
                .build();

        return List.of(issue);
    }

    /**
     * Falls back to "unknown" on a null name or a thrown exception, so building the issue cannot
     * itself fail on a misbehaving client.
     */
    private static String safeProviderName(LLMClient llm) {
        try {
            String name = llm.getProviderName();
            return name != null ? name : "unknown";
        } catch (RuntimeException e) {
            return "unknown";
        }
    }

    private static String safeMessage(Throwable t) {
        String m = t.getMessage();
        return m != null ? m : "(no message)";
    }
}
