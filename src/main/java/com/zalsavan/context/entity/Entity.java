package com.zalsavan.context.entity;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Canonical entity representation after resolution and merging.
 * Contains the authoritative view of an entity synthesized from multiple sources.
 *
 * <p>An Entity is immutable; all modifications create new instances.
 *
 * <h2>Example Usage</h2>
 * <pre>{@code
 * Entity customer = Entity.builder()
 *     .id("customer-123")
 *     .type(EntityType.CUSTOMER)
 *     .attribute("name", "John Doe", "salesforce")
 *     .attribute("email", "john@example.com", "salesforce")
 *     .source(salesforceSource)
 *     .build();
 *
 * // Merge with another representation
 * Entity merged = customer.merge(otherCustomer, ConflictResolution.MOST_RECENT);
 * }</pre>
 *
 * @see EntityResolver
 * @see EntityAttribute
 * @see EntitySource
 */
public final class Entity {

    private final String id;
    private final EntityType type;
    private final Map<String, EntityAttribute> attributes;
    private final Map<String, List<EntityAttribute>> conflictingAttributes;
    private final List<EntitySource> sources;
    private final Instant createdAt;
    private final Instant lastUpdatedAt;
    private final Map<String, Object> metadata;

    private Entity(Builder builder) {
        // A null builder ID fails here with a NullPointerException, so every Entity has a non-null
        // ID, which is what equals and hashCode rely on.
        this.id = Objects.requireNonNull(builder.id, "Entity ID cannot be null");
        this.type = builder.type != null ? builder.type : EntityType.CUSTOM;
        // Map.copyOf rejects null keys and values. Because the builder stores attributes by name
        // and the name is never null, only a null map argument could fail here.
        this.attributes = Map.copyOf(builder.attributes);
        // Each conflict list is frozen with List.copyOf, so later conflictingValue calls on the
        // same builder cannot reach a built Entity. The outer map from Collectors.toMap stays a
        // mutable HashMap, even though getAllConflicts returns it directly.
        this.conflictingAttributes = builder.conflictingAttributes.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> List.copyOf(e.getValue())
                ));
        this.sources = List.copyOf(builder.sources);
        // When the builder leaves both timestamps unset, each one calls Instant.now() separately.
        // As a result, createdAt and lastUpdatedAt can differ by a tiny amount on a brand-new
        // entity.
        this.createdAt = builder.createdAt != null ? builder.createdAt : Instant.now();
        this.lastUpdatedAt = builder.lastUpdatedAt != null ? builder.lastUpdatedAt : Instant.now();
        // Map.copyOf throws on null values, so a metadata entry with a null value fails the build.
        this.metadata = builder.metadata != null ? Map.copyOf(builder.metadata) : Map.of();
    }

    /**
     * Create a new builder for constructing Entity instances.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Create a simple entity with just ID and type.
     *
     * @param id the entity ID
     * @param type the entity type
     * @return a new Entity with minimal information
     */
    public static Entity of(String id, EntityType type) {
        return builder().id(id).type(type).build();
    }

    /**
     * Get the entity ID.
     */
    public String getId() {
        return id;
    }

    /**
     * Get the entity type.
     */
    public EntityType getType() {
        return type;
    }

    /**
     * Get the creation timestamp.
     */
    public Instant getCreatedAt() {
        return createdAt;
    }

    /**
     * Get the last update timestamp.
     */
    public Instant getLastUpdatedAt() {
        return lastUpdatedAt;
    }

    /**
     * Get the metadata map.
     */
    public Map<String, Object> getSpec() {
        return metadata;
    }

    /**
     * Get all merged sources.
     */
    public List<EntitySource> getSources() {
        return sources;
    }

    // ==================== Attribute Access ====================

    /**
     * Get all canonical attribute names.
     */
    public Set<String> getAttributeNames() {
        return attributes.keySet();
    }

    /**
     * Get an attribute by name.
     *
     * @param name the attribute name
     * @return the attribute, or empty if not found
     */
    public Optional<EntityAttribute> getAttribute(String name) {
        return Optional.ofNullable(attributes.get(name));
    }

    /**
     * Get the value of an attribute by name.
     *
     * @param name the attribute name
     * @return the attribute value, or empty if not found
     */
    public Optional<Object> getAttributeValue(String name) {
        return getAttribute(name).map(EntityAttribute::value);
    }

    /**
     * Get an attribute value as a specific type.
     *
     * @param name the attribute name
     * @param type the expected type
     * @return the typed value, or empty if not found or wrong type
     */
    public <T> Optional<T> getAttributeValue(String name, Class<T> type) {
        // A wrong type gives an empty result rather than a ClassCastException. For example, asking
        // for "age" as String when the stored value is Integer 42 returns empty.
        return getAttributeValue(name)
                .filter(v -> type.isInstance(v))
                .map(type::cast);
    }

    // ==================== Conflict Access ====================

    /**
     * Check if an attribute has conflicting values.
     */
    public boolean hasConflict(String attributeName) {
        return conflictingAttributes.containsKey(attributeName);
    }

    /**
     * Check if any attribute has conflicts.
     */
    public boolean hasAnyConflicts() {
        return !conflictingAttributes.isEmpty();
    }

    /**
     * Get all conflicting values for an attribute.
     */
    public List<EntityAttribute> getConflictingValues(String attributeName) {
        // An attribute without recorded conflicts gives an empty immutable list, never null.
        return conflictingAttributes.getOrDefault(attributeName, List.of());
    }

    /**
     * Get all conflicts as a map (attribute name to conflicting values).
     */
    public Map<String, List<EntityAttribute>> getAllConflicts() {
        return conflictingAttributes;
    }

    // ==================== Merging ====================

    /**
     * Merge this entity with another entity of the same type.
     *
     * <p>This creates a new entity combining:
     * <ul>
     *   <li>Attributes from both entities (with conflict resolution)</li>
     *   <li>Sources from both entities (deduplicated by source ID)</li>
     *   <li>Metadata from both entities</li>
     * </ul>
     *
     * @param other the entity to merge with
     * @param strategy conflict resolution strategy
     * @return a new merged entity
     */
    public Entity merge(Entity other, ConflictResolution strategy) {
        // A null argument returns this same instance unchanged, so lastUpdatedAt is not refreshed.
        if (other == null) {
            return this;
        }

        // The result keeps this entity's ID and type. The other entity's ID and type are ignored,
        // even when they differ. createdAt is the earlier of the two, and lastUpdatedAt is the
        // time of the merge.
        Builder builder = Entity.builder()
                .id(this.id)
                .type(this.type)
                .createdAt(this.createdAt.isBefore(other.createdAt) ? this.createdAt : other.createdAt)
                .lastUpdatedAt(Instant.now());

        // Merge sources (deduplicate by ID)
        Set<EntitySource> mergedSources = new LinkedHashSet<>(this.sources);
        mergedSources.addAll(other.sources);
        mergedSources.forEach(builder::source);

        // Carry over conflicts recorded by earlier merges on either entity
        this.conflictingAttributes.forEach((name, values) -> values.forEach(v -> addConflict(builder, name, v)));
        other.conflictingAttributes.forEach((name, values) -> values.forEach(v -> addConflict(builder, name, v)));

        // Merge attributes
        Set<String> allAttributeNames = new HashSet<>();
        allAttributeNames.addAll(this.attributes.keySet());
        allAttributeNames.addAll(other.attributes.keySet());

        for (String attrName : allAttributeNames) {
            EntityAttribute thisAttr = this.attributes.get(attrName);
            EntityAttribute otherAttr = other.attributes.get(attrName);

            if (thisAttr == null) {
                builder.attribute(otherAttr);
            } else if (otherAttr == null) {
                builder.attribute(thisAttr);
            } else if (thisAttr.conflictsWith(otherAttr)) {
                // Apply conflict resolution strategy
                EntityAttribute resolved = resolveConflict(thisAttr, otherAttr, strategy, mergedSources);
                builder.attribute(resolved);

                // Keep all conflicting values if strategy requires
                if (strategy == ConflictResolution.KEEP_ALL) {
                    addConflict(builder, attrName, thisAttr);
                    addConflict(builder, attrName, otherAttr);
                }
            } else {
                // No conflict - use higher confidence
                builder.attribute(thisAttr.confidence() >= otherAttr.confidence() ? thisAttr : otherAttr);
            }
        }

        // Merge metadata
        Map<String, Object> mergedSpec = new HashMap<>(this.metadata);
        mergedSpec.putAll(other.metadata);
        builder.metadata(mergedSpec);

        return builder.build();
    }

    private static void addConflict(Builder builder, String attributeName, EntityAttribute attr) {
        List<EntityAttribute> existing = builder.conflictingAttributes.get(attributeName);
        if (existing == null || !existing.contains(attr)) {
            builder.conflictingValue(attributeName, attr);
        }
    }

    private EntityAttribute resolveConflict(EntityAttribute attr1, EntityAttribute attr2,
                                            ConflictResolution strategy, Set<EntitySource> sources) {
        return switch (strategy) {
            // A tie in observedAt picks attr2, the other entity's value. The strict isAfter test
            // causes this, unlike the >= tie rule used for confidence.
            case MOST_RECENT -> attr1.observedAt().isAfter(attr2.observedAt()) ? attr1 : attr2;
            case HIGHEST_CONFIDENCE -> attr1.confidence() >= attr2.confidence() ? attr1 : attr2;
            case SOURCE_PRIORITY -> resolveBySourcePriority(attr1, attr2, sources);
            case KEEP_ALL -> attr1; // Primary value, but conflicts kept separately
            case MANUAL -> attr1; // Use first value until resolved by hand
        };
    }

    /**
     * A lower number wins, and a tie keeps attr1. For example, priority 1 beats 10, and two
     * unknown sources (both MAX_VALUE) keep attr1.
     */
    private EntityAttribute resolveBySourcePriority(EntityAttribute attr1, EntityAttribute attr2,
                                                    Set<EntitySource> sources) {
        int priority1 = getSourcePriority(attr1.sourceId(), sources);
        int priority2 = getSourcePriority(attr2.sourceId(), sources);
        return priority1 <= priority2 ? attr1 : attr2;
    }

    /**
     * The given sources (both entities' during a merge) are searched. A source ID that is not
     * listed ranks last with Integer.MAX_VALUE.
     */
    private int getSourcePriority(String sourceId, Set<EntitySource> sources) {
        return sources.stream()
                .filter(s -> s.getId().equals(sourceId))
                .findFirst()
                .map(EntitySource::getPriority)
                .orElse(Integer.MAX_VALUE);
    }

    /**
     * Create a new entity with an updated attribute value.
     *
     * @param attribute the new or updated attribute
     * @return a new entity with the updated attribute
     */
    public Entity withAttribute(EntityAttribute attribute) {
        // The attribute is added after the existing map is copied, so it replaces any attribute
        // with the same name. Recorded conflicts are not copied, so the new entity has none.
        return Entity.builder()
                .id(this.id)
                .type(this.type)
                .createdAt(this.createdAt)
                .lastUpdatedAt(Instant.now())
                .attributes(this.attributes)
                .attribute(attribute)
                .sources(this.sources)
                .metadata(this.metadata)
                .build();
    }

    /**
     * Create a new entity without a specific attribute.
     *
     * @param attributeName the attribute to remove
     * @return a new entity without the attribute
     */
    public Entity withoutAttribute(String attributeName) {
        // Conflicts are not carried over here either. Removing an attribute name that does not
        // exist still produces a new instance with a fresh lastUpdatedAt.
        Map<String, EntityAttribute> newAttrs = new HashMap<>(this.attributes);
        newAttrs.remove(attributeName);

        return Entity.builder()
                .id(this.id)
                .type(this.type)
                .createdAt(this.createdAt)
                .lastUpdatedAt(Instant.now())
                .attributes(newAttrs)
                .sources(this.sources)
                .metadata(this.metadata)
                .build();
    }

    // ==================== Object Methods ====================

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Entity entity = (Entity) o;
        // Identity is by ID alone. Two entities with the same ID but different attributes are
        // equal and hash alike, so collections treat them as one.
        return Objects.equals(id, entity.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "Entity{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", attributes=" + attributes.keySet() +
                ", sources=" + sources.size() +
                ", conflicts=" + conflictingAttributes.size() +
                '}';
    }

    /**
     * Builder for constructing Entity instances.
     */
    public static class Builder {
        private String id;
        private EntityType type;
        /**
         * Keys are attribute names, so a later attribute with the same name replaces the earlier
         * one. A ConcurrentHashMap also rejects null keys and values with a NullPointerException.
         */
        private final Map<String, EntityAttribute> attributes = new ConcurrentHashMap<>();
        private final Map<String, List<EntityAttribute>> conflictingAttributes = new ConcurrentHashMap<>();
        private final List<EntitySource> sources = new ArrayList<>();
        private Instant createdAt;
        private Instant lastUpdatedAt;
        private Map<String, Object> metadata;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder type(EntityType type) {
            this.type = type;
            return this;
        }

        /**
         * A null attr fails on attr.name(). The last call for a given name wins.
         */
        public Builder attribute(EntityAttribute attr) {
            attributes.put(attr.name(), attr);
            return this;
        }

        public Builder attribute(String name, Object value, String sourceId) {
            return attribute(EntityAttribute.of(name, value, sourceId));
        }

        public Builder attribute(String name, Object value, String sourceId, double confidence) {
            return attribute(EntityAttribute.withConfidence(name, value, sourceId, confidence));
        }

        public Builder attributes(Map<String, EntityAttribute> attrs) {
            attributes.putAll(attrs);
            return this;
        }

        public Builder conflictingValue(String attributeName, EntityAttribute attr) {
            conflictingAttributes
                    .computeIfAbsent(attributeName, k -> new ArrayList<>())
                    .add(attr);
            return this;
        }

        public Builder source(EntitySource source) {
            // This checks for duplicates by source ID through EntitySource.equals and keeps the
            // first instance seen. Each check scans the list, so cost grows with the number of
            // sources.
            if (!sources.contains(source)) {
                sources.add(source);
            }
            return this;
        }

        public Builder sources(List<EntitySource> sources) {
            sources.forEach(this::source);
            return this;
        }

        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder lastUpdatedAt(Instant lastUpdatedAt) {
            this.lastUpdatedAt = lastUpdatedAt;
            return this;
        }

        /**
         * Repeated calls accumulate entries, with later keys overriding earlier ones. The first
         * call copies the argument so that later puts do not write into the caller's map.
         */
        public Builder metadata(Map<String, Object> metadata) {
            if (this.metadata == null) {
                this.metadata = new HashMap<>(metadata);
            } else {
                this.metadata.putAll(metadata);
            }
            return this;
        }

        public Builder metadata(String key, Object value) {
            if (this.metadata == null) {
                this.metadata = new HashMap<>();
            }
            this.metadata.put(key, value);
            return this;
        }

        public Entity build() {
            return new Entity(this);
        }
    }
}
