package com.zalsavan.identity;

import java.util.Optional;

/**
 * Runtime-side issuer and verifier of {@link AgentPrincipal}s.
 */
public interface AgentPrincipalProvider {

    /**
     * Issue a new {@link AgentPrincipal} for the supplied descriptor.
     *
     * @param descriptor the descriptor of the agent for which a principal is being minted
     * @return the issued principal
     * @throws IdentityIssueException if the principal cannot be issued
     */
    AgentPrincipal issue(AgentDescriptor descriptor);

    /**
     * Verify that {@code proof} is valid for the supplied fingerprint.
     * Returns the originating principal if valid, empty otherwise.
     *
     * @param fingerprint the runtime fingerprint the proof was bound to
     * @param proof       the proof bytes presented by the agent
     * @return the resolved principal on success, {@code Optional.empty()} on mismatch
     */
    Optional<AgentPrincipal> verify(String fingerprint, byte[] proof);

    /** Thrown by {@code issue} when the provider cannot mint a valid principal. */
    class IdentityIssueException extends RuntimeException {
        /**
         * Unchecked, so issue callers are not forced to catch it.
         */
        public IdentityIssueException(String message) {
            super(message);
        }

        public IdentityIssueException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
