/*
 * Sealed root of all hook events, split into six domain sub-interfaces; every event exposes an id,
 * a timestamp and a context.
 */
package com.zalsavan.hooks.events;

import com.zalsavan.hooks.HookContext;

import java.time.Instant;

public sealed interface HookEvent
    permits ActionHookEvent, ChatHookEvent, AgentHookEvent,
            CapabilityHookEvent, SessionHookEvent, PluginHookEvent {

    String eventId();

    Instant timestamp();

    HookContext context();

    default String eventType() {
        return getClass().getSimpleName();
    }
}
