package com.zalsavan.exceptions;

import com.zalsavan.observability.events.AgentContext;
import com.zalsavan.observability.events.EventContext;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Wrapper exception that preserves caller context (agent ID, group ID, tenant,
 * sessionId, role) by capturing the current {@link AgentContext} at wrap time.
 *
 * <p>The original exception is preserved via the standard {@link #getCause()}
 * mechanism. {@link #getMessage()} returns the cause's message followed by a
 * structured suffix like
 * {@code [agent=alice, role=analyst, session=s-1, tenant=t-1, group=g-1]}.
 * For the structured view, walk {@link #getCause()} or look up
 * {@link #getContext()}.</p>
 *
 * <p>Example use:</p>
 * <pre>{@code
 * try {
 *     llm.call(prompt);
 * } catch (LLMException e) {
 *     throw new ContextualWrapper(e);
 * }
 * // message: "llm: rate limit exceeded [agent=alice, role=analyst, session=s-1, tenant=t-1]"
 * // cause:   the original LLMException
 * // context: Optional[EventContext(agent=alice, role=analyst, session=s-1, tenant=t-1)]
 * }</pre>
 */
public class ContextualWrapper extends RuntimeException {

    /** Caller context captured at wrap time. Empty if none was available. */
    private final Optional<EventContext> context;
    /** Wall-clock instant the wrapper was constructed. */
    private final Instant capturedAt;

    /**
     * Wrap {@code original}, capturing the current {@link AgentContext}.
     *
     * @param original the throwable to wrap (never null)
     * @throws NullPointerException if {@code original} is null
     */
    public ContextualWrapper(Throwable original) {
        // If no context is current, the wrapper is created with an empty context and getMessage
        // returns just the cause's message.
        this(original, AgentContext.currentOptional().orElse(null));
    }

    /**
     * Wrap {@code original} with an explicit {@link EventContext}. Use this
     * overload when you have a context but no thread-local (e.g. building a
     * wrapper from an event payload).
     *
     * @param original        the wrapped cause (never null)
     * @param explicitContext context to attach; may be null
     */
    public ContextualWrapper(Throwable original, EventContext explicitContext) {
        // originalMessage runs before requireNonNull as an argument, so it must tolerate null
        // itself; the null check still throws before the object is usable.
        super(originalMessage(original), Objects.requireNonNull(original, "original"));
        this.context = Optional.ofNullable(explicitContext);
        // Records when the wrap happened, not when the original was thrown.
        this.capturedAt = Instant.now();
    }

    /** @return the captured {@link EventContext}, when one was available at wrap time. */
    public Optional<EventContext> getContext() {
        return context;
    }

    /** @return the wall-clock instant the wrapper was constructed. */
    public Instant getCapturedAt() {
        return capturedAt;
    }

    @Override
    public String getMessage() {
        // Gives the cause's message, or its simple class name when the cause had no message, as
        // captured at construction.
        String raw = super.getMessage();
        if (context.isEmpty()) {
            return raw;
        }
        EventContext ctx = context.get();
        StringBuilder suffix = new StringBuilder();
        appendCtx(suffix, "agent", ctx.agentId());
        appendCtx(suffix, "role", ctx.role());
        appendCtx(suffix, "session", ctx.sessionId());
        appendCtx(suffix, "tenant", ctx.tenantId());
        ctx.groupId().ifPresent(g -> appendCtx(suffix, "group", g));
        // When every context field is null or empty, no empty "[]" suffix is appended.
        if (suffix.length() == 0) {
            return raw;
        }
        // Example: raw "timeout" with agent "a1" and role "r" becomes "timeout [agent=a1,
        // role=r]".
        return (raw != null ? raw + " " : "") + "[" + suffix + "]";
    }

    private static void appendCtx(StringBuilder sb, String key, String value) {
        // Null or empty values are omitted entirely, so the key order is stable but keys may be
        // missing.
        if (value == null || value.isEmpty()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(key).append('=').append(value);
    }

    private static String originalMessage(Throwable t) {
        if (t == null) {
            return null;
        }
        return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
    }
}
