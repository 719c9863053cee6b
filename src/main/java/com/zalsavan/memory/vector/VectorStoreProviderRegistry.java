package com.zalsavan.memory.vector;

import com.zalsavan.spi.SpiLoader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Resolves a {@code @VectorMemory(provider = ...)} name to a
 * {@link VectorStoreProvider} adapter discovered via
 * {@link com.zalsavan.spi.SpiLoader}.
 *
 * <p>Resolution either returns exactly one adapter or returns empty. There is no
 * "close enough" match: a name must match a registered
 * {@link VectorStoreProvider#name()} exactly (after stripping whitespace and
 * case). Duplicate registrations of one name are resolved deterministically
 * (lexicographic adapter class name) rather than by classpath order.
 *
 * <p>No adapter implementation is imported here; the recommendation text below
 * names external classes only as strings.
 */
public final class VectorStoreProviderRegistry {

    private VectorStoreProviderRegistry() {
    }

    /**
     * Resolve a provider by name.
     *
     * <p>Matching is exact on the stripped, lower-cased {@link VectorStoreProvider#name()};
     * there is no prefix, substring or edit-distance match, and no implicit
     * default. Blank input and unknown names yield {@link Optional#empty()}.
     *
     * @param name the {@code @VectorMemory(provider = ...)} value, never {@code null}
     * @return the resolved adapter, or empty when none registers that exact name
     * @throws NullPointerException if {@code name} is {@code null}
     */
    public static Optional<VectorStoreProvider> find(String name) {
        // Both sides are stripped and lower-cased with Locale.ROOT, so matching does not depend on
        // the default locale.
        String requested = Objects.requireNonNull(name, "name").strip().toLowerCase(Locale.ROOT);
        // A blank name never matches, even if an adapter's name() is blank.
        if (requested.isEmpty()) {
            return Optional.empty();
        }
        List<VectorStoreProvider> matching = new ArrayList<>();
        for (VectorStoreProvider candidate : load()) {
            // Every loaded adapter is checked, so all duplicates are collected before one is
            // chosen.
            if (requested.equals(candidate.name().strip().toLowerCase(Locale.ROOT))) {
                matching.add(candidate);
            }
        }
        if (matching.isEmpty()) {
            return Optional.empty();
        }
        // Not "last wins", not load order: when two adapters claim the same name
        // the behaviour must not depend on which jar landed first on the classpath.
        matching.sort(Comparator.comparing(adapter -> adapter.getClass().getName()));
        // After sorting, the adapter whose class name is lexicographically smallest wins.
        return Optional.of(matching.get(0));
    }

    /**
     * The integration recommendation for a {@code provider} with no registered
     * adapter. Names external adapters by class-name string only.
     */
    public static String suggestionFor(String provider) {
        // A null provider falls to the default branch, which prints the literal word null in the
        // message.
        String key = provider == null ? "" : provider.strip().toLowerCase(Locale.ROOT);
        return switch (key) {
            case "qdrant" -> "register a VectorStoreProvider named \"qdrant\" (zalsavan-intelligence "
                    + "QdrantVectorIndex) or set provider to \"inmemory\"";
            case "pgvector" -> "register a VectorStoreProvider named \"pgvector\" or set provider "
                    + "to \"inmemory\"";
            case "milvus" -> "no Milvus adapter ships; set provider to \"inmemory\" or register "
                    + "your own VectorStoreProvider";
            default -> "register a VectorStoreProvider for \"" + provider + "\" or set provider "
                    + "to \"inmemory\"";
        };
    }

    private static List<VectorStoreProvider> load() {
        // Adapters are loaded again on each find call, with no caching.
        return SpiLoader.load(VectorStoreProvider.class, VectorStoreProvider.class.getClassLoader());
    }
}
