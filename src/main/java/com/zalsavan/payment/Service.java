package com.zalsavan.payment;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Description of a service being priced for settlement. The service is what
 * the payee agent will deliver to the payer agent upon settlement; the
 * broker does not deliver the service itself.
 *
 * @param name short, stable identifier (e.g. {@code "research-paper-summary"}),
 *             suitable for audit logs and tracing. Never {@code null} or blank.
 * @param unit human-readable unit of measure (e.g. {@code "per-task"},
 *             {@code "per-1k-tokens"}, {@code "per-second"}).
 * @param quantity fractional units the payer is requesting, in the same units
 *                 as {@code unit}. Must be positive.
 * @param expectedPriceUSD optional payer-supplied price expectation. If
 *                         present, brokers MAY reject the quote when the
 *                         issued price diverges materially; if empty, the
 *                         broker has unrestricted pricing discretion.
 * @param metadata additional opaque key-value pairs forwarded to the broker
 *                 (capability hints, SLA tags, request IDs).
 */
public record Service(
        String name,
        String unit,
        BigDecimal quantity,
        Optional<BigDecimal> expectedPriceUSD,
        Map<String, String> metadata
) {

    /**
     * Create and validate a service descriptor.
     *
     * @throws NullPointerException if {@code name}, {@code unit}, or
     *         {@code quantity} is {@code null}.
     * @throws IllegalArgumentException if {@code name} or {@code unit} is
     *         blank, or {@code quantity} is non-positive, or
     *         {@code expectedPriceUSD} is present and negative.
     */
    public Service {
        Objects.requireNonNull(name, "name cannot be null");
        Objects.requireNonNull(unit, "unit cannot be null");
        // Only name, unit and quantity are required; the two fields below are normalised instead
        // of rejected.
        Objects.requireNonNull(quantity, "quantity cannot be null");
        // A null expectedPriceUSD is treated the same as Optional.empty().
        expectedPriceUSD = Objects.requireNonNullElse(expectedPriceUSD, Optional.empty());
        // Copies metadata so later changes to the caller's map cannot reach the record; a null map
        // becomes empty. Map.copyOf rejects null keys or values.
        metadata = (metadata != null) ? Map.copyOf(metadata) : Map.of();

        if (name.isBlank()) {
            throw new IllegalArgumentException("name cannot be blank");
        }
        if (unit.isBlank()) {
            throw new IllegalArgumentException("unit cannot be blank");
        }
        // Zero quantity is rejected as well as negative; a positive fraction such as 0.5 passes.
        if (quantity.signum() <= 0) {
            throw new IllegalArgumentException("quantity must be positive: " + quantity);
        }
        // An empty expectation skips the check; a present zero price is allowed.
        expectedPriceUSD.ifPresent(p -> {
            if (p.signum() < 0) {
                throw new IllegalArgumentException("expectedPriceUSD cannot be negative: " + p);
            }
        });
    }
}
