package com.zalsavan.stubs.context;

import com.zalsavan.context.entity.ConflictResolution;
import com.zalsavan.context.entity.Entity;
import com.zalsavan.context.entity.EntityResolutionResult;
import com.zalsavan.context.entity.EntityResolver;
import com.zalsavan.context.entity.EntitySource;
import com.zalsavan.context.entity.EntityType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * STAND-IN for the context-graph module's entity resolver: keeps entities in memory by ID, merges
 * each stored entity into the one already held through {@link Entity#merge} with the given
 * strategy (source priorities from the registered sources), resolves a reference by ID, by the
 * "name" attribute or as "attribute:value", and finds duplicates by the share of equal attributes.
 */
public class InMemoryEntityResolver implements EntityResolver {

    private final Map<String, EntitySource> sources = new ConcurrentHashMap<>();
    private final Map<String, Entity> entities = new ConcurrentHashMap<>();
    private final ConflictResolution strategy;

    public InMemoryEntityResolver(ConflictResolution strategy) { this.strategy = strategy; }

    /** A reference names one entity by ID, by "name" (any case) or as "attribute:value"; none or several give empty. */
    @Override
    public Optional<Entity> resolve(String reference) {
        Entity byId = entities.get(reference);
        if (byId != null) return Optional.of(byId);
        int colon = reference.indexOf(':');
        List<Entity> found = colon > 0
            ? searchByAttribute(reference.substring(0, colon), reference.substring(colon + 1))
            : searchByAttribute("name", reference);
        return found.size() == 1 ? Optional.of(found.get(0)) : Optional.empty();
    }

    @Override
    public EntityResolutionResult resolveByAttributes(Map<String, Object> attributes) {
        List<Entity> found = where(e -> attributes.entrySet().stream()
            .allMatch(a -> e.getAttributeValue(a.getKey()).filter(v -> same(v, a.getValue())).isPresent()));
        if (found.isEmpty()) return EntityResolutionResult.notFound(attributes.toString());
        if (found.size() > 1) {
            return EntityResolutionResult.ambiguous(found, found.stream().flatMap(this::sourceIds).distinct().toList());
        }
        Entity e = found.get(0);
        double confidence = attributes.keySet().stream().mapToDouble(n -> e.getAttribute(n).orElseThrow().confidence())
            .average().orElse(1.0);
        return EntityResolutionResult.success(e, confidence, sourceIds(e).toList());
    }

    @Override public void registerSource(EntitySource source) { sources.put(source.getId(), source); }
    @Override public boolean unregisterSource(String sourceId) { return sources.remove(sourceId) != null; }
    @Override public List<EntitySource> getSources() {
        return sources.values().stream().sorted(Comparator.comparingInt(EntitySource::getPriority)).toList();
    }
    @Override public Optional<EntitySource> getSource(String sourceId) { return Optional.ofNullable(sources.get(sourceId)); }

    @Override public void store(Entity entity) { store(entity, List.of()); }
    @Override public void store(Entity entity, String sourceId) {
        store(entity, List.of(getSource(sourceId).orElseGet(() -> EntitySource.of(sourceId))));
    }

    private void store(Entity entity, List<EntitySource> extra) {
        entities.compute(entity.getId(), (id, held) -> merge(held == null ? List.of(entity) : List.of(held, entity), strategy, extra));
    }

    @Override public boolean delete(String entityId) { return entities.remove(entityId) != null; }

    @Override
    public Entity mergeEntities(List<Entity> list, ConflictResolution strategy) { return merge(list, strategy, List.of()); }

    /**
     * Entity.merge keeps the first source listed under an ID, so the merge starts from an empty
     * entity that already lists every source involved (registered instances, hence their priorities, win).
     */
    private Entity merge(List<Entity> list, ConflictResolution strategy, List<EntitySource> extra) {
        Entity.Builder seed = Entity.builder().id(list.get(0).getId()).type(list.get(0).getType());
        Stream.concat(extra.stream(), list.stream().flatMap(e -> e.getSources().stream()))
            .map(s -> sources.getOrDefault(s.getId(), s)).forEach(seed::source);
        Entity merged = seed.build();
        for (Entity e : list) merged = merged.merge(e, strategy);
        return merged;
    }

    /** Similarity: attributes with equal values over all attribute names of the two entities. */
    @Override
    public List<Entity> findPotentialDuplicates(Entity entity, double threshold) {
        Map<Entity, Double> scores = new HashMap<>();
        for (Entity other : entities.values()) {
            if (other.getId().equals(entity.getId())) continue;
            Set<String> names = new HashSet<>(entity.getAttributeNames());
            names.addAll(other.getAttributeNames());
            long equal = names.stream().filter(n -> entity.getAttributeValue(n)
                .flatMap(v -> other.getAttributeValue(n).filter(w -> same(v, w))).isPresent()).count();
            if (!names.isEmpty() && (double) equal / names.size() >= threshold) scores.put(other, (double) equal / names.size());
        }
        return scores.entrySet().stream().sorted(Map.Entry.<Entity, Double>comparingByValue().reversed())
            .map(Map.Entry::getKey).toList();
    }

    @Override public List<Entity> listByType(EntityType type) { return where(e -> e.getType() == type); }
    @Override public List<Entity> listBySource(String sourceId) { return where(e -> sourceIds(e).anyMatch(sourceId::equals)); }
    @Override public List<Entity> searchByAttribute(String attributeName, Object value) {
        return where(e -> e.getAttributeValue(attributeName).filter(v -> same(v, value)).isPresent());
    }

    @Override
    public ResolverStatistics getStatistics() {
        List<Entity> all = new ArrayList<>(entities.values());
        return new ResolverStatistics(all.size(), sources.size(),
            (int) all.stream().filter(Entity::hasAnyConflicts).count(),
            all.stream().collect(Collectors.groupingBy(Entity::getType, Collectors.summingInt(e -> 1))),
            all.stream().flatMap(this::sourceIds).collect(Collectors.groupingBy(s -> s, Collectors.summingInt(s -> 1))));
    }

    private List<Entity> where(Predicate<Entity> test) {
        return entities.values().stream().filter(test).sorted(Comparator.comparing(Entity::getId)).toList();
    }

    private Stream<String> sourceIds(Entity e) { return e.getSources().stream().map(EntitySource::getId); }

    private static boolean same(Object a, Object b) {
        return Objects.equals(a, b) || (a != null && b != null && String.valueOf(a).equalsIgnoreCase(String.valueOf(b)));
    }
}
