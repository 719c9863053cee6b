/*
 * Probes every MCP server URL in the validation context and reports each unreachable one as an
 * AGENT-V011 warning. A factory is picked first, either from the injected iterable or, when none
 * was injected, from an SPI lookup done afresh on each validate call. That single factory then
 * builds a Healthcheckable probe per URL. probeOne maps every failure mode (a thrown or null
 * probe, a thrown health check, or an unreachable status) to one issue for that URL, so one bad
 * server never stops the others from being checked.
 */
package com.zalsavan.agents.validation.validators;

import com.zalsavan.agents.validation.Location;
import com.zalsavan.agents.validation.ReachabilityValidator;
import com.zalsavan.agents.validation.ValidationContext;
import com.zalsavan.agents.validation.ValidationIssue;
import com.zalsavan.spi.Healthcheckable;
import com.zalsavan.spi.McpClientFactory;
import com.zalsavan.spi.SpiLoader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Probes each {@link ValidationContext#mcpServerUrls() MCP server URL}
 * the agent declares. Delegates to the first available
 * {@link McpClientFactory} — discovered via {@link SpiLoader} when no
 * factories are injected explicitly — which returns a
 * {@link Healthcheckable} for the URL. When no factory is available,
 * the validator skips silently (best-effort).
 *
 * <p>Emits {@code AGENT-V011} (warning) per server whose probe fails.
 */
public final class MCPServerReachabilityValidator implements ReachabilityValidator {

    /**
     * Null means "discover via SpiLoader"; when non-null, only this iterable is consulted and the
     * SPI is never used.
     */
    private final Iterable<McpClientFactory> factories;

    public MCPServerReachabilityValidator() {
        this.factories = null; // resolve lazily per validate() call
    }

    /**
     * Package-private, so only code in this package can inject factories and bypass SPI discovery.
     */
    MCPServerReachabilityValidator(Iterable<McpClientFactory> factories) {
        this.factories = factories;
    }

    @Override
    public String id() {
        return "mcp-server-reachability";
    }

    @Override
    public List<ValidationIssue> validate(ValidationContext ctx) {
        if (ctx.mcpServerUrls().isEmpty()) {
            return List.of();
        }
        // Resolved only after the URL list is known to be non-empty, so agents without MCP servers
        // never trigger SPI discovery.
        McpClientFactory factory = firstFactory();
        if (factory == null) {
            return List.of();
        }
        List<ValidationIssue> issues = new ArrayList<>();
        // URLs are probed one after another in list order, and each probe gets the full
        // reachability timeout as its own budget.
        for (String url : ctx.mcpServerUrls()) {
            issues.addAll(probeOne(factory, url, ctx.reachabilityTimeout()));
        }
        return issues;
    }

    private McpClientFactory firstFactory() {
        if (factories == null) {
            try {
                return SpiLoader.findFirst(McpClientFactory.class).orElse(null);
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        try {
            // Null entries are skipped and the first non-null factory wins; an iterable holding
            // only nulls yields null, which makes validate return no issues.
            for (McpClientFactory f : factories) {
                if (f != null) return f;
            }
        } catch (RuntimeException ignored) {
            return null;
        }
        return null;
    }

    private List<ValidationIssue> probeOne(McpClientFactory factory,
                                           String url,
                                           Duration budget) {
        Healthcheckable probe;
        try {
            // An empty map is passed as the second argument.
            probe = factory.probeFor(url, Map.of());
        } catch (RuntimeException e) {
            // Zero latency marks failures that happened before any health check could run.
            return List.of(unreachable(url,
                    "factory.probeFor threw " + e.getClass().getSimpleName()
                            + ": " + safeMessage(e),
                    Duration.ZERO));
        }
        if (probe == null) {
            return List.of(unreachable(url, "McpClientFactory returned null probe", Duration.ZERO));
        }

        Healthcheckable.HealthStatus status;
        try {
            status = probe.checkHealth(budget);
        } catch (RuntimeException e) {
            status = Healthcheckable.HealthStatus.unreachable(
                    "probe threw " + e.getClass().getSimpleName() + ": " + safeMessage(e),
                    Duration.ZERO);
        }
        // A null status produces no issue, matching the "no signal" handling of the other probes.
        if (status != null && !status.reachable()) {
            return List.of(unreachable(url,
                    status.errorMessage().orElse("unreachable"),
                    status.latency()));
        }
        return List.of();
    }

    private static ValidationIssue unreachable(String url,
                                               String message,
                                               Duration latency) {
        Map<String, Object> context = new LinkedHashMap<>();
        context.put("mcpServerUrl", url);
        // Keys keep insertion order, so the context always lists the URL, then latency, then
        // error.
        context.put("latencyMs", latency.toMillis());
        context.put("error", message);

        return ValidationIssue.warning(
                "AGENT-V011",
                "MCP server '" + url + "' reachability probe failed: "
                        + message + " (latency " + latency.toMillis() + "ms).")
                .location(Location.agentWide())
                .fix("Verify the MCP server is running, the URL is correct, and the "
                        + "agent's network can reach it. Suppress with "
                        + ".relaxValidation(\"AGENT-V011\") "
                        + "if probe-time server differs from runtime server (e.g. CI vs production).")
                .context(context)
                .build();
    }

    private static String safeMessage(Throwable t) {
        String m = t.getMessage();
        return m != null ? m : "(no message)";
    }
}
