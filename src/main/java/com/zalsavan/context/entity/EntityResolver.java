package com.zalsavan.context.entity;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Resolver that resolves entity references to canonical entity data.
 * The middle layer between Natural Language Reference and Executable Query.
 *
 * <p>EntityResolver bridges the gap between user-friendly entity references
 * (like "John Doe" or "customer-123") and the canonical Entity representation
 * that can be converted to executable queries.
 *
 * <h2>Architecture</h2>
 * <pre>
 * NL Reference ("John") → [EntityResolver] → Entity → [Converter] → Query
 * </pre>
 *
 * <h2>Example Usage</h2>
 * <pre>{@code
 * EntityResolver resolver = ...;
 *
 * // Resolve by ID
 * Optional<Entity> customer = resolver.resolve("customer-123");
 *
 * // Resolve by search attributes
 * EntityResolutionResult result = resolver.resolveByAttributes(
 *     Map.of("name", "John Doe", "email", "john@example.com")
 * );
 *
 * if (result.isSuccess()) {
 *     Entity resolved = result.resolvedEntity();
 * }
 * }</pre>
 *
 * <h2>Implementation Notes</h2>
 * <ul>
 *   <li>Implementations should be thread-safe</li>
 *   <li>Source registration may be additive or replacement</li>
 * </ul>
 *
 * @see Entity
 * @see EntityResolutionResult
 * @see ConflictResolution
 */
public interface EntityResolver {

    /**
     * Resolve a natural language reference to an entity.
     *
     * <p>The reference can be:
     * <ul>
     *   <li>Entity ID: "customer-123"</li>
     *   <li>Natural name: "John Doe"</li>
     *   <li>Identifier: "email:john@example.com"</li>
     *   <li>Composite: "John at Acme Corp"</li>
     * </ul>
     *
     * @param reference the entity reference (can be name, ID, or identifier)
     * @return Optional containing the resolved entity, or empty if not found
     */
    Optional<Entity> resolve(String reference);

    /**
     * Resolve an entity by attributes.
     *
     * <p>Useful when you have known attribute values but not an ID or name.
     * The resolver will search across sources to find matching entities.
     *
     * @param attributes map of attribute name to value
     * @return resolution result with matched entity or ambiguity info
     */
    EntityResolutionResult resolveByAttributes(Map<String, Object> attributes);

    /**
     * Resolve an entity by type and attributes.
     *
     * <p>A successful result whose entity is of a different type is reported as not found.
     *
     * @param attributes map of attribute name to value
     * @param type the entity type to search for
     * @return resolution result with matched entity or ambiguity info
     */
    default EntityResolutionResult resolveByAttributes(Map<String, Object> attributes,
                                                        EntityType type) {
        // Only the type of a successful result is checked. NOT_FOUND, AMBIGUOUS and ERROR results
        // are returned unchanged, even if their candidates are of another type.
        EntityResolutionResult result = resolveByAttributes(attributes);
        if (result.isSuccess() && result.resolvedEntity().getType() != type) {
            // notFound prefixes its argument, so the message reads "Entity not found: No entity of
            // type CUSTOMER matches attributes". In the type mismatch case, the matched entity is
            // dropped from the result.
            return EntityResolutionResult.notFound(
                    "No entity of type " + type + " matches attributes"
            );
        }
        return result;
    }

    /**
     * Register a source with its priority.
     *
     * <p>Sources are used for conflict resolution when merging entity
     * attributes from multiple providers.
     *
     * @param source the source to register
     */
    void registerSource(EntitySource source);

    /**
     * Unregister a source.
     *
     * @param sourceId the source to remove
     * @return true if source was registered and removed
     */
    boolean unregisterSource(String sourceId);

    /**
     * Get all registered sources.
     */
    List<EntitySource> getSources();

    /**
     * Get a source by ID.
     */
    Optional<EntitySource> getSource(String sourceId);

    /**
     * Store an entity (create or update).
     *
     * <p>If an entity with the same ID exists, it will be merged based
     * on the configured conflict resolution strategy.
     *
     * @param entity the entity to store
     */
    void store(Entity entity);

    /**
     * Store an entity with explicit source information.
     *
     * @param entity the entity to store
     * @param sourceId the source providing this entity
     */
    void store(Entity entity, String sourceId);

    /**
     * Delete an entity by ID.
     *
     * @param entityId the entity to delete
     * @return true if entity existed and was deleted
     */
    boolean delete(String entityId);

    /**
     * Merge entities.
     *
     * <p>Creates a new entity combining attributes from all given entities,
     * resolving conflicts based on the strategy.
     *
     * @param entities the entities to merge
     * @param strategy conflict resolution strategy
     * @return merged entity
     */
    Entity mergeEntities(List<Entity> entities, ConflictResolution strategy);

    /**
     * Find potential duplicates between entities.
     *
     * <p>Identifies entities that may represent the same real-world object.
     *
     * @param entity the entity to find duplicates for
     * @param threshold similarity threshold (0.0 to 1.0)
     * @return list of potential duplicate entities
     */
    List<Entity> findPotentialDuplicates(Entity entity, double threshold);

    /**
     * List all entities of a specific type.
     *
     * @param type the entity type
     * @return list of matching entities
     */
    List<Entity> listByType(EntityType type);

    /**
     * List all entities from a specific source.
     *
     * @param sourceId the source ID
     * @return list of entities from that source
     */
    List<Entity> listBySource(String sourceId);

    /**
     * Search entities by attribute value.
     *
     * @param attributeName the attribute to search
     * @param value the value to match
     * @return list of matching entities
     */
    List<Entity> searchByAttribute(String attributeName, Object value);

    /**
     * Get resolver statistics.
     */
    ResolverStatistics getStatistics();

    /**
     * Statistics about the resolver state.
     */
    record ResolverStatistics(
            int totalEntities,
            int totalSources,
            int entitiesWithConflicts,
            Map<EntityType, Integer> entitiesByType,
            Map<String, Integer> entitiesBySource
    ) {}
}
