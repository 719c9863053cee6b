package com.zalsavan.observability.events;

import com.zalsavan.context.TenantContext;
import com.zalsavan.security.InvocationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.slf4j.MDC;

/**
 * ThreadLocal owner of {@link EventContext}. Mirrors
 * {@link com.zalsavan.context.TenantContext}: call {@link #enter(EventContext)} from an
 * entry-point and pair with try-with-resources so
 * the scope is exited even on exception.
 *
 * <p>The current event context is also pushed into SLF4J's {@code MDC} so structured
 * logging frameworks automatically
 * attach the fields to every log line emitted inside the scope. A single named MDC
 * prefix ({@code zalsavan.}) is used so additions to {@link EventContext} never collide
 * with user MDC keys.
 *
 * <pre>{@code
 * EventContext ec = EventContext.builder().tenantId(t).sessionId(s).agentId(a).build();
 * try (var ignored = AgentContext.enter(ec)) {
 *     AgentEvents.publish(startEvent);
 *     toolset.execute(call);   // nested publishes inherit ec
 *     AgentEvents.publish(endEvent);
 * }
 * }</pre>
 *
 * <p><b>Thread-safety</b>: ThreadLocal; virtual-thread-safe (no {@code synchronized}).
 *
 * @see EventContext
 * @see AgentEvents
 */
public final class AgentContext {

    private AgentContext() {}

    /** MDC keys, all under the {@code zalsavan.} prefix. */
    static final String MDC_TENANT_ID       = "zalsavan.tenantId";
    /**
     * Every key listed here must also be in MDC_KEYS, or close() will neither clear nor restore
     * it.
     */
    static final String MDC_SESSION_ID      = "zalsavan.sessionId";
    static final String MDC_TRACE_ID        = "zalsavan.traceId";
    static final String MDC_SPAN_ID         = "zalsavan.spanId";
    static final String MDC_AGENT_ID        = "zalsavan.agentId";
    static final String MDC_ROLE            = "zalsavan.role";
    static final String MDC_GROUP_ID        = "zalsavan.groupId";
    static final String MDC_CONVERSATION_ID = "zalsavan.conversationId";

    /** Sub-keys flowed from {@link EventContext#extensions()} — prefixed separately. */
    private static final java.util.List<String> CONTEXT_EXTENSIONS = java.util.List.of(
        "simulationId", "runId", "episode", "tick");

    /**
     * Full set of MDC keys owned by {@link AgentContext}; snapshotted on enter and
     * cleared and restored on scope close.
     */
    private static final java.util.List<String> MDC_KEYS = java.util.List.of(
        MDC_TENANT_ID, MDC_SESSION_ID, MDC_TRACE_ID, MDC_SPAN_ID,
        MDC_AGENT_ID, MDC_ROLE, MDC_GROUP_ID, MDC_CONVERSATION_ID,
        "zalsavan.agentClass",
        "zalsavan.simulationId", "zalsavan.runId", "zalsavan.episode", "zalsavan.tick");

    private static final ThreadLocal<EventContext> CURRENT = new ThreadLocal<>();

    /**
     * Returns the active {@link EventContext}, or throws if no scope has been entered.
     * Use when publishing that must always be attributed — preferable to
     * {@link #currentOptional()} in production code so a missing scope is a fail-fast bug.
     */
    public static EventContext current() {
        EventContext ctx = CURRENT.get();
        if (ctx == null) {
            throw new IllegalStateException(
                "No AgentContext is active on this thread. Use "
                + "AgentContext.enter(...) or AgentContext.currentOptional().");
        }
        return ctx;
    }

    /**
     * Non-throwing variant — returns {@link Optional#empty()} when no scope is open.
     * Use from defensive paths (periodic jobs, framework callbacks) where no context
     * is expected.
     */
    public static Optional<EventContext> currentOptional() {
        return Optional.ofNullable(CURRENT.get());
    }

    /**
     * Enters {@code ctx} as the active scope, pushes the fields into MDC under the
     * {@code zalsavan.} prefix, and returns an autocloseable that reverses both actions.
     * Nesting is allowed: the scope returned by this call restores the previously
     * active context (and the MDC values it pushed) when closed.
     */
    public static Scope enter(EventContext ctx) {
        Objects.requireNonNull(ctx, "ctx");
        // The previous context is read before it is overwritten so the returned Scope can put it
        // back when closed.
        EventContext previous = CURRENT.get();
        CURRENT.set(ctx);
        // The snapshot is taken before applyToMdc overwrites anything; taking it afterwards would
        // restore this scope's own values on close.
        Map<String, String> previousMdc = captureMdcKeys();
        applyToMdc(ctx);
        // Also enter the tenant scope for the context's tenant.
        var tenantScope = TenantContext.enter(ctx.tenantId());
        return new Scope(previous, previousMdc, tenantScope);
    }

