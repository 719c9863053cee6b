/*
 * Streaming event that pairs one ChatChunk with its zero-based index in the stream, validated on
 * construction.
 */
package com.zalsavan.hooks.events;

import com.zalsavan.hooks.HookContext;
import com.zalsavan.llm.ChatChunk;

import java.time.Instant;
import java.util.Objects;

/** Fired per streamed chunk; {@link #withChunk} allows in-stream rewriting. */
public record OnChunk(
    String eventId,
    Instant timestamp,
    HookContext context,
    ChatChunk chunk,
    long chunkIndex
) implements ChatHookEvent {

    public OnChunk {
        Objects.requireNonNull(eventId,       "eventId cannot be null");
        Objects.requireNonNull(timestamp,     "timestamp cannot be null");
        Objects.requireNonNull(context,       "context cannot be null");
        Objects.requireNonNull(chunk,         "chunk cannot be null");
        if (eventId.isBlank()) {
            throw new IllegalArgumentException("eventId cannot be blank");
        }
        // Index 0 is the first chunk; any negative index throws.
        if (chunkIndex < 0) {
            throw new IllegalArgumentException(
                "chunkIndex must be >= 0, got " + chunkIndex);
        }
    }

    @Override public String eventType() { return "OnChunk"; }

    /**
     * Builds a new record through the canonical constructor, so a null newChunk throws
     * NullPointerException, while the index, id, timestamp and context carry over unchanged.
     */
    public OnChunk withChunk(ChatChunk newChunk) {
        return new OnChunk(eventId, timestamp, context, newChunk, chunkIndex);
    }
}
