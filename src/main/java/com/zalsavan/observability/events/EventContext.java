package com.zalsavan.observability.events;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Bundle of <b>who/where/what</b> identifiers that travel alongside every
 * {@link com.zalsavan.events.ZalsaVanEvent} in flight. These are the caller-identity fields
 * stamped on each emission (tenant, session, tracing ids,
 * runtime agent handle with role + capabilities, plus simulation-specific attributes
 * when present). The timestamp and the event ID are already on {@code ZalsaVanEvent}
 * and never duplicated here.
 *
 * <p>Propagated through an {@link AgentContext} ThreadLocal and pushed into SLF4J's
 * {@code MDC} so every log statement emitted <em>inside</em> an entered scope carries
 * the correlation fields.
 *
 * <p><b>Scope</b>: identity only. Severity lives on {@link EventLevel} at the publish
 * call site; content on the specific event subclass. Breadcrumbs (the recent-ops ring
 * buffer) ship as a separate {@link Breadcrumbs} facility.
 *
 * @param tenantId       claimed tenant (matches {@link com.zalsavan.context.TenantContext})
 * @param sessionId      logical session id; may be null when not available
 * @param traceId        trace id; may be null outside a span
 * @param spanId         span id; may be null
 * @param agentId        runtime agent handle; may be null pre-construction
 * @param agentClass     configured agent class name; may be null
 * @param role           runtime role id in the ambient simulation; may be null
 * @param capabilities   declared capability strings; immutable, defaults to empty
 * @param groupId        group id when the agent lives in a group; {@link Optional#empty()} otherwise
 * @param conversationId per-conversation id when known; {@link Optional#empty()} otherwise
 * @param extensions     open-ended key/value bucket for additional context fields;
 *                       immutable, defaults to empty
 *
 * @see EventLevel
 * @see AgentContext
 */
public record EventContext(
    String tenantId,
    String sessionId,
    String traceId,
    String spanId,
    String agentId,
    String agentClass,
    String role,
    List<String> capabilities,
    Optional<String> groupId,
    Optional<String> conversationId,
    Map<String, String> extensions
) {

    /** Compact constructor defaults null-safe collections and optionals. */
    public EventContext {
        // Copied so the record stays immutable; List.copyOf and Map.copyOf reject null elements,
        // keys and values.
        capabilities = capabilities != null ? List.copyOf(capabilities) : List.of();
        extensions   = extensions   != null ? Map.copyOf(extensions)   : Map.of();
        // A null Optional is replaced with empty so callers can call ifPresentOrElse without a
        // null check.
        groupId        = Objects.requireNonNullElse(groupId, Optional.empty());
        conversationId = Objects.requireNonNullElse(conversationId, Optional.empty());
    }

    /** Empty context with all fields null / empty; used as the fallback when no scope is entered. */
    public static EventContext empty() {
        // A new instance on every call; all string fields are null, so applyToMdc removes every
        // key.
        return new EventContext(null, null, null, null, null, null, null,
            List.of(), Optional.empty(), Optional.empty(), Map.of());
    }

    /**
     * Builder for the subset of fields most callers set. {@code agent*} + {@code role} +
     * {@code tenantId} + {@code sessionId} are the typical inputs; the rest default.
     */
    public static Builder builder() {
        return new Builder();
    }

    public EventContext withRole(String newRole) {
        return new EventContext(tenantId, sessionId, traceId, spanId, agentId, agentClass,
            newRole, capabilities, groupId, conversationId, extensions);
    }

    public EventContext withAgent(String newAgentId, String newAgentClass) {
        return new EventContext(tenantId, sessionId, traceId, spanId, newAgentId, newAgentClass,
            role, capabilities, groupId, conversationId, extensions);
    }

    public EventContext withGroup(String newGroupId) {
        // A null group id becomes Optional.empty(), matching the builder.
        return new EventContext(tenantId, sessionId, traceId, spanId, agentId, agentClass,
            role, capabilities, Optional.ofNullable(newGroupId), conversationId, extensions);
    }

    /** Mutable builder for {@link EventContext}. */
    public static final class Builder {
        private String tenantId;
        private String sessionId;
        private String traceId;
        private String spanId;
        private String agentId;
        private String agentClass;
        private String role;
        private List<String> capabilities = List.of();
        private Optional<String> groupId = Optional.empty();
        private Optional<String> conversationId = Optional.empty();
        private Map<String, String> extensions = Map.of();

        private Builder() {}

        public Builder tenantId(String v)         { this.tenantId = v;         return this; }
        public Builder sessionId(String v)        { this.sessionId = v;        return this; }
        public Builder traceId(String v)          { this.traceId = v;          return this; }
        public Builder spanId(String v)           { this.spanId = v;           return this; }
        public Builder agentId(String v)          { this.agentId = v;          return this; }
        public Builder agentClass(String v)       { this.agentClass = v;       return this; }
        public Builder role(String v)             { this.role = v;             return this; }
        public Builder capabilities(List<String> v) { this.capabilities = v;   return this; }
        /**
         * Wrapped here so build() never passes a null Optional for group or conversation ids.
         */
        public Builder groupId(String v)          { this.groupId = Optional.ofNullable(v);      return this; }
        public Builder conversationId(String v)   { this.conversationId = Optional.ofNullable(v); return this; }
        public Builder extensions(Map<String, String> v) { this.extensions = v; return this; }

        public EventContext build() {
            return new EventContext(tenantId, sessionId, traceId, spanId, agentId, agentClass,
                role, capabilities, groupId, conversationId, extensions);
        }
    }
}
