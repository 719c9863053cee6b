package com.zalsavan.context.entity;

import java.util.List;
import java.util.Objects;

/**
 * Result of resolving an entity reference to concrete source data.
 * Contains the resolved entity, confidence score, and any ambiguities.
 *
 * <p>Resolution can produce multiple outcomes:
 * <ul>
 *   <li>Successful resolution with high confidence</li>
 *   <li>Successful resolution with alternatives (ambiguous)</li>
 *   <li>No match found</li>
 *   <li>Manual curation required</li>
 * </ul>
 *
 * <h2>Example Usage</h2>
 * <pre>{@code
 * EntityResolutionResult result = resolver.resolveByAttributes(Map.of("email", "john@example.com"));
 *
 * if (result.isSuccess()) {
 *     Entity customer = result.resolvedEntity();
 *     if (result.hasAlternatives()) {
 *         // Handle ambiguous match
 *     }
 * } else if (result.status() == ResolutionStatus.NOT_FOUND) {
 *     // Handle not found
 * }
 * }</pre>
 *
 * @param resolvedEntity the resolved entity (may be null if not found)
 * @param confidence confidence in the resolution (0.0 to 1.0)
 * @param alternatives alternative matches if ambiguity exists
 * @param usedSources IDs of sources that contributed to resolution
 * @param status resolution status
 * @param message optional message (error details, warnings, etc.)
 *
 * @see EntityResolver
 * @see Entity
 */
public record EntityResolutionResult(
        Entity resolvedEntity,
        double confidence,
        List<Entity> alternatives,
        List<String> usedSources,
        ResolutionStatus status,
        String message
) {

    /**
     * Resolution status codes.
     */
    public enum ResolutionStatus {
        /**
         * Successfully resolved to a single entity.
         */
        RESOLVED,

        /**
         * No matching entity found.
         */
        NOT_FOUND,

        /**
         * Multiple potential matches found (returns alternatives).
         */
        AMBIGUOUS,

        /**
         * Resolution failed and requires manual intervention.
         */
        MANUAL_REQUIRED,

        /**
         * Resolution encountered an error.
         */
        ERROR
    }

    /**
     * Compact constructor with validation.
     */
    public EntityResolutionResult {
        Objects.requireNonNull(status, "Status cannot be null");

        // confidence is checked even for non-success results. The factories below pass 0.0 or 0.5
        // so that this check always passes for them.
        if (confidence < 0.0 || confidence > 1.0) {
            throw new IllegalArgumentException("Confidence must be between 0.0 and 1.0");
        }

        // A null list becomes empty, and a non-null list is copied immutably. Because List.copyOf
        // rejects null elements, the alternatives and sources lists cannot contain nulls.
        alternatives = alternatives != null ? List.copyOf(alternatives) : List.of();
        usedSources = usedSources != null ? List.copyOf(usedSources) : List.of();
    }

    /**
     * Create a successful resolution.
     *
     * @param entity the resolved entity
     * @param confidence confidence score
     * @param sources sources that contributed
     * @return a successful resolution result
     */
    public static EntityResolutionResult success(Entity entity, double confidence,
                                                  List<String> sources) {
        // Nothing here checks that entity is non-null. A RESOLVED result with a null entity still
        // reports isSuccess() as false.
        return new EntityResolutionResult(
                entity, confidence, List.of(), sources, ResolutionStatus.RESOLVED, null
        );
    }

    /**
     * Create a successful resolution with alternatives.
     *
     * @param entity the primary resolved entity
     * @param confidence confidence in the primary
     * @param alternatives other possible matches
     * @param sources sources used
     * @return a resolution with alternatives
     */
    public static EntityResolutionResult successWithAlternatives(Entity entity, double confidence,
                                                                   List<Entity> alternatives,
                                                                   List<String> sources) {
        return new EntityResolutionResult(
                entity, confidence, alternatives, sources, ResolutionStatus.RESOLVED, null
        );
    }

    /**
     * Create a NOT_FOUND result.
     *
     * @param entityId the entity that was not found
     * @return a not found result
     */
    public static EntityResolutionResult notFound(String entityId) {
        // The argument only goes into the message. The result never carries an entity, sources or
        // alternatives.
        return new EntityResolutionResult(
                null, 0.0, List.of(), List.of(),
                ResolutionStatus.NOT_FOUND, "Entity not found: " + entityId
        );
    }

    /**
     * Create an ambiguous result.
     *
     * @param candidates the possible matches
     * @param sources sources that were searched
     * @return an ambiguous result
     */
    public static EntityResolutionResult ambiguous(List<Entity> candidates,
                                                    List<String> sources) {
        // The first candidate becomes resolvedEntity and is also included in alternatives.
        // Confidence is fixed at 0.5, and an empty list gives a null entity. A null candidates
        // list throws.
        return new EntityResolutionResult(
                candidates.isEmpty() ? null : candidates.get(0),
                0.5, candidates, sources,
                ResolutionStatus.AMBIGUOUS, "Multiple matching entities found"
        );
    }

    /**
     * Create an error result.
     *
     * @param message the error message
     * @return an error result
     */
    public static EntityResolutionResult error(String message) {
        return new EntityResolutionResult(
                null, 0.0, List.of(), List.of(),
                ResolutionStatus.ERROR, message
        );
    }

    /**
     * Check if resolution was successful.
     */
    public boolean isSuccess() {
        // Both conditions are required, so AMBIGUOUS never counts as success even when it carries
        // a first candidate. This is true even when resolvedEntity is set.
        return status == ResolutionStatus.RESOLVED && resolvedEntity != null;
    }

    /**
     * Check if there are alternative matches.
     */
    public boolean hasAlternatives() {
        return !alternatives.isEmpty();
    }

    /**
     * Check if confidence is high (>= 0.9).
     */
    public boolean isHighConfidence() {
        return confidence >= 0.9;
    }
}
