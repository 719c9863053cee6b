package com.zalsavan.resilience;

import com.zalsavan.annotations.Traced;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.roles.Role;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Resolves {@code @Traced} annotations on role methods and opens
 * {@link TracedSpan} instances for the framework to wrap tool calls with.
 *
 * <p>Callers invoke {@link #open(ActionMetadata, Role, Map)} before invoking the
 * tool and use try-with-resources to close the span afterward.
 *
 * <p>MDC propagation: if a thread has no inbound traceId in MDC, the resolver
 * generates a fresh UUID and sets it. On span close, if the resolver introduced
 * the traceId, it is removed from MDC to avoid leaking across reused thread pools.
 */
public final class TracedResolver {

    private TracedResolver() {}

    /**
     * Open a TracedSpan for the given action. Returns {@link TracedSpan#NOOP}
     * if the action has no @Traced annotation. The caller MUST close the
     * returned span (try-with-resources is the recommended pattern).
     *
     * @param action the action being executed
     * @param role the role that defines the action (used for class-simple-name fallback)
     * @param params the materialized parameters (captured iff @Traced(includeArgs = true))
     */
    public static TracedSpan open(ActionMetadata action, Role role, Map<String, Object> params) {
        // No method or no @Traced on it yields the shared NOOP span, which logs nothing and
        // touches no MDC state.
        Traced traced = resolve(action);
        if (traced == null) {
            return TracedSpan.NOOP;
        }

        String opName = TracedSpan.resolveOperationName(traced, action, role);
        // May write a new traceId into MDC for the current thread; the span built below is what
        // removes it again.
        TracedSpan.TraceIdResolution traceIdRes = TracedSpan.resolveTraceId();
        // Arguments are copied into a new map at open time, so changes to params after this do not
        // show in the span.start line.
        Map<String, Object> capturedArgs = (traced.includeArgs() && params != null)
            ? new HashMap<>(params)
            : null;

        return new TracedSpan(
            opName,
            traceIdRes.traceId(),
            capturedArgs,
            traced.includeArgs(),
            traced.includeResult(),
            false,
            traceIdRes.ownsEviction() ? TracedSpan.MDC_TRACE_ID_KEY : null
        );
    }

    private static Traced resolve(ActionMetadata action) {
        Method m = action.getMethod();
        if (m == null) {
            return null;
        }
        return m.getAnnotation(Traced.class);
    }
}