    /**
     * Wraps a {@link Runnable} so the currently-active {@link EventContext} is re-installed
     * on the worker thread before {@code task} runs. Combines with
     * {@link com.zalsavan.security.InvocationContext#wrap(Runnable)} so tenant, trace, and
     * event context propagate in a single submission.
     *
     * <p>When no event context is active on the submitting thread (e.g. the wrap is
     * called from a background cron), the delegate runs unchanged — no scope is
     * entered, so downstream publishes fall back to
     * {@link com.zalsavan.observability.events.EventContext#empty()} via
     * {@link AgentContext#currentOptional()}.
     *
     * @throws NullPointerException if {@code task} is null
     */
    public static Runnable wrap(Runnable task) {
        Objects.requireNonNull(task, "task");
        // Captured on the submitting thread at wrap time; the worker thread has its own
        // ThreadLocal and would otherwise see no context.
        Optional<EventContext> captured = currentOptional();
        return InvocationContext.wrap(() -> {
            if (captured.isPresent()) {
                // The scope closes in the worker after the task, even when it throws, so a pooled
                // thread does not keep the context for its next task.
                try (var ignored = enter(captured.get())) {
                    task.run();
                }
            } else {
                task.run();
            }
        });
    }

    /** Callable variant mirroring {@link #wrap(Runnable)}. */
    public static <T> Callable<T> wrap(Callable<T> task) {
        Objects.requireNonNull(task, "task");
        Optional<EventContext> captured = currentOptional();
        return InvocationContext.wrap(() -> {
            if (captured.isPresent()) {
                try (var ignored = enter(captured.get())) {
                    return task.call();
                }
            } else {
                return task.call();
            }
        });
    }

    private static void applyToMdc(EventContext ctx) {
        putOrRemove(MDC_TENANT_ID,  ctx.tenantId());
        putOrRemove(MDC_SESSION_ID, ctx.sessionId());
        putOrRemove(MDC_TRACE_ID,   ctx.traceId());
        putOrRemove(MDC_SPAN_ID,    ctx.spanId());
        putOrRemove(MDC_AGENT_ID,   ctx.agentId());
        // agentClass is published to MDC as zalsavan.agentClass.
        putOrRemove("zalsavan.agentClass", ctx.agentClass());
        // simulation/run/episode/tick extensions are flowed as zalsavan.simulationId,
        // zalsavan.runId, zalsavan.episode, zalsavan.tick.
        for (String key : CONTEXT_EXTENSIONS) {
            // Extensions that are absent or empty remove the key, so a value left by an outer
            // scope is not reported as this scope's.
            putOrRemove("zalsavan." + key, ctx.extensions().get(key));
        }
        putOrRemove(MDC_ROLE, ctx.role());
        // Optional fields use put/remove directly; unlike putOrRemove, an empty string present in
        // the Optional is still written to MDC.
        ctx.groupId()
            .ifPresentOrElse(g -> MDC.put(MDC_GROUP_ID, g), () -> MDC.remove(MDC_GROUP_ID));
        ctx.conversationId()
            .ifPresentOrElse(c -> MDC.put(MDC_CONVERSATION_ID, c), () -> MDC.remove(MDC_CONVERSATION_ID));
    }

    /**
     * Snapshots the currently-set MDC keys we might overwrite so the scope close
     * can restore them.
     */
    private static Map<String, String> captureMdcKeys() {
        HashMap<String, String> snap = new HashMap<>();
        for (String key : MDC_KEYS) {
            String v = MDC.get(key);
            // Only keys with a value are kept, so on close a key that was unset before entering
            // stays unset.
            if (v != null) snap.put(key, v);
        }
        return snap;
    }

    private static void putOrRemove(String key, String value) {
        // Empty strings are treated like null, so an empty field never shows up as a blank MDC
        // entry.
        if (value == null || value.isEmpty()) {
            MDC.remove(key);
        } else {
            MDC.put(key, value);
        }
    }

    /** Autocloseable handle returned by {@link #enter(EventContext)}. */
    public static final class Scope implements AutoCloseable {
        private final EventContext previous;
        private final Map<String, String> previousMdc;
        private final TenantContext.Scope tenantScope;

        Scope(EventContext previous,
              Map<String, String> previousMdc,
              TenantContext.Scope tenantScope) {
            this.previous = previous;
            this.previousMdc = previousMdc;
            this.tenantScope = tenantScope;
        }

        @Override
        public void close() {
            // Tear down in reverse order of setup: tenant scope first, then EventContext + MDC.
            tenantScope.close();
            // remove() rather than set(null) when leaving the outermost scope, so nothing stays
            // attached to the ThreadLocal slot.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
            // Remove every MDC key we owned, then re-apply the snapshot of whatever
            // was present before we entered.
            for (String key : MDC_KEYS) {
                // All owned keys are cleared first because the snapshot holds only keys that had
                // values; a key set by this scope but absent before must be dropped.
                MDC.remove(key);
            }
            previousMdc.forEach(MDC::put);
        }
    }
}
