package com.zalsavan.events;

import java.time.Instant;

/**
 * A chunk of assistant text for a message.
 *
 * @param messageId id of the assistant message the chunk belongs to
 * @param delta the text of this chunk; may be null when the LLM returned no content
 * @param last whether this is the final chunk of the message
 */
public record TextDeltaEvent(
        String eventId,
        Instant timestamp,
        String messageId,
        String delta,
        boolean last
) implements ZalsaVanEvent {

    /**
     * The whole answer sent as one final chunk.
     */
    public static TextDeltaEvent finalChunk(String messageId, String content) {
        // last is always true, so consumers treat this as the complete message. Null content gives
        // a null delta.
        return new TextDeltaEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                messageId,
                content,
                true
        );
    }
}
