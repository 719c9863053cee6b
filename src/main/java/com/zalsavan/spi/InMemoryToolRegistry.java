/*
 * Stores tool entries under ToolRegistry.normalize of their name, and every lookup normalizes its
 * argument the same way. Registering replaces an entry with the exact same name but rejects a
 * different name that normalizes to an occupied key. getAll returns a mutable copy, while the
 * filtering methods return Stream.toList results, which cannot be modified.
 */
package com.zalsavan.spi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * ConcurrentHashMap backed {@link ToolRegistry}, keyed by normalized tool name.
 */
class InMemoryToolRegistry implements ToolRegistry {

    private final ConcurrentHashMap<String, ToolRegistryEntry> tools = new ConcurrentHashMap<>();

    @Override
    public void register(ToolRegistryEntry tool) {
        Objects.requireNonNull(tool, "tool");
        String normalizedName = ToolRegistry.normalize(tool.name());
        // compute runs atomically per key, so two concurrent registrations cannot both pass the
        // conflict check. If the lambda throws, the existing mapping stays unchanged.
        tools.compute(normalizedName, (key, existing) -> {
            if (existing != null && !existing.name().equals(tool.name())) {
                throw new IllegalArgumentException(
                        "Tool name conflicts with an existing normalized key: " + tool.name());
            }
            return tool;
        });
    }

    @Override
    public boolean unregister(String toolName) {
        return tools.remove(ToolRegistry.normalize(toolName)) != null;
    }

    @Override
    public Optional<ToolRegistryEntry> get(String toolName) {
        return Optional.ofNullable(tools.get(ToolRegistry.normalize(toolName)));
    }

    @Override
    public List<ToolRegistryEntry> getAll() {
        // A snapshot copy, so later register or clear calls do not alter it.
        return new ArrayList<>(tools.values());
    }

    @Override
    public List<ToolRegistryEntry> findByTag(String tag) {
        // Tags match exactly and are case-sensitive, with no normalization.
        return tools.values().stream()
                .filter(t -> t.tags().contains(tag))
                .toList();
    }

    @Override
    public List<ToolRegistryEntry> find(Predicate<ToolRegistryEntry> predicate) {
        return tools.values().stream().filter(predicate).toList();
    }

    @Override
    public List<ToolRegistryEntry> search(String query) {
        // Names are compared in normalized form and descriptions in root-locale lower case. If the
        // query normalizes to an empty string, String.contains matches every entry.
        String normalizedQuery = ToolRegistry.normalize(query);
        return tools.values().stream()
                .filter(t -> ToolRegistry.normalize(t.name()).contains(normalizedQuery)
                        || t.description().toLowerCase(Locale.ROOT).contains(normalizedQuery))
                .toList();
    }

    @Override
    public int size() {
        return tools.size();
    }

    @Override
    public void clear() {
        tools.clear();
    }
}
