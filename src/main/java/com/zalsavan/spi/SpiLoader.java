package com.zalsavan.spi;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.IntStream;

/**
 * Cached Java ServiceLoader discovery over weak-identity keys.
 *
 * <p>Discovery starts lazily: {@link #findFirst(Class, ClassLoader)} looks up
 * only the first provider without forcing construction of every
 * implementation, while {@link #load(Class, ClassLoader)} materializes and
 * caches the full provider list.</p>
 *
 * <p>The cache key is a {@code CacheKey(Class, ClassLoader)} pair using
 * weak identity equality and a precomputed identity hash, so the cache does
 * not keep service types or classloaders reachable. Entries are removed
 * through {@link KeyReference} cleanups once either half is collected.</p>
 */
public final class SpiLoader {

    private static final ReferenceQueue<Object> STALE_KEYS = new ReferenceQueue<>();
    private static final ConcurrentMap<CacheKey, ProviderSnapshot> CACHE =
        new ConcurrentHashMap<>();
    private static final ConcurrentMap<CacheKey, DiscoveryState> DISCOVERY_STATES =
        new ConcurrentHashMap<>();
    private static final ReentrantLock CACHE_LOCK = new ReentrantLock();

    private SpiLoader() {
    }

    /**
     * Load all providers for a service type using the SPI loader's effective
     * ClassLoader: the current thread context ClassLoader when present,
     * otherwise the service type's defining ClassLoader, otherwise the system
     * ClassLoader for bootstrap service types.
     *
     * <p>The returned list is immutable. Provider instances are cached and
     * shared between callers.</p>
     */
    public static <T> List<T> load(Class<T> serviceType) {
        Class<T> checkedType = Objects.requireNonNull(serviceType, "serviceType");
        return load(checkedType, effectiveClassLoader(checkedType));
    }

    /**
     * Find the first provider for a service type using the same effective
     * context/defining ClassLoader selection as {@link #load(Class)}.
     *
     * <p>This method may force construction of the first discovered provider,
     * but it does not force construction of later providers. Full lists remain
     * an explicit {@link #load(Class)} operation.</p>
     */
    public static <T> Optional<T> findFirst(Class<T> serviceType) {
        Class<T> checkedType = Objects.requireNonNull(serviceType, "serviceType");
        return findFirst(checkedType, effectiveClassLoader(checkedType));
    }

    /**
     * Find the first provider visible to the explicit classloader.
     *
     * <p>If a prior {@link #load(Class, ClassLoader)} call already cached every
     * provider, this method returns that snapshot's first provider without
     * forcing lazy first-provider construction. Otherwise it looks up only the
     * first provider of a fresh ServiceLoader and caches that first-provider
     * view.</p>
     */
    public static <T> Optional<T> findFirst(Class<T> serviceType, ClassLoader classLoader) {
        Class<T> checkedType = Objects.requireNonNull(serviceType, "serviceType");
        ClassLoader checkedLoader = Objects.requireNonNull(classLoader, "classLoader");
        // The key is built fresh per call; it matches an existing map entry only through identity
        // of both live referents, never through this object's identity.
        CacheKey key = new CacheKey(checkedType, checkedLoader, STALE_KEYS);
        DiscoveryState state = discoveryState(key);
        // Discovery for one key is serialized here, so two concurrent first calls construct
        // providers at most once between them; different keys proceed in parallel.
        synchronized (state.monitor()) {
            ProviderSnapshot snapshot = cachedSnapshot(key);
            // A null first-provider view means the weakly held first provider was collected, so
            // discovery runs again rather than reporting an empty result.
            Optional<?> existing = snapshot == null ? null : snapshot.firstProvider();
            if (existing != null) {
                return castOptional(existing);
            }
            // The generation is read before discovery; if an invalidation bumps it while the
            // ServiceLoader runs, cacheSnapshot drops the stale result instead of publishing it.
            long generation = state.generation();
            ServiceLoader<T> serviceLoader = ServiceLoader.load(checkedType, checkedLoader);
            Optional<T> first = serviceLoader.findFirst();
            // The lazy snapshot keeps the same ServiceLoader weakly, so a later load can continue
            // its iteration and reuse the already built first provider.
            cacheSnapshot(key, ProviderSnapshot.lazy(serviceLoader, first), state, generation);
            return first;
        }
    }

