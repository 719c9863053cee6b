/*
 * Event raised for a capability method dispatch, naming the interface, the method, the arguments
 * and the action type. The compact constructor null-checks the names and the type, then stores the
 * argument list as an unmodifiable snapshot, so later changes to the caller's list do not reach
 * the event. Unlike the List.copyOf used by PreChat, the ArrayList copy keeps null arguments
 * instead of throwing.
 */
package com.zalsavan.hooks.events;

import com.zalsavan.enums.ActionType;
import com.zalsavan.hooks.HookContext;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public record OnCapabilityDispatch(
    String eventId,
    Instant timestamp,
    HookContext context,
    String capabilityInterface,
    String methodName,
    List<Object> args,
    ActionType dispatchType
) implements CapabilityHookEvent {

    public OnCapabilityDispatch {
        Objects.requireNonNull(eventId,             "eventId cannot be null");
        Objects.requireNonNull(timestamp,           "timestamp cannot be null");
        Objects.requireNonNull(context,             "context cannot be null");
        Objects.requireNonNull(capabilityInterface, "capabilityInterface cannot be null");
        Objects.requireNonNull(methodName,          "methodName cannot be null");
        Objects.requireNonNull(dispatchType,        "dispatchType cannot be null");
        // Defensive copy + nullable → empty list normalisation. The
        // canonical ctor receives whatever the caller passes (a List
        // or null) and stores an unmodifiable copy.
        args = args != null
            ? Collections.unmodifiableList(new ArrayList<>(args))
            : List.of();
        // The blank checks follow the null checks, so none of the three strings can be null when
        // isBlank runs.
        if (eventId.isBlank()) {
            throw new IllegalArgumentException("eventId cannot be blank");
        }
        if (capabilityInterface.isBlank()) {
            throw new IllegalArgumentException("capabilityInterface cannot be blank");
        }
        if (methodName.isBlank()) {
            throw new IllegalArgumentException("methodName cannot be blank");
        }
    }

    @Override public String eventType() { return "OnCapabilityDispatch"; }
}
