package com.zalsavan.resilience;

import com.zalsavan.annotations.Traced;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.roles.Role;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Per-method span emitted by the framework when an action with {@code @Traced}
 * is executed.
 *
 * <p>Produces {@code info}-level status lines: {@code span.start} and
 * {@code span.end} (with {@code status=failure} on failure).
 *
 * <p>Is a one-shot AutoCloseable. Calling {@link #recordSuccess(Object)} or
 * {@link #recordFailure(Throwable)} sets the terminal state; calling
 * {@link #close()} without either emits {@code span.end status=unknown}.
 */
public final class TracedSpan implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(TracedSpan.class);

    /** Sentinel used by the framework when no {@code @Traced} is present. */
    public static final TracedSpan NOOP = new TracedSpan(
        null, null, null, false, false, true, null
    );

    public static final String MDC_TRACE_ID_KEY = "zalsavan.traceId";

    private final String operationName;
    private final String traceId;
    private final Map<String, Object> capturedArgs;
    private final boolean includeArgs;
    private final boolean includeResult;
    private final boolean noop;
    /** non-null iff close() must remove {@code traceId} from MDC. */
    private final String mdcEvictKey;
    private final long startNanos;

    /**
     * Plain fields with no synchronization, so a span is expected to stay on the thread that
     * opened it.
     */
    private boolean recorded;
    private Object result;
    private Throwable failure;

    /* package-private */ TracedSpan(
            String operationName,
            String traceId,
            Map<String, Object> capturedArgs,
            boolean includeArgs,
            boolean includeResult,
            boolean noop,
            String mdcEvictKey) {
        this.operationName = operationName;
        this.traceId = traceId;
        this.capturedArgs = capturedArgs;
        this.includeArgs = includeArgs;
        this.includeResult = includeResult;
        this.noop = noop;
        this.mdcEvictKey = mdcEvictKey;
        this.startNanos = System.nanoTime();
        // Logging span.start in the constructor makes the start line and the start time belong to
        // the moment of creation.
        if (!noop && logger.isInfoEnabled()) {
            if (includeArgs && capturedArgs != null) {
                logger.info("span.start op={} traceId={} args={}",
                    operationName, traceId, capturedArgs);
            } else {
                logger.info("span.start op={} traceId={}", operationName, traceId);
            }
        }
    }

    public void recordSuccess(Object result) {
        // Only the first call to either record method counts; later calls are ignored, so success
        // cannot overwrite failure or the other way round.
        if (noop || recorded) {
            return;
        }
        this.recorded = true;
        this.result = result;
    }

    public void recordFailure(Throwable throwable) {
        if (noop || recorded) {
            return;
        }
        this.recorded = true;
        this.failure = throwable;
    }

    @Override
    public void close() {
        try {
            if (noop) {
                return;
            }
            long durationNs = System.nanoTime() - startNanos;
            // Integer division drops the fraction, so a span shorter than 1 ms reports
            // duration_ms=0.
            long durationMs = durationNs / 1_000_000L;
            // Only the exception's simple class name is logged, never its message or stack trace.
            if (failure != null) {
                logger.info("span.end op={} traceId={} duration_ms={} status=failure error={}",
                    operationName, traceId, durationMs, failure.getClass().getSimpleName());
            } else if (recorded) {
                if (includeResult && result != null) {
                    logger.info("span.end op={} traceId={} duration_ms={} status=success result={}",
                        operationName, traceId, durationMs, result);
                } else {
                    logger.info("span.end op={} traceId={} duration_ms={} status=success",
                        operationName, traceId, durationMs);
                }
            } else {
                logger.info("span.end op={} traceId={} duration_ms={} status=unknown",
                    operationName, traceId, durationMs);
            }
        } finally {
            // Cleanup is in finally so a traceId this span added is removed even if logging
            // throws; otherwise it would stay on a pooled thread.
            if (mdcEvictKey != null) {
                MDC.remove(mdcEvictKey);
            }
        }
    }

    /** Resolve the operation name from the @Traced annotation (or default). */
    /* package-private */ static String resolveOperationName(
            Traced traced,
            ActionMetadata action,
            Role role) {
        // A blank name is treated like no name and falls back to the ClassName.actionName form.
        if (traced.operationName() != null && !traced.operationName().isBlank()) {
            return traced.operationName();
        }
        Method m = action.getMethod();
        // Prefers the method's declaring class, then the role's class, then the literal "unknown".
        String className = m != null
            ? m.getDeclaringClass().getSimpleName()
            : (role != null ? role.getClass().getSimpleName() : "unknown");
        return className + "." + action.getName();
    }

    /**
     * Resolve the trace ID: prefer the agent's {@code zalsavan.traceId} in MDC; generate a
     * fresh UUID otherwise. The OWNED flag tells close() to clean up MDC.
     */
    /* package-private */ static TraceIdResolution resolveTraceId() {
        String existing = MDC.get(MDC_TRACE_ID_KEY);
        // A blank inbound value is replaced with a fresh ID, not reused.
        if (existing != null && !existing.isBlank()) {
            return new TraceIdResolution(existing, false);
        }
        String fresh = UUID.randomUUID().toString();
        MDC.put(MDC_TRACE_ID_KEY, fresh);
        return new TraceIdResolution(fresh, true);
    }

    /* package-private */ record TraceIdResolution(String traceId, boolean ownsEviction) {}
}
