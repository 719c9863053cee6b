package com.zalsavan.context.entity;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An attribute of an entity with metadata about its origin and reliability.
 *
 * <p>EntityAttribute captures not just the attribute value, but also:
 * <ul>
 *   <li>Which source provided the value</li>
 *   <li>How confident we are in the value</li>
 *   <li>When the value was observed</li>
 *   <li>History of changes</li>
 * </ul>
 *
 * <h2>Example Usage</h2>
 * <pre>{@code
 * // Simple attribute
 * EntityAttribute email = EntityAttribute.of("email", "john@example.com", "salesforce");
 *
 * // Attribute with custom confidence
 * EntityAttribute score = EntityAttribute.withConfidence("credit_score", 750, "experian", 0.95);
 * }</pre>
 *
 * @param name the attribute name (e.g., "email", "phone", "status")
 * @param value the attribute value
 * @param sourceId ID of the source that provided this value
 * @param confidence confidence in this value (0.0 to 1.0)
 * @param observedAt when this value was observed
 * @param history historical values (older first)
 *
 * @see Entity
 * @see EntitySource
 */
public record EntityAttribute(
        String name,
        Object value,
        String sourceId,
        double confidence,
        Instant observedAt,
        List<AttributeHistory> history
) {

    /**
     * Default confidence for attributes without explicit confidence scores.
     */
    public static final double DEFAULT_CONFIDENCE = 1.0;

    /**
     * Compact constructor with validation and defaults.
     */
    public EntityAttribute {
        Objects.requireNonNull(name, "Attribute name cannot be null");
        Objects.requireNonNull(sourceId, "Source ID cannot be null");

        // The bounds are inclusive, so 0.0 and 1.0 are accepted. NaN fails both comparisons and
        // therefore passes this check.
        if (confidence < 0.0 || confidence > 1.0) {
            throw new IllegalArgumentException("Confidence must be between 0.0 and 1.0");
        }

        if (observedAt == null) {
            observedAt = Instant.now();
        }

        // The history is copied into an immutable list, so a caller's list cannot change the
        // record later. List.copyOf throws if any entry is null.
        if (history == null) {
            history = List.of();
        } else {
            history = List.copyOf(history);
        }
    }

    /**
     * Create a simple attribute with default confidence.
     *
     * @param name attribute name
     * @param value attribute value
     * @param sourceId source that provided this value
     * @return a new EntityAttribute
     */
    public static EntityAttribute of(String name, Object value, String sourceId) {
        return new EntityAttribute(
                name, value, sourceId, DEFAULT_CONFIDENCE, Instant.now(), List.of()
        );
    }

    /**
     * Create an attribute with explicit confidence.
     *
     * @param name attribute name
     * @param value attribute value
     * @param sourceId source that provided this value
     * @param confidence confidence score (0.0 to 1.0)
     * @return a new EntityAttribute
     */
    public static EntityAttribute withConfidence(String name, Object value,
                                                   String sourceId, double confidence) {
        return new EntityAttribute(
                name, value, sourceId, confidence, Instant.now(), List.of()
        );
    }

    /**
     * Create an attribute with all fields specified.
     *
     * @param name attribute name
     * @param value attribute value
     * @param sourceId source that provided this value
     * @param confidence confidence score
     * @param observedAt when this was observed
     * @return a new EntityAttribute
     */
    public static EntityAttribute full(String name, Object value, String sourceId,
                                       double confidence, Instant observedAt) {
        return new EntityAttribute(
                name, value, sourceId, confidence, observedAt, List.of()
        );
    }

    /**
     * Check if this attribute has high confidence.
     */
    public boolean isHighConfidence() {
        // Values from 0.7 up to just below 0.9 count as neither high nor low confidence. For
        // example, 0.8 returns false from both checks.
        return confidence >= 0.9;
    }

    /**
     * Check if this attribute has low confidence.
     */
    public boolean isLowConfidence() {
        return confidence < 0.7;
    }

    /**
     * Update the value, adding the current value to history.
     *
     * @param newValue the new value
     * @param newSourceId the new source
     * @param newConfidence the new confidence
     * @param changeReason reason for the change
     * @return a new EntityAttribute with updated value and history
     */
    public EntityAttribute updateValue(Object newValue, String newSourceId,
                                       double newConfidence, String changeReason) {
        // The entry records the value being replaced and its source, not the new one. The history
        // therefore grows by exactly one entry per update, in oldest-first order.
        AttributeHistory historyEntry = new AttributeHistory(
                this.value, this.sourceId, Instant.now(), changeReason
        );

        List<AttributeHistory> newHistory = new ArrayList<>(this.history);
        newHistory.add(historyEntry);

        // observedAt resets to now on every update, which makes the updated value win later
        // MOST_RECENT merges. newConfidence is still range-checked by the constructor.
        return new EntityAttribute(
                this.name, newValue, newSourceId, newConfidence,
                Instant.now(), List.copyOf(newHistory)
        );
    }

    /**
     * Update confidence score.
     *
     * @param newConfidence the new confidence
     * @return a new EntityAttribute with updated confidence
     */
    public EntityAttribute withConfidence(double newConfidence) {
        // observedAt and history are kept as they are, so changing confidence does not make the
        // value look more recent.
        return new EntityAttribute(
                this.name, this.value, this.sourceId, newConfidence,
                this.observedAt, this.history
        );
    }

    /**
     * Check if this attribute conflicts with another.
     *
     * @param other the other attribute to compare
     * @return true if values are different
     */
    public boolean conflictsWith(EntityAttribute other) {
        // Attributes with different names, or a null other, never conflict, whatever their values.
        if (other == null || !this.name.equals(other.name)) {
            return false;
        }
        return !Objects.equals(this.value, other.value);
    }

    /**
     * Historical record of a previous attribute value.
     *
     * @param previousValue the previous value
     * @param previousSourceId the previous source
     * @param changedAt when the change occurred
     * @param changeReason reason for the change
     */
    public record AttributeHistory(
            Object previousValue,
            String previousSourceId,
            Instant changedAt,
            String changeReason
    ) {
        public AttributeHistory {
            // Only changedAt is required. The previous value, source and reason may all be null,
            // for example when the replaced value was null.
            Objects.requireNonNull(changedAt, "changedAt cannot be null");
        }
    }
}
