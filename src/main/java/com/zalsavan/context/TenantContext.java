package com.zalsavan.context;

import java.util.Optional;

/**
 * Thread-local tenant scope.
 *
 * <p>{@link #enter(String)} sets the current tenant for the calling thread and returns a
 * {@link Scope} whose {@link Scope#close()} puts the previous tenant back, so scopes nest.
 * A {@code null} or blank tenant id means "no tenant" inside the scope.
 */
public final class TenantContext {

    /**
     * Plain ThreadLocal, not inheritable: threads started inside a scope, and pooled threads, see
     * no tenant unless they enter one themselves.
     */
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    private TenantContext() {
    }

    /**
     * Enters a tenant scope on the calling thread.
     *
     * @param tenantId the tenant id, or {@code null} / blank for no tenant
     * @return the scope to close when leaving
     */
    public static Scope enter(String tenantId) {
        // Captured before any change so close() can restore it. Example: enter("a") then enter("
        // ") leaves no tenant, and closing the inner scope brings back "a".
        String previous = CURRENT.get();
        // A blank id is treated like null, so the scope has no tenant.
        if (tenantId == null || tenantId.isBlank()) {
            // Removed rather than set to null, so the thread keeps no entry while it has no
            // tenant.
            CURRENT.remove();
        } else {
            CURRENT.set(tenantId);
        }
        // Scopes must close in reverse order. Closing an outer one first restores its predecessor
        // while the inner scope is still open.
        return new Scope(previous);
    }

    /** @return the tenant of the calling thread, or empty outside any tenant scope */
    public static Optional<String> currentTenantId() {
        return Optional.ofNullable(CURRENT.get());
    }

    /**
     * @return the tenant of the calling thread
     * @throws IllegalStateException when no tenant scope is active
     */
    public static String requireTenantId() {
        String tenantId = CURRENT.get();
        // Blank ids never get here, because enter stores none for them.
        if (tenantId == null) {
            throw new IllegalStateException("No tenant context is active on thread "
                    + Thread.currentThread().getName());
        }
        return tenantId;
    }

    /** Handle returned by {@link #enter(String)}; closing it restores the previous tenant. */
    public static final class Scope implements AutoCloseable {
        private final String previous;
        /**
         * Plain field. Closing on another thread would change that thread's tenant, not the
         * opener's.
         */
        private boolean closed;

        private Scope(String previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // Only the first close restores, so closing twice cannot undo an outer scope.
            if (closed) {
                return;
            }
            closed = true;
            // No tenant before the scope means no tenant after it.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
