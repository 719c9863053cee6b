/*
 * Agent state change event holding the previous and next AgentState and a non-blank trigger
 * string.
 */
package com.zalsavan.hooks.events;

import com.zalsavan.hooks.HookContext;

import java.time.Instant;
import java.util.Objects;

public record OnStateTransition(
    String eventId,
    Instant timestamp,
    HookContext context,
    AgentState from,
    AgentState to,
    String trigger
) implements AgentHookEvent {

    public OnStateTransition {
        Objects.requireNonNull(eventId,   "eventId cannot be null");
        Objects.requireNonNull(timestamp, "timestamp cannot be null");
        Objects.requireNonNull(context,   "context cannot be null");
        // Only to is null-checked; from is stored as given and may be null, and nothing compares
        // from with to, so equal states are accepted.
        Objects.requireNonNull(to,        "to cannot be null");
        Objects.requireNonNull(trigger,   "trigger cannot be null");
        if (eventId.isBlank()) {
            throw new IllegalArgumentException("eventId cannot be blank");
        }
        // The trigger must contain non-whitespace text; this check runs after its null check.
        if (trigger.isBlank()) {
            throw new IllegalArgumentException("trigger cannot be blank");
        }
    }

    @Override public String eventType() { return "OnStateTransition"; }
}
