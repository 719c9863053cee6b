package com.zalsavan.payment;

import com.zalsavan.identity.AgentPrincipal;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Zero-cost, in-process PaymentBroker for tests, examples, and development.
 * Issues real quotes (with idempotency keys and expiry) but settlements always
 * succeed and transaction IDs are synthetic ({@code noop-<uuid>}). Idempotency
 * is genuinely enforced: re-settling a quote with the same idempotency key
 * returns {@link Settlement.AlreadySettled} carrying the original transaction
 * id, mimicking real-broker de-duplication semantics.
 *
 * <p>Thread-safe.
 */
public final class NoOpPaymentBroker implements PaymentBroker {

    /** Default quote TTL used when none is supplied via the public constructor. */
    public static final Duration DEFAULT_QUOTE_TTL = Duration.ofHours(1);

    /** Singleton instance for the common case. */
    static final NoOpPaymentBroker INSTANCE = new NoOpPaymentBroker();

    /**
     * Maps idempotency key to the first successful settlement for that key; entries are never
     * removed, so the map grows with every distinct key settled.
     */
    private final ConcurrentHashMap<String, Settlement.Settled> settled = new ConcurrentHashMap<>();
    private final Duration quoteTtl;

    /** Create with {@link #DEFAULT_QUOTE_TTL}. */
    public NoOpPaymentBroker() {
        this(DEFAULT_QUOTE_TTL);
    }

    /**
     * Create with a custom quote TTL.
     *
     * @param quoteTtl quote time-to-live; must be positive.
     * @throws IllegalArgumentException if {@code quoteTtl} is non-positive.
     */
    public NoOpPaymentBroker(Duration quoteTtl) {
        Objects.requireNonNull(quoteTtl, "quoteTtl cannot be null");
        // Zero is rejected too, since a zero TTL would make expiresAt equal issuedAt and fail the
        // Quote constructor.
        if (quoteTtl.isNegative() || quoteTtl.isZero()) {
            throw new IllegalArgumentException("quoteTtl must be positive: " + quoteTtl);
        }
        this.quoteTtl = quoteTtl;
    }

    @Override
    public Quote quote(AgentPrincipal payer, AgentPrincipal payee, Service service) {
        Objects.requireNonNull(payer, "payer cannot be null");
        Objects.requireNonNull(payee, "payee cannot be null");
        Objects.requireNonNull(service, "service cannot be null");
        // One instant feeds both issuedAt and expiresAt, so expiry is exactly issuedAt plus the
        // TTL; with the default of one hour, 12:00:00 expires at 13:00:00.
        Instant now = Instant.now();
        // The idempotency key is built from payer, payee, service name and issue millisecond, so
        // two quotes for the same trio in the same millisecond share a key and settle as one.
        return new Quote(
                UUID.randomUUID().toString(),
                payer,
                payee,
                service,
                BigDecimal.ZERO, // no-op broker is free, period
                payer.id() + ":" + payee.id() + ":" + service.name() + ":" + now.toEpochMilli(),
                now,
                now.plus(quoteTtl)
        );
    }

    @Override
    public Settlement settle(Quote quote) {
        Objects.requireNonNull(quote, "quote cannot be null");

        Instant now = Instant.now();
        // Expiry is checked before the idempotency lookup, so a retry after expiry reports Expired
        // even if the key was already settled.
        if (quote.isExpired(now)) {
            return new Settlement.Expired(quote.quoteId(), now);
        }

        // Idempotency: if we've already settled this idempotency key, return the prior transaction.
        Settlement.Settled prior = settled.get(quote.idempotencyKey());
        if (prior != null) {
            return new Settlement.AlreadySettled(quote.quoteId(), prior.transactionId(), now);
        }

        // The candidate is built before insertion so computeIfAbsent can store it atomically; it
        // is discarded if another thread wins.
        Settlement.Settled fresh = new Settlement.Settled(
                quote.quoteId(),
                "noop-" + UUID.randomUUID(),
                now,
                Optional.empty()
        );

        // Whichever thread inserts first wins; the identity comparison tells this caller whether
        // its own candidate was stored.
        Settlement.Settled stored = settled.computeIfAbsent(quote.idempotencyKey(), k -> fresh);
        if (stored == fresh) {
            return fresh;
        }
        // Lost a concurrent race — return the winner's transaction.
        return new Settlement.AlreadySettled(quote.quoteId(), stored.transactionId(), now);
    }
}
