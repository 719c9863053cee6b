/*
 * Event holding an action request and its action type, with the required fields checked on
 * construction.
 */
package com.zalsavan.hooks.events;

import com.zalsavan.actions.model.ActionRequest;
import com.zalsavan.enums.ActionType;
import com.zalsavan.hooks.HookContext;

import java.time.Instant;
import java.util.Objects;

public record PreAction(
    String eventId,
    Instant timestamp,
    HookContext context,
    ActionRequest request,
    ActionType type
) implements ActionHookEvent {

    /**
     * The null checks come first and the blank check on eventId follows, so a null eventId reports
     * NullPointerException rather than IllegalArgumentException.
     */
    public PreAction {
        Objects.requireNonNull(eventId,   "eventId cannot be null");
        Objects.requireNonNull(timestamp, "timestamp cannot be null");
        Objects.requireNonNull(context,   "context cannot be null");
        Objects.requireNonNull(request,   "request cannot be null");
        Objects.requireNonNull(type,      "type cannot be null");
        if (eventId.isBlank()) {
            throw new IllegalArgumentException("eventId cannot be blank");
        }
    }

    @Override public String eventType() { return "PreAction"; }

    /** Returns a copy of this event with the request replaced. */
    public PreAction withRequest(ActionRequest newRequest) {
        // Uses the canonical constructor, so a null newRequest throws NullPointerException; type
        // is kept as it was and is not derived again from newRequest.
        return new PreAction(eventId, timestamp, context, newRequest, type);
    }
}
