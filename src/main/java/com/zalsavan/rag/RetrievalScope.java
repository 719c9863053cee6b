package com.zalsavan.rag;

import java.util.Objects;
import java.util.Optional;

/**
 * The tenant and session a retrieval runs for. Engines filter what they return by it, so
 * one tenant's or session's documents never ground another's chat.
 *
 * @param tenantId the tenant; empty outside a tenant
 * @param sessionId the session; empty outside a session
 */
public record RetrievalScope(Optional<String> tenantId, Optional<String> sessionId) {

    /**
     * Optionals are taken as given here, without stripping; of() is the normalising path.
     */
    public RetrievalScope {
        Objects.requireNonNull(tenantId, "tenantId");
        Objects.requireNonNull(sessionId, "sessionId");
    }

    /** The scope of a tenant and session, either of which may be null or blank for none. */
    public static RetrievalScope of(String tenantId, String sessionId) {
        return new RetrievalScope(present(tenantId), present(sessionId));
    }

    private static Optional<String> present(String value) {
        // null and blank both become empty, and kept values are stripped, so " t1 " and "t1" give
        // the same scope.
        return Optional.ofNullable(value).map(String::strip).filter(text -> !text.isEmpty());
    }
}
