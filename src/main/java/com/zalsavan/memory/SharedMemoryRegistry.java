package com.zalsavan.memory;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide factory and index for {@link SharedMemoryStore}
 * namespaces.
 *
 * <p>The registry is a thread-safe singleton (statically
 * initialised, lock-free reads). Namespaces are created lazily
 * on first access via {@link #getOrCreate(String)} and live
 * until explicitly removed via {@link #remove(String)} — they
 * are not automatically pruned when no agents are using them.
 *
 * <pre>
 * SharedMemoryRegistry reg = SharedMemoryRegistry.getInstance();
 * SharedMemoryStore store = reg.getOrCreate("research");
 * store.grantAccess("agent-a");
 * store.grantAccess("agent-b");
 * </pre>
 *
 * @see SharedMemoryStore
 */
public final class SharedMemoryRegistry {
    private static final Logger logger = LoggerFactory.getLogger(
            SharedMemoryRegistry.class);

    private static final SharedMemoryRegistry INSTANCE =
            new SharedMemoryRegistry();

    /**
     * A ConcurrentHashMap gives atomic computeIfAbsent, so concurrent first access creates one
     * store per namespace.
     */
    private final Map<String, SharedMemoryStore> namespaces =
            new ConcurrentHashMap<>();

    /**
     * Per-agent index built incrementally as access is granted.
     * Lets callers ask "which namespaces does the agent have
     * access to?" without scanning every store.
     */
    private final Map<String, Set<String>> grantsByAgent =
            new ConcurrentHashMap<>();

    private SharedMemoryRegistry() {
        // singleton
    }

    /**
     * Get the process-wide registry instance.
     *
     * @return the singleton registry
     */
    public static SharedMemoryRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Get (or create) the namespace store keyed by
     * {@code namespace}. The default backing store is a fresh
     * {@link InMemoryStore}.
     *
     * @param namespace the namespace identifier
     * @return the (potentially newly-created) store
     */
    public SharedMemoryStore getOrCreate(String namespace) {
        // The whole creation runs inside computeIfAbsent, so the log line appears only when a new
        // store is actually made.
        return namespaces.computeIfAbsent(namespace, ns -> {
            logger.info("Creating shared memory namespace: {}", ns);
            return new SharedMemoryStore(new InMemoryStore(), ns);
        });
    }

    /**
     * Get (or create) the namespace store, wrapping a specific
     * backing {@link MemoryStore}. Use this when the namespace
     * should be backed by something other than the default
     * in-memory store.
     *
     * @param namespace the namespace identifier
     * @param baseStoreSupplier lazy supplier for the backing
     *                          store
     * @return the (potentially newly-created) store
     */
    public SharedMemoryStore getOrCreate(String namespace,
                                          Supplier<MemoryStore>
                                                  baseStoreSupplier) {
        // The supplier is only called when the namespace is absent. For an existing namespace it
        // is ignored, and the existing backing store is kept.
        return namespaces.computeIfAbsent(namespace, ns -> {
            MemoryStore baseStore = baseStoreSupplier.get();
            logger.info(
                    "Creating shared memory namespace '{}' " +
                    "with base store: {}",
                    ns,
                    baseStore.getClass().getSimpleName());
            return new SharedMemoryStore(baseStore, ns);
        });
    }

    /**
     * Grant an agent access to a namespace, creating the
     * namespace if needed.
     *
     * @param namespace the namespace identifier
     * @param agentId the agent ID to grant access to
     */
    public void grantAccess(String namespace, String agentId) {
        // The store grant comes first, so the index never lists a namespace the agent has not been
        // granted.
        getOrCreate(namespace).grantAccess(agentId);
        // Concurrent key sets let grants and removals run without a lock. Revoking on the store
        // directly does not update this index.
        grantsByAgent
                .computeIfAbsent(agentId,
                        k -> ConcurrentHashMap.newKeySet())
                .add(namespace);
    }

    /**
     * Namespaces an agent has been granted access to.
     *
     * @param agentId the agent ID
     * @return unmodifiable copy (may be empty)
     */
    public Set<String> namespacesGrantedTo(String agentId) {
        Set<String> granted = grantsByAgent.get(agentId);
        return granted == null ? Set.of() : Set.copyOf(granted);
    }

    /**
     * Look up an existing namespace by ID.
     *
     * @param namespace the namespace identifier
     * @return the store, or empty if not present
     */
    public Optional<SharedMemoryStore> find(String namespace) {
        return Optional.ofNullable(namespaces.get(namespace));
    }

    /**
     * Remove a namespace, dropping all granted access metadata.
     *
     * @param namespace the namespace identifier
     * @return {@code true} if a namespace was actually removed
     */
    public boolean remove(String namespace) {
        SharedMemoryStore removed = namespaces.remove(namespace);
        if (removed != null) {
            // Every agent's set is scanned. Agent entries left empty stay in the map.
            grantsByAgent.values().forEach(
                    granted -> granted.remove(namespace));
            logger.info(
                    "Removed shared memory namespace: {}",
                    namespace);
            return true;
        }
        return false;
    }

    /**
     * Clear all namespaces and grants.
     */
    public void clear() {
        // The two clears are separate steps; a grant running concurrently can fall between them.
        namespaces.clear();
        grantsByAgent.clear();
        logger.debug("Cleared all shared memory namespaces");
    }

    /**
     * Number of registered namespaces.
     *
     * @return count of namespaces
     */
    public int size() {
        return namespaces.size();
    }
}