    /**
     * Load all providers visible to the explicit classloader.
     *
     * <p>The key uses weak object identity for both service type and
     * classloader. Loaders that define user-editable classpaths must combine an
     * explicit loader with {@link #invalidate(Class)} or
     * {@link #invalidateAll()}. GC of either half resets the cache through the
     * stale-key queue.</p>
     */
    public static <T> List<T> load(Class<T> serviceType, ClassLoader classLoader) {
        Class<T> checkedType = Objects.requireNonNull(serviceType, "serviceType");
        ClassLoader checkedLoader = Objects.requireNonNull(classLoader, "classLoader");
        CacheKey key = new CacheKey(checkedType, checkedLoader, STALE_KEYS);
        DiscoveryState state = discoveryState(key);
        synchronized (state.monitor()) {
            ProviderSnapshot snapshot = cachedSnapshot(key);
            // A lazy snapshot returns null here, which falls through to full materialization
            // instead of returning a partial list.
            List<?> existing = snapshot == null ? null : snapshot.providers();
            if (existing != null) {
                return cast(existing);
            }

            long generation = state.generation();
            List<T> discovered;
            // With no snapshot at all, nothing has been constructed for this key, so a fresh
            // ServiceLoader is walked from the start.
            if (snapshot == null) {
                discovered = materialize(ServiceLoader.load(checkedType, checkedLoader));
            } else {
                // Iterating the retained loader again replays its cached first provider, so the
                // first element keeps the same instance that findFirst returned.
                ServiceLoader<T> retained = snapshot.serviceLoader();
                discovered = retained == null
                    ? materializeFresh(snapshot, checkedType, checkedLoader)
                    : materialize(retained);
            }
            cacheSnapshot(key, ProviderSnapshot.full(discovered), state, generation);
            return discovered;
        }
    }

    /**
     * Invalidate all cached loaders for one service type.
     */
    public static <T> void invalidate(Class<T> serviceType) {
        Class<T> checkedType = Objects.requireNonNull(serviceType, "serviceType");
        CACHE_LOCK.lock();
        try {
            expungeStaleKeys();
            // Generations are bumped before entries are removed, so a discovery already in flight
            // for this type cannot republish after the removal.
            DISCOVERY_STATES.forEach((key, state) -> {
                if (key.serviceType() == checkedType) {
                    state.invalidate();
                }
            });
            // Keys whose service type was already collected read as null and never match, but
            // expungeStaleKeys above has usually removed them.
            CACHE.keySet().removeIf(key -> key.serviceType() == checkedType);
        } finally {
            CACHE_LOCK.unlock();
        }
    }

    /**
     * Invalidate every cached discovery result.
     */
    public static void invalidateAll() {
        CACHE_LOCK.lock();
        try {
            expungeStaleKeys();
            // Each state's generation is bumped, not dropped, because running discoveries hold the
            // state object and compare against it when publishing.
            DISCOVERY_STATES.values().forEach(DiscoveryState::invalidate);
            CACHE.clear();
        } finally {
            CACHE_LOCK.unlock();
        }
    }

    private static ClassLoader effectiveClassLoader(Class<?> serviceType) {
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        if (contextLoader != null) {
            return contextLoader;
        }
        // A null defining loader means a bootstrap type, which is why the system loader is the
        // final fallback.
        ClassLoader definingLoader = serviceType.getClassLoader();
        if (definingLoader != null) {
            return definingLoader;
        }
        return ClassLoader.getSystemClassLoader();
    }

    private static DiscoveryState discoveryState(CacheKey key) {
        CACHE_LOCK.lock();
        try {
            // Stale keys are purged only when new state is requested or on invalidation, so dead
            // entries may linger until the next SPI call.
            expungeStaleKeys();
            return DISCOVERY_STATES.computeIfAbsent(key, ignored -> new DiscoveryState());
        } finally {
            CACHE_LOCK.unlock();
        }
    }

    private static ProviderSnapshot cachedSnapshot(CacheKey key) {
        CACHE_LOCK.lock();
        try {
            return CACHE.get(key);
        } finally {
            CACHE_LOCK.unlock();
        }
    }

