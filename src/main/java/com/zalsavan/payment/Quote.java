package com.zalsavan.payment;

import com.zalsavan.identity.AgentPrincipal;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Objects;

/**
 * A non-binding commercial quote issued by a {@link PaymentBroker}. A quote
 * is the broker's offer to settle payment for a {@link Service} from a
 * payer agent to a payee agent at a specific price; it becomes binding when
 * passed to {@link PaymentBroker#settle(Quote)} before {@link #expiresAt()}.
 *
 * <p>Quotes carry an {@link #idempotencyKey() idempotency key} so that retries
 * of {@code settle} (e.g. after a transient network failure) cannot produce
 * duplicate charges. Implementations MUST be idempotent on this key.
 *
 * @param quoteId broker-issued opaque identifier; never blank or {@code null}.
 *                Used for {@link Settlement} correlation and audit trails.
 * @param payer agent paying for the service.
 * @param payee agent providing the service.
 * @param service service description.
 * @param priceUSD non-negative quoted price in USD. {@link BigDecimal#ZERO}
 *                 indicates a free service.
 * @param idempotencyKey stable identifier across quote/settle/retry. Two
 *                       {@code settle} calls with the same idempotency key
 *                       must not charge twice; subsequent calls should return
 *                       a {@link Settlement.AlreadySettled} carrying the
 *                       original transaction id.
 * @param issuedAt quote issuance time.
 * @param expiresAt instant after which the quote MUST NOT settle. Brokers
 *                  reject {@code settle} for expired quotes with a
 *                  {@link Settlement.Expired} outcome.
 */
public record Quote(
        String quoteId,
        AgentPrincipal payer,
        AgentPrincipal payee,
        Service service,
        BigDecimal priceUSD,
        String idempotencyKey,
        Instant issuedAt,
        Instant expiresAt
) {

    /**
     * Create and validate a quote.
     *
     * @throws NullPointerException if any required field is {@code null}.
     * @throws IllegalArgumentException if {@code quoteId} or
     *         {@code idempotencyKey} is blank, {@code priceUSD} is negative,
     *         or {@code expiresAt} is not strictly after {@code issuedAt}.
     */
    public Quote {
        // Every field is required; a null in any position fails before the value checks run.
        Objects.requireNonNull(quoteId, "quoteId cannot be null");
        Objects.requireNonNull(payer, "payer cannot be null");
        Objects.requireNonNull(payee, "payee cannot be null");
        Objects.requireNonNull(service, "service cannot be null");
        Objects.requireNonNull(priceUSD, "priceUSD cannot be null");
        Objects.requireNonNull(idempotencyKey, "idempotencyKey cannot be null");
        Objects.requireNonNull(issuedAt, "issuedAt cannot be null");
        Objects.requireNonNull(expiresAt, "expiresAt cannot be null");

        // Blank ids are rejected because they cannot serve for correlation or de-duplication.
        if (quoteId.isBlank()) {
            throw new IllegalArgumentException("quoteId cannot be blank");
        }
        if (idempotencyKey.isBlank()) {
            throw new IllegalArgumentException("idempotencyKey cannot be blank");
        }
        // Zero passes, so a free quote is valid; only a negative sign fails.
        if (priceUSD.signum() < 0) {
            throw new IllegalArgumentException("priceUSD cannot be negative: " + priceUSD);
        }
        // Equal instants are rejected, so a quote always has a positive lifetime.
        if (!expiresAt.isAfter(issuedAt)) {
            throw new IllegalArgumentException(
                    "expiresAt (" + expiresAt + ") must be after issuedAt (" + issuedAt + ")");
        }
    }

    /**
     * Whether {@code now} is after this quote's expiry.
     *
     * @param now current instant; must not be {@code null}.
     * @return {@code true} if the quote has expired at {@code now}.
     */
    public boolean isExpired(Instant now) {
        Objects.requireNonNull(now, "now cannot be null");
        // A quote is still valid at exactly expiresAt and expires only once now is strictly later.
        return now.isAfter(expiresAt);
    }
}
