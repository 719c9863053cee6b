/*
 * Event recorded after a chat turn, holding the user message, the assistant's reply and the
 * elapsed time; withAssistantResponse builds a copy with a different reply.
 */
package com.zalsavan.hooks.events;

import com.zalsavan.hooks.HookContext;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

public record PostChat(
    String eventId,
    Instant timestamp,
    HookContext context,
    String userMessage,
    String assistantResponse,
    Duration elapsed
) implements ChatHookEvent {

    public PostChat {
        Objects.requireNonNull(eventId,            "eventId cannot be null");
        Objects.requireNonNull(timestamp,          "timestamp cannot be null");
        Objects.requireNonNull(context,            "context cannot be null");
        // Both messages must be non-null, but unlike eventId neither is checked for blankness, so
        // a blank reply passes.
        Objects.requireNonNull(userMessage,        "userMessage cannot be null");
        Objects.requireNonNull(assistantResponse,  "assistantResponse cannot be null");
        Objects.requireNonNull(elapsed,            "elapsed cannot be null");
        if (eventId.isBlank()) {
            throw new IllegalArgumentException("eventId cannot be blank");
        }
        if (elapsed.isNegative()) {
            throw new IllegalArgumentException("elapsed cannot be negative: " + elapsed);
        }
    }

    @Override public String eventType() { return "PostChat"; }

    /**
     * Goes through the canonical constructor, so a null newResponse throws, while the other
     * fields, elapsed included, are kept.
     */
    public PostChat withAssistantResponse(String newResponse) {
        return new PostChat(eventId, timestamp, context, userMessage, newResponse, elapsed);
    }
}