    private static void cacheSnapshot(
        CacheKey key,
        ProviderSnapshot snapshot,
        DiscoveryState state,
        long generation
    ) {
        CACHE_LOCK.lock();
        try {
            // Publishing also requires that the map still holds this exact state, so a state
            // removed by stale-key cleanup and later re-created cannot receive an outdated
            // snapshot.
            if (state.generation() == generation && DISCOVERY_STATES.get(key) == state) {
                CACHE.put(key, snapshot);
            }
        } finally {
            CACHE_LOCK.unlock();
        }
    }

    /**
     * Rebuild a full snapshot after the retained lazy loader has vanished.
     *
     * <p>If the previously found first provider is still reachable it is
     * reused as the first element instead of constructing a new instance; the
     * remaining providers come from a fresh ServiceLoader.</p>
     */
    private static <T> List<T> materializeFresh(
        ProviderSnapshot snapshot,
        Class<T> serviceType,
        ClassLoader classLoader
    ) {
        List<ServiceLoader.Provider<T>> rediscovered =
            ServiceLoader.load(serviceType, classLoader)
                .stream()
                .toList();
        Optional<?> retainedFirst = snapshot.firstProvider();
        // Only index 0 reuses the retained instance; an empty rediscovery yields an empty list
        // even if a first provider was retained, and every other index constructs a new provider.
        return IntStream.range(0, rediscovered.size())
            .mapToObj(index -> index == 0
                && retainedFirst != null
                && retainedFirst.isPresent()
                    ? castProvider(retainedFirst.orElseThrow())
                    : rediscovered.get(index).get())
            .toList();
    }

    private static <T> List<T> materialize(ServiceLoader<T> serviceLoader) {
        List<T> providers = new ArrayList<>();
        serviceLoader.forEach(providers::add);
        // List.copyOf rejects null elements; ServiceLoader never yields null providers, so the
        // copy only serves to make the result immutable.
        return List.copyOf(providers);
    }

