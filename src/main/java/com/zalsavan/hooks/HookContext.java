package com.zalsavan.hooks;

import com.zalsavan.observability.events.EventContext;

import java.util.Map;

/**
 * Who/where identity carried by every hook event and sent to external hook scripts as the
 * envelope's {@code context} field, so it stays a plain Jackson-serializable value.
 *
 * @param agentId runtime agent id; may be null
 * @param sessionId logical session id; may be null
 * @param tenantId tenant id; may be null
 * @param traceId trace id; may be null outside a span
 * @param attributes additional key/value context; immutable, defaults to empty
 */
public record HookContext(
    String agentId,
    String sessionId,
    String tenantId,
    String traceId,
    Map<String, Object> attributes
) {

    /** Copied so the record stays immutable; Map.copyOf rejects null keys and values. */
    public HookContext {
        // A null map becomes the empty map; any other map is copied, so a null key or value throws
        // NullPointerException here.
        attributes = attributes != null ? Map.copyOf(attributes) : Map.of();
    }

    /**
     * Bridges the observability identity of the current scope; its extensions become the
     * attributes.
     */
    public static HookContext from(EventContext context) {
        // A null context throws NullPointerException, and so does a null key or value among the
        // extensions.
        return new HookContext(context.agentId(), context.sessionId(), context.tenantId(),
            context.traceId(), Map.copyOf(context.extensions()));
    }
}
