package com.zalsavan.memory;

import java.util.Objects;

/**
 * Namespace designator for memory segregation.
 *
 * Uses a key-prefix convention (workspace:session) to partition session-scoped storage
 * across workspaces and sessions.
 *
 * Records are immutable.
 *
 * @param workspace the workspace identifier (e.g., "default", "project-alpha")
 * @param session the session identifier within the workspace
 */
public record MemoryNamespace(String workspace, String session) {

    /**
     * Shared default namespace; its key is "global:global".
     */
    public static final MemoryNamespace GLOBAL = new MemoryNamespace("global", "global");

    public MemoryNamespace {
        Objects.requireNonNull(workspace, "workspace must not be null");
        Objects.requireNonNull(session, "session must not be null");
        if (workspace.isBlank()) {
            throw new IllegalArgumentException("workspace must not be blank");
        }
        if (session.isBlank()) {
            throw new IllegalArgumentException("session must not be blank");
        }
    }

    /**
     * Returns the canonical namespace key for use as a storage prefix.
     * Format: "{workspace}:{session}"
     */
    public String toKey() {
        // A workspace containing ':' does not round-trip, because fromKey splits at the first
        // colon.
        return workspace + ":" + session;
    }

    public static MemoryNamespace of(String workspace, String session) {
        return new MemoryNamespace(workspace, session);
    }

    public static MemoryNamespace session(String sessionId) {
        return new MemoryNamespace("default", sessionId);
    }

    /**
     * The session part may itself contain colons, e.g. "w:a:b" gives workspace "w" and session
     * "a:b". An empty side fails the blank check.
     */
    public static MemoryNamespace fromKey(String key) {
        Objects.requireNonNull(key, "key must not be null");
        int colon = key.indexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("Invalid namespace key (missing ':'): " + key);
        }
        return new MemoryNamespace(key.substring(0, colon), key.substring(colon + 1));
    }
}