    private static void expungeStaleKeys() {
        KeyReference stale;
        while ((stale = (KeyReference) STALE_KEYS.poll()) != null) {
            // owner() is the CacheKey held by a map entry, so removal by equals succeeds only
            // while it is that same instance; once one half is dead, equals with a fresh key is
            // always false.
            CACHE.remove(stale.owner());
            DISCOVERY_STATES.remove(stale.owner());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> cast(List<?> providers) {
        return (List<T>) providers;
    }

    @SuppressWarnings("unchecked")
    private static <T> Optional<T> castOptional(Optional<?> provider) {
        return (Optional<T>) provider;
    }

    @SuppressWarnings("unchecked")
    private static <T> T castProvider(Object provider) {
        return (T) provider;
    }

/**
 * Weak-identity cache key for a service type and classloader pair.
 *
 * <p>The identity hash is precomputed because cache maps use these keys for
 * every SPI call. Both halves are held through {@link KeyReference}s, so a key
 * only equals another while both referents are alive, and its collection is
 * signalled through the stale-key queue.</p>
 */
    private static final class CacheKey {
        private final int hashCode;
        private final KeyReference serviceType;
        private final KeyReference classLoader;

        private CacheKey(
            Class<?> serviceType,
            ClassLoader classLoader,
            ReferenceQueue<Object> queue
        ) {
            // Example: identity hashes 7 and 3 give 31 * 7 + 3 = 220. The hash is kept so it stays
            // stable after a referent is collected, which removal of dead keys depends on.
            this.hashCode = 31 * System.identityHashCode(serviceType)
                + System.identityHashCode(classLoader);
            this.serviceType = new KeyReference(serviceType, queue, this);
            this.classLoader = new KeyReference(classLoader, queue, this);
        }

        private Object serviceType() {
            return serviceType.get();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof CacheKey that)) {
                return false;
            }
            Object thisService = serviceType.get();
            Object thisLoader = classLoader.get();
            // Dead keys equal nothing but themselves, so no live lookup can hit an entry whose
            // type or loader has been collected.
            return thisService != null
                && thisLoader != null
                && thisService == that.serviceType.get()
                && thisLoader == that.classLoader.get();
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }

    /**
     * Cached discovery metadata with weak access to reconstructable state.
     *
     * <p>A first-provider-only entry weakly holds the ServiceLoader and the
     * first-provider Optional, so {@link #findFirst} can answer from cache
     * without walking the provider stream. A full-list entry weakly holds the
     * provider list and each provider; if the list is collected while all
     * providers are still reachable, a new immutable list is rebuilt from
     * them. When the needed state is gone, the accessors return {@code null}
     * so the caller rediscovers.</p>
     */
    private static final class ProviderSnapshot {
        private final WeakReference<ServiceLoader<?>> serviceLoader;
        /**
         * Not final: providers() swaps in a rebuilt list once the weakly held original is gone.
         */
        private WeakReference<List<?>> container;
        private final List<WeakReference<?>> providers;
        private WeakReference<Optional<?>> firstContainer;
        private final boolean firstPresent;
        private final WeakReference<Object> firstProvider;
        private final boolean materialized;

        private ProviderSnapshot(
            ServiceLoader<?> serviceLoader,
            List<?> providers,
            Optional<?> firstProvider,
            boolean materialized
        ) {
            this.serviceLoader = new WeakReference<>(serviceLoader);
            this.container = new WeakReference<>(providers);
            this.providers = providers.stream()
                .<WeakReference<?>>map(WeakReference::new)
                .toList();
            this.firstContainer = new WeakReference<>(firstProvider);
            // Emptiness is stored strongly, since an empty Optional has no referent to keep it
            // alive and must not look like a collected provider.
            this.firstPresent = firstProvider.isPresent();
            this.firstProvider = new WeakReference<>(firstProvider.orElse(null));
            this.materialized = materialized;
        }

        private static ProviderSnapshot lazy(
            ServiceLoader<?> serviceLoader,
            Optional<?> firstProvider
    ) {
        return new ProviderSnapshot(serviceLoader, List.of(), firstProvider, false);
    }

    private static ProviderSnapshot full(List<?> providers) {
        Optional<?> first = providers.isEmpty()
            ? Optional.empty()
            : Optional.of(providers.getFirst());
        // Full snapshots hold no ServiceLoader, so later rebuilding relies on the individual
        // provider references only.
        return new ProviderSnapshot(null, providers, first, true);
    }

        private List<?> providers() {
            // A lazy snapshot never answers full-list requests, even while its first provider is
            // alive.
            if (!materialized) {
                return null;
            }
            List<?> existing = container.get();
            if (existing != null) {
                return existing;
            }
            List<Object> retained = providers.stream()
                .<Object>map(reference -> reference.get())
                .toList();
            // If any provider is collected, the list cannot be rebuilt without constructing new
            // instances, so null tells the caller to rediscover.
            if (retained.stream().anyMatch(Objects::isNull)) {
                return null;
            }
            List<?> restored = List.copyOf(retained);
            container = new WeakReference<>(restored);
            return restored;
        }

        private Optional<?> firstProvider() {
            Optional<?> existing = firstContainer.get();
            if (existing != null) {
                return existing;
            }
            if (!firstPresent) {
                return Optional.empty();
            }
            Object retained = firstProvider.get();
            if (retained == null) {
                // Null differs from Optional.empty(): it means a provider existed but is gone, so
                // discovery must run again.
                return null;
            }
            Optional<?> restored = Optional.of(retained);
            firstContainer = new WeakReference<>(restored);
            return restored;
        }

        @SuppressWarnings("unchecked")
        private <T> ServiceLoader<T> serviceLoader() {
            return (ServiceLoader<T>) serviceLoader.get();
        }
    }

    /**
 * Per-key discovery coordination state.
 *
 * <p>Service loading runs under the state monitor so concurrent first reads
 * cannot double-construct providers. The generation is checked before
 * publishing any snapshot because invalidation may race with ServiceLoader
 * execution.</p>
 */
    private static final class DiscoveryState {
        private final Object monitor = new Object();
        private volatile long generation;

        private Object monitor() {
            return monitor;
        }

        private long generation() {
            return generation;
        }

        private void invalidate() {
            // Written only under CACHE_LOCK, so the non-atomic increment is not lost; volatile
            // lets readers outside the lock see it.
            generation++;
        }
    }

/**
 * Weak reference to one key half that remembers its owning key.
 *
 * <p>When the referent is collected the reference is enqueued, and the owning
 * key is then removed from the cache maps.</p>
 */
    private static final class KeyReference extends WeakReference<Object> {
        private final CacheKey owner;

        private KeyReference(Object referent, ReferenceQueue<Object> queue, CacheKey owner) {
            super(referent, queue);
            this.owner = owner;
        }

        private CacheKey owner() {
            return owner;
        }
    }
}
