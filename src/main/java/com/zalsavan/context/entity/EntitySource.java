package com.zalsavan.context.entity;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a source of entity data with priority information.
 * Used for conflict resolution when merging entities from multiple sources.
 *
 * <p>EntitySource captures metadata about where data comes from,
 * enabling intelligent conflict resolution based on source authority.
 *
 * <h2>Example Usage</h2>
 * <pre>{@code
 * // High-priority authoritative source
 * EntitySource crm = EntitySource.builder()
 *     .id("salesforce-primary")
 *     .name("Salesforce CRM")
 *     .type(SourceType.CRM)
 *     .priority(1)
 *     .defaultConfidence(0.95)
 *     .build();
 *
 * // Lower-priority secondary source
 * EntitySource logs = EntitySource.builder()
 *     .id("audit-logs")
 *     .name("Application Audit Logs")
 *     .type(SourceType.ANALYTICS)
 *     .priority(10)
 *     .defaultConfidence(0.7)
 *     .build();
 *
 * // When resolving "User Status":
 * // salesforce-primary wins (priority 1 < 10)
 * }</pre>
 *
 * @see Entity
 * @see EntityResolver
 * @see ConflictResolution
 */
public final class EntitySource {

    private final String id;
    private final String name;
    private final SourceType type;
    private final int priority;
    private final double defaultConfidence;
    private final Instant lastSync;
    private final Map<String, Object> metadata;

    private EntitySource(Builder builder) {
        this.id = Objects.requireNonNull(builder.id, "Source ID cannot be null");
        // When no name is given, the ID is used as the display name, so getName never returns
        // null.
        this.name = builder.name != null ? builder.name : builder.id;
        this.type = builder.type != null ? builder.type : SourceType.OTHER;
        // Priority has no bounds check, so zero and negative values are accepted. Any value of 1
        // or lower counts as authoritative.
        this.priority = builder.priority;
        // The range is enforced only in the builder setter. The field's default of 0.8 already
        // lies inside the range.
        this.defaultConfidence = builder.defaultConfidence;
        // lastSync has no default and stays null unless it is set in the builder.
        this.lastSync = builder.lastSync;
        // The builder stores the caller's map reference. The map is copied only here at build
        // time, so changes made before build() do show up. Null keys or values throw.
        this.metadata = builder.metadata != null ? Map.copyOf(builder.metadata) : Map.of();
    }

    /**
     * Create an EntitySource with just an ID and defaults.
     *
     * @param id source ID
     * @return a new EntitySource
     */
    public static EntitySource of(String id) {
        return builder().id(id).build();
    }

    /**
     * Create an EntitySource with ID and type.
     *
     * @param id source ID
     * @param type source type
     * @return a new EntitySource
     */
    public static EntitySource of(String id, SourceType type) {
        return builder().id(id).type(type).build();
    }

    /**
     * Create a builder for EntitySource.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Get the source ID.
     */
    public String getId() {
        return id;
    }

    /**
     * Get the human-readable name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the source type.
     */
    public SourceType getType() {
        return type;
    }

    /**
     * Get the source priority (lower is higher priority).
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Get the default confidence score for values from this source.
     */
    public double getDefaultConfidence() {
        return defaultConfidence;
    }

    /**
     * Get the last synchronization timestamp.
     */
    public Instant getLastSync() {
        return lastSync;
    }

    /**
     * Get metadata map.
     */
    public Map<String, Object> getSpec() {
        return metadata;
    }

    /**
     * Compare priority with another source.
     *
     * @param other the other source
     * @return true if this source has higher priority (lower number)
     */
    public boolean hasHigherPriorityThan(EntitySource other) {
        // This compares the raw numbers, so equal priorities return false in both directions. A
        // null other throws.
        return this.priority < other.priority;
    }

    /**
     * Check if this is the authoritative source.
     *
     * @return true if priority is 1 or lower
     */
    public boolean isAuthoritative() {
        return priority <= 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EntitySource that = (EntitySource) o;
        // Equality is by ID only. Two sources with the same ID but different priorities are equal,
        // and Entity keeps whichever instance it saw first.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "EntitySource{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", priority=" + priority +
                '}';
    }

    /**
     * Source type enumeration.
     */
    public enum SourceType {
        /**
         * Customer Relationship Management system.
         */
        CRM,

        /**
         * Email service.
         */
        EMAIL,

        /**
         * Chat platform (Slack, Teams, etc).
         */
        CHAT,

        /**
         * Ticketing system (Zendesk, Jira, etc).
         */
        TICKETING,

        /**
         * Identity provider (Active Directory, Okta, etc).
         */
        IDENTITY,

        /**
         * Billing/payment system.
         */
        BILLING,

        /**
         * Analytics/logging system.
         */
        ANALYTICS,

        /**
         * External API.
         */
        API,

        /**
         * Manual entry.
         */
        MANUAL,

        /**
         * Other/unknown source.
         */
        OTHER
    }

    /**
     * Builder for constructing EntitySource instances.
     */
    public static class Builder {
        private String id;
        private String name;
        private SourceType type;
        /**
         * Unset sources get priority 10 and confidence 0.8. Because Entity treats an unlisted
         * source as Integer.MAX_VALUE, a listed source with default priority still outranks a
         * missing one.
         */
        private int priority = 10;
        private double defaultConfidence = 0.8;
        private Instant lastSync;
        private Map<String, Object> metadata;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder type(SourceType type) {
            this.type = type;
            return this;
        }

        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder defaultConfidence(double defaultConfidence) {
            // Values are checked at the setter, so a bad value throws immediately, not at build().
            // NaN passes this check.
            if (defaultConfidence < 0.0 || defaultConfidence > 1.0) {
                throw new IllegalArgumentException(
                        "Default confidence must be between 0.0 and 1.0"
                );
            }
            this.defaultConfidence = defaultConfidence;
            return this;
        }

        public Builder lastSync(Instant lastSync) {
            this.lastSync = lastSync;
            return this;
        }

        public Builder metadata(Map<String, Object> metadata) {
            this.metadata = metadata;
            return this;
        }

        public EntitySource build() {
            return new EntitySource(this);
        }
    }
}
