package com.zalsavan.memory;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A MemoryStore wrapper that restricts access to authorized
 * agents. Implements access control via an authorization
 * list keyed by agent ID.
 *
 * <p>This enables multi-agent shared memory scenarios where
 * a namespace should be accessible only to a subset of
 * agents. Agents must be granted access before they can
 * read from or write to the store through their views.
 *
 * <p><strong>Thread Safety:</strong> Uses a
 * {@link ReentrantReadWriteLock} internally. Concurrent
 * reads are allowed; writes acquire exclusive access.
 *
 * <h3>Usage Pattern</h3>
 * <pre>{@code
 * SharedMemoryStore shared =
 *     new SharedMemoryStore(new InMemoryStore(), "project-alpha");
 *
 * // Grant access to specific agents
 * shared.grantAccess("agent-a");
 * shared.grantAccess("agent-b");
 *
 * // Hand each agent its own bound view
 * MemoryStore viewA = shared.viewFor("agent-a");
 * MemoryStore viewB = shared.viewFor("agent-b");
 * }</pre>
 *
 * <p>The {@link #viewFor(String)} wrapper enforces
 * access control per agent and delegates the actual
 * storage operations to an underlying
 * {@link MemoryStore} while holding the shared
 * read/write lock.
 */
public class SharedMemoryStore implements MemoryStore {
    private static final Logger logger =
            LoggerFactory.getLogger(
                    SharedMemoryStore.class);

    private final MemoryStore delegate;
    private final String namespace;
    private final Set<String> authorizedAgents;
    /**
     * Reads share the lock and writes hold it alone. Bound views reuse this same lock, so every
     * view is serialised against every other.
     */
    private final ReentrantReadWriteLock rwLock;

    // When non-null, this instance is an agent-bound view that shares the
    // canonical store's state and checks access under `viewerId`.
    private final SharedMemoryStore canonical;
    private final String viewerId;
    /**
     * Each view has its own flag, but views forward init to the canonical store, so only the
     * canonical flag matters.
     */
    private volatile boolean initialized;

    /**
     * Create a shared memory store wrapping the given delegate.
     *
     * @param delegate the underlying memory store
     * @param namespace the namespace identifier for this store
     */
    public SharedMemoryStore(
            MemoryStore delegate, String namespace) {
        this.delegate = delegate;
        this.namespace = namespace;
        this.authorizedAgents =
                ConcurrentHashMap.newKeySet();
        this.rwLock = new ReentrantReadWriteLock();
        this.canonical = null;
        this.viewerId = null;
        this.initialized = false;
    }

    /** Bound-view constructor; shares all state with {@code canonical}. */
    private SharedMemoryStore(SharedMemoryStore canonical, String viewerId) {
        this.delegate = canonical.delegate;
        this.namespace = canonical.namespace;
        // The set is shared, not copied, so grants and revokes on any instance take effect on all
        // views at once.
        this.authorizedAgents = canonical.authorizedAgents;
        this.rwLock = canonical.rwLock;
        this.canonical = canonical;
        this.viewerId = viewerId;
        this.initialized = false;
    }

    /**
     * Get a per-agent {@link MemoryStore} view of this shared store.
     *
     * <p>The returned view enforces the canonical authorization list on every
     * operation using {@code agentId} as the active identity, and shares the
     * underlying storage and lock with the canonical store. Pass this view (not
     * the SharedMemoryStore itself) to each agent.</p>
     *
     * @param agentId the agent identity to bind to the view; must not be null
     * @return an agent-bound view sharing storage and authorization with this store
     */
    public SharedMemoryStore viewFor(String agentId) {
        Objects.requireNonNull(
                agentId, "agentId must not be null");
        // The view is always attached to the root, so a view of a view checks against the same
        // state as a direct view.
        SharedMemoryStore root =
                canonical != null ? canonical : this;
        return new SharedMemoryStore(root, agentId);
    }

    /**
     * Verify the currently-bound {@link #viewerId} is authorized; throws if not.
     * Always passes for the canonical (unbound) instance.
     */
    private void requireAccess() {
        // The check runs on every call, so a revoke stops a view at its next operation. A
        // canonical instance skips the check entirely.
        if (viewerId != null
                && !authorizedAgents.contains(viewerId)) {
            throw new IllegalStateException(
                    "Agent '" + viewerId
                    + "' is not authorized for "
                    + "shared memory namespace '"
                    + namespace + "'");
        }
    }

    /**
     * Grant an agent access to this shared memory.
     *
     * @param agentId the agent ID to authorize
     */
    public void grantAccess(String agentId) {
        authorizedAgents.add(agentId);
        logger.debug(
                "Granted shared memory access to agent "
                + "'{}' in namespace '{}'",
                agentId, namespace);
    }

    /**
     * Revoke an agent's access to this shared memory.
     *
     * @param agentId the agent ID to revoke
     */
    public void revokeAccess(String agentId) {
        authorizedAgents.remove(agentId);
        logger.debug(
                "Revoked shared memory access from "
                + "agent '{}' in namespace '{}'",
                agentId, namespace);
    }

    /**
     * Check if an agent has access to this shared
     * memory.
     *
     * @param agentId the agent ID to check
     * @return {@code true} if the agent is authorized
     */
    public boolean hasAccess(String agentId) {
        return authorizedAgents.contains(agentId);
    }

    /**
     * Get the namespace identifier for this shared
     * memory store.
     *
     * @return the namespace string
     */
    public String getNamespace() {
        return namespace;
    }

    @Override
    public void init(String agentId) {
        // Bound views initialize the canonical instance under their own
        // identity, ignoring the passed agentId.
        if (viewerId != null) {
            // The passed agentId is ignored, so a view cannot init under another agent's identity.
            canonical.init(viewerId);
            return;
        }
        if (!authorizedAgents.contains(agentId)) {
            throw new IllegalStateException(
                    "Agent '" + agentId
                    + "' is not authorized for "
                    + "shared memory namespace '"
                    + namespace + "'");
        }
        // The write lock makes check-then-set atomic: the delegate is initialised at most once
        // however many agents call init.
        rwLock.writeLock().lock();
        try {
            if (!initialized) {
                delegate.init(agentId);
                initialized = true;
                logger.info(
                        "Initialized shared memory "
                        + "namespace '{}' by agent '{}'",
                        namespace, agentId);
            }
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    public void addMessage(String role, String content) {
        // Access is checked before the lock is taken, so an unauthorised caller never blocks other
        // agents.
        requireAccess();
        rwLock.writeLock().lock();
        try {
            delegate.addMessage(role, content);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    public void addMessage(
            Map<String, Object> message) {
        requireAccess();
        rwLock.writeLock().lock();
        try {
            delegate.addMessage(message);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    public List<Map<String, Object>> getHistory() {
        requireAccess();
        rwLock.readLock().lock();
        try {
            // The result comes from the delegate as is; whether it is a copy depends on the
            // delegate.
            return delegate.getHistory();
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public List<Map<String, Object>>
            getRecentHistory(int limit) {
        requireAccess();
        rwLock.readLock().lock();
        try {
            return delegate.getRecentHistory(limit);
        } finally {
            rwLock.readLock().unlock();
        }
    }

    @Override
    public void clear() {
        requireAccess();
        rwLock.writeLock().lock();
        try {
            delegate.clear();
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    public void prune(int maxTokens) {
        requireAccess();
        rwLock.writeLock().lock();
        try {
            delegate.prune(maxTokens);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    public List<String> search(
            String query, int limit) {
        requireAccess();
        rwLock.readLock().lock();
        try {
            return delegate.search(query, limit);
        } finally {
            rwLock.readLock().unlock();
        }
    }
}
