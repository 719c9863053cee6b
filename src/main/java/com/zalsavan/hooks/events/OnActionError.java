/*
 * Event describing a failed action attempt, with the request, its action type, a required cause, a
 * 1-based attempt counter and a retryable flag, all checked in the compact constructor.
 */
package com.zalsavan.hooks.events;

import com.zalsavan.actions.model.ActionRequest;
import com.zalsavan.enums.ActionType;
import com.zalsavan.hooks.HookContext;

import java.time.Instant;
import java.util.Objects;

public record OnActionError(
    String eventId,
    Instant timestamp,
    HookContext context,
    ActionRequest request,
    Throwable cause,
    ActionType type,
    int attempt,
    boolean retryable
) implements ActionHookEvent {

    public OnActionError {
        Objects.requireNonNull(eventId,   "eventId cannot be null");
        Objects.requireNonNull(timestamp, "timestamp cannot be null");
        Objects.requireNonNull(context,   "context cannot be null");
        Objects.requireNonNull(request,   "request cannot be null");
        // The cause is mandatory here, unlike the Optional causes held by AgentStop and
        // SessionEnd.
        Objects.requireNonNull(cause,     "cause cannot be null");
        Objects.requireNonNull(type,      "type cannot be null");
        if (eventId.isBlank()) {
            throw new IllegalArgumentException("eventId cannot be blank");
        }
        // Attempts count from 1, so the first failure is attempt 1; 0 or any negative value
        // throws.
        if (attempt < 1) {
            throw new IllegalArgumentException("attempt is 1-based; got " + attempt);
        }
    }

    @Override public String eventType() { return "OnActionError"; }
}
