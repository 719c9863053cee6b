package com.zalsavan.spi;

/**
 * Routing attributes for {@link FeatureFlag} evaluation.
 *
 * @param tenantId the tenant, or {@code null} when none is configured
 * @param agentId the agent, or {@code null} when not yet known
 */
public record FlagContext(String tenantId, String agentId) {

    /**
     * Both fields may be null; nothing is validated.
     */
    public static FlagContext of(String tenantId, String agentId) {
        return new FlagContext(tenantId, agentId);
    }
}
