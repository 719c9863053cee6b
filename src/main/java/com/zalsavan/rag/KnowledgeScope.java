package com.zalsavan.rag;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * A request-wide scope that owns per-type state and hands out
 * {@linkplain Lease leases}. Closing the scope releases its state once the
 * last lease has ended.
 *
 * <p>Each lease is bound to the acquiring thread and may only be {@linkplain
 * Lease#close() closed} there. Nested leases on that thread close in LIFO
 * order. {@link Lease#fork()} opens another lease on the same scope with its
 * own lifetime.
 */
public final class KnowledgeScope implements AutoCloseable {

    /**
     * A stack of leases shared by all scopes on this thread, so current() gives the innermost
     * lease across nested scopes.
     */
    private static final ThreadLocal<Deque<Lease>> CURRENT = new ThreadLocal<>();

    private final Map<Class<?>, AutoCloseable> states = new LinkedHashMap<>();
    /**
     * A per-scope, per-thread stack used to check LIFO order and whether this thread still holds a
     * lease after close.
     */
    private final ThreadLocal<Deque<Lease>> activeOnThread = new ThreadLocal<>();
    private int activeLeases;
    private boolean closed;

    private KnowledgeScope() {}

    public static KnowledgeScope open() {
        return new KnowledgeScope();
    }

    /** Start one request/work lease on the current thread. */
    public synchronized Lease acquire() {
        // After close, only a thread that still holds a lease may nest new ones; other threads are
        // refused.
        if (closed && !isActiveOnCurrentThread()) {
            throw new IllegalStateException("KnowledgeScope is closed");
        }
        return startLease();
    }

    /** Push a new lease onto this thread's lease stacks. */
    private Lease startLease() {
        var stack = activeOnThread.get();
        if (stack == null) {
            stack = new ArrayDeque<>();
            activeOnThread.set(stack);
        }
        var lease = new Lease(this, Thread.currentThread());
        stack.push(lease);

        var current = CURRENT.get();
        if (current == null) {
            current = new ArrayDeque<>();
            CURRENT.set(current);
        }
        current.push(lease);

        activeLeases++;
        return lease;
    }

    /** The current thread's innermost scope. */
    public static Optional<KnowledgeScope> current() {
        var stack = CURRENT.get();
        return stack == null || stack.isEmpty()
                ? Optional.empty()
                : Optional.of(stack.peek().scope);
    }

    /** The current thread's innermost lease. */
    public static Optional<Lease> currentLease() {
        var stack = CURRENT.get();
        return stack == null || stack.isEmpty()
                ? Optional.empty()
                : Optional.of(stack.peek());
    }

    /** True only after the outer scope itself has been closed. */
    public synchronized boolean isClosed() {
        return closed;
    }

    /** True while the current thread holds an open lease on this scope. */
    boolean isActiveOnCurrentThread() {
        var stack = activeOnThread.get();
        return stack != null && !stack.isEmpty();
    }

    /** This scope's state of the given type, created on first use. */
    public synchronized <T extends AutoCloseable> T state(Class<T> type, Supplier<? extends T> factory) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(factory, "factory");
        if (closed && !isActiveOnCurrentThread()) {
            throw new IllegalStateException("KnowledgeScope is closed");
        }
        var existing = states.get(type);
        if (existing != null) return type.cast(existing);

        // The factory runs while the monitor is held, so it must not wait on another thread that
        // uses this scope.
        T created = Objects.requireNonNull(factory.get(), "scope state");
        // This recheck can only fail on a lease-free thread, which the first check already
        // refuses; the new state is still closed before throwing so it is not leaked.
        if (closed && !isActiveOnCurrentThread()) {
            release(List.of(created));
            throw new IllegalStateException("KnowledgeScope is closed");
        }
        states.put(type, created);
        return created;
    }

    @Override
    public void close() {
        List<AutoCloseable> ready;
        synchronized (this) {
            if (closed) return;
            closed = true;
            // With leases still open, the states are released later by the end() call that ends
            // the last lease.
            ready = activeLeases == 0 ? detachStates() : List.of();
        }
        // Resources are closed outside the lock so that a slow or reentrant close cannot block
        // other lease holders.
        release(ready);
    }

    private void end(Lease lease) {
        List<AutoCloseable> ready;
        synchronized (this) {
            // The thread is checked before the ended flag, so closing twice on the owner thread is
            // a no-op while closing from another thread always throws.
            if (lease.owner != Thread.currentThread()) {
                throw new IllegalStateException(
                        "KnowledgeScope lease must close on its acquiring thread");
            }
            if (lease.ended) return;
            var stack = activeOnThread.get();
            if (stack == null || stack.peek() != lease) {
                throw new IllegalStateException(
                        "KnowledgeScope leases must close in reverse order");
            }
            var current = CURRENT.get();
            if (current == null || current.peek() != lease) {
                throw new IllegalStateException(
                        "KnowledgeScope leases must close in reverse order");
            }
            lease.ended = true;
            stack.pop();
            current.pop();
            // Empty thread locals are removed so that pooled threads keep no stale stacks.
            if (current.isEmpty()) CURRENT.remove();
            if (stack.isEmpty()) activeOnThread.remove();
            activeLeases--;
            // The states are detached only when the scope is already closed and this was the last
            // lease anywhere.
            ready = closed && activeLeases == 0 ? detachStates() : List.of();
        }
        release(ready);
    }

    private List<AutoCloseable> detachStates() {
        var ready = new ArrayList<AutoCloseable>(states.values());
        states.clear();
        return ready;
    }

    private static void release(List<AutoCloseable> resources) {
        // Every resource is closed even if earlier ones fail; the first failure is the cause and
        // later ones are suppressed.
        RuntimeException problem = null;
        for (var resource : resources) {
            try {
                resource.close();
            } catch (Exception failure) {
                if (problem == null) {
                    problem = new IllegalStateException(
                            "KnowledgeScope resource cleanup failed", failure);
                } else {
                    problem.addSuppressed(failure);
                }
            }
        }
        if (problem != null) throw problem;
    }

    /**
     * A singly-owned request/work lease.
     */
    public static final class Lease implements AutoCloseable {

        private final KnowledgeScope scope;
        private final Thread owner;
        private boolean ended;

        private Lease(KnowledgeScope scope, Thread owner) {
            this.scope = scope;
            this.owner = owner;
        }

        /** Open a new, independently-closed lease on the same scope. */
        public Lease fork() {
            // This locks the scope monitor, since startLease updates scope state; the fork belongs
            // to the calling thread, not to this lease's owner.
            synchronized (scope) {
                if (ended) throw new IllegalStateException("KnowledgeScope lease has ended");
                return scope.startLease();
            }
        }

        @Override
        public void close() {
            scope.end(this);
        }
    }
}
