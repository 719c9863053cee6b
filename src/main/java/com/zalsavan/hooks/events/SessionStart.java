/*
 * Session opening event carrying the session id, the client address, the request headers, an
 * optional auth token and the transport protocol; withHeaders builds a copy with replaced headers.
 */
package com.zalsavan.hooks.events;

import com.zalsavan.hooks.HookContext;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public record SessionStart(
    String eventId,
    Instant timestamp,
    HookContext context,
    String sessionId,
    String clientAddress,
    Map<String, String> headers,
    Optional<String> authToken,
    SessionProtocol protocol
) implements SessionHookEvent {

    public SessionStart {
        Objects.requireNonNull(eventId,       "eventId cannot be null");
        Objects.requireNonNull(timestamp,     "timestamp cannot be null");
        Objects.requireNonNull(context,       "context cannot be null");
        Objects.requireNonNull(sessionId,     "sessionId cannot be null");
        Objects.requireNonNull(clientAddress, "clientAddress cannot be null");
        Objects.requireNonNull(protocol,      "protocol cannot be null");
        // Map.copyOf gives an unmodifiable copy and throws on a null key or value; a null map
        // becomes an empty one.
        headers = headers != null ? Map.copyOf(headers) : Map.of();
        // A null authToken is stored as Optional.empty(), so the accessor never yields null.
        authToken = Objects.requireNonNullElse(authToken, Optional.empty());
        if (eventId.isBlank()) {
            throw new IllegalArgumentException("eventId cannot be blank");
        }
        if (sessionId.isBlank()) {
            throw new IllegalArgumentException("sessionId cannot be blank");
        }
    }

    @Override public String eventType() { return "SessionStart"; }

    /**
     * Runs the canonical constructor, so newHeaders is copied the same way, and a null argument
     * gives an empty map rather than an error.
     */
    public SessionStart withHeaders(Map<String, String> newHeaders) {
        return new SessionStart(eventId, timestamp, context, sessionId,
                                clientAddress, newHeaders, authToken, protocol);
    }
}
