package com.zalsavan.security;

import com.zalsavan.identity.AgentPrincipal;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Per-invocation context bound to the current thread: who is acting, and the cache partition
 * that keeps this invocation's idempotency keys apart from others.
 *
 * <p>Bind one with {@link #enter(InvocationContext)} in a try-with-resources block; hand it to
 * worker threads with {@link #wrap(Runnable)} / {@link #wrap(Callable)}.
 *
 * @param actor          principal the invocation acts for
 * @param cachePartition partition prefix for per-invocation caches
 */
public record InvocationContext(AgentPrincipal actor, String cachePartition) {

    /**
     * A plain ThreadLocal is not inherited by new threads, so work handed to another thread sees
     * no context unless it goes through wrap.
     */
    private static final ThreadLocal<InvocationContext> CURRENT = new ThreadLocal<>();

    public InvocationContext {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(cachePartition, "cachePartition");
    }

    /** The context bound to this thread, if any. */
    public static Optional<InvocationContext> current() {
        return Optional.ofNullable(CURRENT.get());
    }

    /**
     * The bound invocation's actor, or {@code fallback} (typically the executor's wired principal)
     * when no context is bound.
     */
    public static AgentPrincipal dispatchPrincipal(AgentPrincipal fallback) {
        InvocationContext context = CURRENT.get();
        return context != null ? context.actor : fallback;
    }

    /**
     * Binds {@code context} (null unbinds) to this thread until the returned scope is closed,
     * which restores the previous binding.
     */
    public static Scope enter(InvocationContext context) {
        // The previous binding is kept so nested enter calls unwind in order. Closing scopes out
        // of order restores the wrong context.
        InvocationContext previous = CURRENT.get();
        CURRENT.set(context);
        return new Scope(previous);
    }

    /**
     * Captures the context bound on the submitting thread and rebinds it around {@code task} on
     * whatever thread runs it; with none bound, the task runs unbound.
     */
    public static Runnable wrap(Runnable task) {
        Objects.requireNonNull(task, "task");
        // Captured when wrap is called on the submitting thread, not when the task runs. A later
        // rebind on the submitter does not reach the task.
        InvocationContext captured = CURRENT.get();
        return () -> {
            try (Scope ignored = enter(captured)) {
                task.run();
            }
        };
    }

    /** Callable variant of {@link #wrap(Runnable)}. */
    public static <T> Callable<T> wrap(Callable<T> task) {
        Objects.requireNonNull(task, "task");
        InvocationContext captured = CURRENT.get();
        return () -> {
            try (Scope ignored = enter(captured)) {
                return task.call();
            }
        };
    }

    /** Restores the previous binding on close. */
    public static final class Scope implements AutoCloseable {
        private final InvocationContext previous;

        private Scope(InvocationContext previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // With nothing to restore, the entry is removed rather than left holding a value, so
            // reused threads keep no stale context.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
