package com.zalsavan.context.entity;

/**
 * Types of entities in the ZALSAVAN context system.
 *
 * <p>Entity types represent the kind of objects that can be referenced
 * and resolved from natural language queries. The type system provides
 * structure for entity resolution and querying.
 *
 * <h2>Example Usage</h2>
 * <pre>{@code
 * // Type-safe entity references
 * Entity customer = Entity.builder()
 *     .id("customer-123")
 *     .type(EntityType.CUSTOMER)
 *     .build();
 *
 * // Type-based query conversion
 * if (entity.getType() == EntityType.CUSTOMER) {
 *     // Generate customer-specific SQL query
 * }
 * }</pre>
 *
 * @see Entity
 */
public enum EntityType {

    /**
     * Customer entities - individuals or organizations that are customers.
     * Examples: "John Doe", "Acme Corp", "customer-123"
     */
    CUSTOMER,

    /**
     * User entities - system users or human users.
     * Examples: "admin@example.com", "user-456"
     */
    USER,

    /**
     * Organization entities - companies, departments, teams.
     * Examples: "Sales Department", "Acme Corporation"
     */
    ORGANIZATION,

    /**
     * Ticket entities - support tickets, issues, tasks.
     * Examples: "ticket-789", "An issue from yesterday"
     */
    TICKET,

    /**
     * Conversation entities - chat threads, email threads, discussions.
     * Examples: "the conversation with John", "thread-abc123"
     */
    CONVERSATION,

    /**
     * Document entities - files, records, knowledge articles.
     * Examples: "Q4 report", "manual.pdf"
     */
    DOCUMENT,

    /**
     * Product entities - items, SKUs, services.
     * Examples: "Premium Plan", "SKU-12345"
     */
    PRODUCT,

    /**
     * Order entities - purchase orders, invoices, transactions.
     * Examples: "order-999", "last month's invoice"
     */
    ORDER,

    /**
     * Custom/unknown entity type.
     */
    CUSTOM
}
