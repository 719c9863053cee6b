/*
 * Event recorded after an action completes, holding the request, its response, the action type and
 * a non-negative elapsed time; withResponse builds a copy with a different response.
 */
package com.zalsavan.hooks.events;

import com.zalsavan.actions.model.ActionRequest;
import com.zalsavan.actions.model.ActionResponse;
import com.zalsavan.enums.ActionType;
import com.zalsavan.hooks.HookContext;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

public record PostAction(
    String eventId,
    Instant timestamp,
    HookContext context,
    ActionRequest request,
    ActionResponse response,
    ActionType type,
    Duration elapsed
) implements ActionHookEvent {

    public PostAction {
        Objects.requireNonNull(eventId,   "eventId cannot be null");
        Objects.requireNonNull(timestamp, "timestamp cannot be null");
        Objects.requireNonNull(context,   "context cannot be null");
        Objects.requireNonNull(request,   "request cannot be null");
        Objects.requireNonNull(response,  "response cannot be null");
        Objects.requireNonNull(type,      "type cannot be null");
        // The null check on elapsed must come before isNegative is called below.
        Objects.requireNonNull(elapsed,   "elapsed cannot be null");
        if (eventId.isBlank()) {
            throw new IllegalArgumentException("eventId cannot be blank");
        }
        // Duration.ZERO passes; only a negative elapsed, for example Duration.ofMillis(-1),
        // throws.
        if (elapsed.isNegative()) {
            throw new IllegalArgumentException("elapsed cannot be negative: " + elapsed);
        }
    }

    @Override public String eventType() { return "PostAction"; }

    /**
     * Creates a new record through the canonical constructor, so a null newResponse throws
     * NullPointerException, while the request, type, elapsed time and common fields carry over.
     */
    public PostAction withResponse(ActionResponse newResponse) {
        return new PostAction(eventId, timestamp, context, request, newResponse, type, elapsed);
    }
}
