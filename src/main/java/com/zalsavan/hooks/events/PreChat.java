/*
 * Event holding a user message together with its chat history and metadata, both stored as
 * immutable copies; withUserMessage builds a copy with a new message.
 */
package com.zalsavan.hooks.events;

import com.zalsavan.hooks.HookContext;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record PreChat(
    String eventId,
    Instant timestamp,
    HookContext context,
    String userMessage,
    List<Map<String, Object>> history,
    Map<String, Object> metadata
) implements ChatHookEvent {

    public PreChat {
        Objects.requireNonNull(eventId,     "eventId cannot be null");
        Objects.requireNonNull(timestamp,   "timestamp cannot be null");
        Objects.requireNonNull(context,     "context cannot be null");
        Objects.requireNonNull(userMessage, "userMessage cannot be null");
        // List.copyOf and Map.copyOf throw NullPointerException on null elements, keys or values,
        // and copy only the outer collection, so each history map is shared.
        history  = history  != null ? List.copyOf(history)  : List.of();
        metadata = metadata != null ? Map.copyOf(metadata)  : Map.of();
        if (eventId.isBlank()) {
            throw new IllegalArgumentException("eventId cannot be blank");
        }
    }

    @Override public String eventType() { return "PreChat"; }

    /**
     * A null newUserMessage throws NullPointerException; history and metadata are passed through
     * unchanged.
     */
    public PreChat withUserMessage(String newUserMessage) {
        return new PreChat(eventId, timestamp, context, newUserMessage, history, metadata);
    }
}
