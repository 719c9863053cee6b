package com.zalsavan.security;

import java.util.Objects;

/**
 * Trusted identity of the agent instance an {@link AccessGate} serves. Every
 * {@link AccessRequest} the gate issues is bound to it.
 *
 * @param agentId agent instance identifier
 * @param version agent version tag; may be null
 */
public record AccessSubject(String agentId, String version) {
    /**
     * Only agentId is required; version may be null.
     */
    public AccessSubject {
        Objects.requireNonNull(agentId, "agentId");
    }
}
