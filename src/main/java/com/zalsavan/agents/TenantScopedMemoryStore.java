/*
 * Wraps a tenant-aware memory store so that each memory operation first checks that the tenant in
 * the current TenantContext equals the tenant fixed when the wrapper was made, then forwards the
 * call to the delegate unchanged. Instances come only from guard, which wraps a store only when a
 * tenant id is given and the store is TenantAware. A mismatch throws IllegalStateException before
 * the delegate is touched.
 */
package com.zalsavan.agents;

import com.zalsavan.context.TenantContext;
import com.zalsavan.memory.MemoryStore;
import com.zalsavan.spi.TenantAware;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Verifies tenant-derived agents use tenant-aware storage under the caller's context. */
final class TenantScopedMemoryStore implements MemoryStore, TenantAware {
    private final MemoryStore delegate;
    private final String expectedTenantId;

    private TenantScopedMemoryStore(MemoryStore delegate, String expectedTenantId) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.expectedTenantId = Objects.requireNonNull(expectedTenantId, "expectedTenantId");
    }

    /**
     * Returns the store itself when the tenant id is null or the store is not TenantAware, so
     * those agents get no tenant check at all.
     */
    static MemoryStore guard(MemoryStore store, String tenantId) {
        if (tenantId == null || !(store instanceof TenantAware)) return store;
        return new TenantScopedMemoryStore(store, tenantId);
    }

    @Override public void init(String sessionId) { requireMatchingTenant(); delegate.init(sessionId); }
    @Override public void addMessage(String role, String content) { requireMatchingTenant(); delegate.addMessage(role, content); }
    @Override public void addMessage(Map<String, Object> message) { requireMatchingTenant(); delegate.addMessage(message); }
    @Override public List<Map<String, Object>> getHistory() { requireMatchingTenant(); return delegate.getHistory(); }
    @Override public List<Map<String, Object>> getRecentHistory(int limit) { requireMatchingTenant(); return delegate.getRecentHistory(limit); }
    @Override public void clear() { requireMatchingTenant(); delegate.clear(); }
    @Override public void prune(int targetTokenCount) { requireMatchingTenant(); delegate.prune(targetTokenCount); }
    @Override public void replaceHistory(List<Map<String, Object>> messages) { requireMatchingTenant(); delegate.replaceHistory(messages); }
    @Override public List<String> search(String query, int topK) { requireMatchingTenant(); return delegate.search(query, topK); }

    /**
     * Both fields are non-null from the constructor, so equals is called on the expected id, and a
     * null current id fails the check.
     */
    private void requireMatchingTenant() {
        String currentTenantId = TenantContext.requireTenantId();
        if (!expectedTenantId.equals(currentTenantId)) {
            throw new IllegalStateException("Tenant context does not match the configured agent tenant");
        }
    }
}
