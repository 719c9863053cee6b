package com.zalsavan.idempotency;

import java.util.Map;

/**
 * Interface for tools that declare {@link KeyStrategy#EXPLICIT}.
 *
 * <p>Tool developers implement this when the key should be chosen by the
 * tool itself rather than derived from the input — e.g.:</p>
 * <ul>
 *   <li>The input map contains non-deterministic fields (timestamps, UUIDs,
 *       request IDs) that would defeat hash-based dedup.</li>
 *   <li>The tool wants domain-specific keying (e.g. {@code "invoice-" + invoiceId}).</li>
 * </ul>
 *
 * <p>{@link IdempotencyResolver} namespaces the returned key with the tool
 * name before using it with the {@link IdempotencyStore}. A null or blank
 * key is rejected.</p>
 */
public interface IdempotencyKeySupplier {

    /**
     * Derive the idempotency key for a single tool invocation.
     *
     * @param input the invocation parameter map
     * @return a non-null, non-blank key string
     */
    String idempotencyKeyFor(Map<String, Object> input);
}
