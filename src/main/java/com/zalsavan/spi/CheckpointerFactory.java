/*
 * Process-wide registry that maps lowercase provider names to CheckpointerProvider instances and
 * builds Checkpointer objects from them. Loading registers the built-in memory and file providers,
 * then those returned by SpiLoader, and keeps the higher-priority provider on a name clash.
 * sortedProviders then holds the winners in descending priority for createBest. create picks a
 * provider by name and checks availability and configuration before delegating, while createBest
 * takes the first provider that passes both checks.
 */
package com.zalsavan.spi;

import com.zalsavan.state.Checkpointer;
import com.zalsavan.state.FileCheckpointer;
import com.zalsavan.state.InMemoryCheckpointer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CheckpointerFactory {

    private static final Logger logger = LoggerFactory.getLogger(CheckpointerFactory.class);

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed factory
     * to other threads.
     */
    private static volatile CheckpointerFactory instance;
    private static final Object LOCK = new Object();

    private final Map<String, CheckpointerProvider> providers = new ConcurrentHashMap<>();

    private final List<CheckpointerProvider> sortedProviders = new CopyOnWriteArrayList<>();


    private CheckpointerFactory() {
        loadProviders();
    }


    public static CheckpointerFactory getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new CheckpointerFactory();
                }
            }
        }
        return instance;
    }


    public void reload() {
        // Both collections are cleared first because registerProvider keeps an existing entry of
        // equal or higher priority and sortedProviders is only appended to; without this, stale
        // providers would survive and appear twice in the sorted list.
        providers.clear();
        sortedProviders.clear();
        SpiLoader.invalidate(CheckpointerProvider.class);
        loadProviders();
    }

    private void loadProviders() {
        // Built-ins go in first, so a discovered provider with the same name replaces one only if
        // its priority is higher; for example one named 'file' at the default 0 beats the built-in
        // -50.
        registerBuiltInProviders();

        SpiLoader.load(CheckpointerProvider.class).forEach(this::registerProvider);

        sortedProviders.addAll(providers.values());
        // Descending order: a discovered provider at 0 comes before file at -50 and memory at
        // -100.
        sortedProviders.sort(Comparator.comparingInt(CheckpointerProvider::priority).reversed());

        logger.info("Loaded {} checkpointer providers: {}",
                providers.size(), providers.keySet());
    }

    private void registerBuiltInProviders() {
        registerProvider(new BuiltInMemoryProvider());
        registerProvider(new BuiltInFileProvider());
    }

    private void registerProvider(CheckpointerProvider provider) {
        String name = provider.name().toLowerCase(Locale.ROOT);
        if (providers.containsKey(name)) {
            CheckpointerProvider existing = providers.get(name);
            // Strictly greater, so on equal priority the provider registered first stays.
            if (provider.priority() > existing.priority()) {
                providers.put(name, provider);
                logger.debug("Provider '{}' replaced with higher priority version", name);
            }
        } else {
            providers.put(name, provider);
            logger.debug("Registered checkpointer provider: {} (available={})",
                    name, provider.isAvailable());
        }
    }

    public List<String> registeredProviders() {
        return new ArrayList<>(providers.keySet());
    }


    public List<String> availableProviders() {
        return providers.entrySet().stream()
                .filter(entry -> entry.getValue().isAvailable())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    public boolean hasProvider(String name) {
        return providers.containsKey(name.toLowerCase(Locale.ROOT));
    }

    public boolean isAvailable(String name) {
        CheckpointerProvider provider = providers.get(name.toLowerCase(Locale.ROOT));
        return provider != null && provider.isAvailable();
    }

    public Optional<ProviderInfo> getProviderInfo(String name) {
        CheckpointerProvider provider = providers.get(name.toLowerCase(Locale.ROOT));
        if (provider == null) {
            return Optional.empty();
        }
        return Optional.of(new ProviderInfo(
                provider.name(),
                provider.description(),
                provider.isAvailable(),
                provider.priority()
        ));
    }

    public Checkpointer create(String name, Map<String, Object> config) {
        CheckpointerProvider provider = providers.get(name.toLowerCase(Locale.ROOT));

        // Checks run in order: unknown name, then unavailable provider, then rejected
        // configuration, each as an IllegalArgumentException; the first message lists the
        // available names.
        if (provider == null) {
            throw new IllegalArgumentException(
                    "Unknown checkpointer provider: " + name + ". Available: " + availableProviders());
        }

        if (!provider.isAvailable()) {
            throw new IllegalArgumentException(
                    "Checkpointer provider not available: " + name +
                            ". Required dependencies may be missing.");
        }

        Optional<String> validation = provider.validateSpec(config);
        if (validation.isPresent()) {
            throw new IllegalArgumentException(
                    "Invalid configuration for " + name + ": " + validation.get());
        }

        logger.debug("Creating checkpointer: provider={}", name);
        return provider.create(config);
    }


    public Checkpointer createBest(Map<String, Object> config) {
        // Unavailable providers and those whose validateSpec returns a message are skipped; with
        // config {path: 5} the file provider rejects it and the built-in memory provider is used.
        for (CheckpointerProvider provider : sortedProviders) {
            if (provider.isAvailable()) {
                Optional<String> validation = provider.validateSpec(config);
                if (validation.isEmpty()) {
                    logger.debug("Selected best provider: {}", provider.name());
                    return provider.create(config);
                }
            }
        }
        // The built-in memory provider is always available and accepts any config, so this is
        // reached only when it has been replaced under the same name.
        throw new IllegalStateException("No suitable checkpointer provider available");
    }


    public Checkpointer createInMemory() {
        // Goes through the name lookup, so a higher-priority provider registered as 'memory' is
        // used instead of the built-in.
        return create("memory", java.util.Map.of());
    }


    /**
     * Snapshot of a provider's name, description, availability and priority, taken when
     * getProviderInfo is called.
     */
    public record ProviderInfo(
            String name,
            String description,
            boolean available,
            int priority
    ) {}


    private static class BuiltInMemoryProvider implements CheckpointerProvider {
        @Override
        public String name() {
            return "memory";
        }

        @Override
        public String description() {
            return "In-memory checkpointer (non-persistent)";
        }

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public Checkpointer create(Map<String, Object> config) {
            return new InMemoryCheckpointer();
        }

        @Override
        public int priority() {
            // Lowest built-in priority, so createBest tries it last.
            return -100;
        }
    }


    private static class BuiltInFileProvider implements CheckpointerProvider {
        @Override
        public String name() {
            return "file";
        }

        @Override
        public String description() {
            return "File-based checkpointer (JSON files)";
        }

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public Checkpointer create(Map<String, Object> config) {
            // A missing path falls back to './checkpoints'; the cast relies on validateSpec having
            // rejected non-string values, which create and createBest check first.
            String path = (String) config.getOrDefault("path", "./checkpoints");
            return new com.zalsavan.state.FileCheckpointer(Path.of(path));
        }

        @Override
        public int priority() {
            return -50;
        }

        @Override
        public Optional<String> validateSpec(Map<String, Object> config) {
            Object path = config.get("path");
            if (path != null && !(path instanceof String)) {
                return Optional.of("'path' must be a string");
            }
            return Optional.empty();
        }
    }
}
