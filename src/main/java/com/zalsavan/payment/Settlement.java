package com.zalsavan.payment;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Outcome of {@link PaymentBroker#settle(Quote)}. Modeled as a sealed
 * sum-type so callers must exhaustively pattern-match. Failure paths are
 * deliberately part of the return contract (rather than thrown exceptions)
 * because terminal payment outcomes are normal flow, not exceptional —
 * callers can and should branch on them.
 *
 * <p>A rejected charge, expired quote, and already-settled idempotency key are
 * <em>expected</em> outcomes the calling agent must handle deterministically.
 * Bugs in the broker (I/O failure mid-settle, programming errors) still
 * surface as exceptions.
 */
public sealed interface Settlement permits Settlement.Settled, Settlement.Rejected, Settlement.AlreadySettled,
        Settlement.Expired {

    /** Quote this outcome corresponds to; useful for audit correlation. */
    String quoteId();

    /** When the broker resolved this settlement attempt. */
    Instant resolvedAt();

    /**
     * Settlement succeeded. The {@link #transactionId()} is broker-issued and
     * suitable for audit logs.
     *
     * @param quoteId originating quote.
     * @param transactionId broker-issued transaction identifier.
     * @param resolvedAt resolution instant.
     * @param receiptUrl optional broker-issued receipt URL (e.g. for human
     *                   audit), never {@code null} but may be empty.
     */
    record Settled(
            String quoteId,
            String transactionId,
            Instant resolvedAt,
            Optional<String> receiptUrl
    ) implements Settlement {

        /**
         * Create and validate a settled outcome.
         *
         * @throws NullPointerException if {@code quoteId}, {@code transactionId},
         *         or {@code resolvedAt} is {@code null}.
         */
        public Settled {
            Objects.requireNonNull(quoteId, "quoteId cannot be null");
            Objects.requireNonNull(transactionId, "transactionId cannot be null");
            Objects.requireNonNull(resolvedAt, "resolvedAt cannot be null");
            // A null receipt becomes empty, so receiptUrl() never returns null.
            receiptUrl = Objects.requireNonNullElse(receiptUrl, Optional.empty());
        }
    }

    /**
     * Settlement was rejected (insufficient funds, KYC failure, blocklist,
     * policy violation, etc.). The reason MUST be human-readable and safe to
     * surface in audit logs.
     *
     * @param quoteId originating quote.
     * @param reason human-readable, audit-safe rejection reason.
     * @param resolvedAt resolution instant.
     */
    record Rejected(
            String quoteId,
            String reason,
            Instant resolvedAt
    ) implements Settlement {

        /**
         * Create and validate a rejected outcome.
         *
         * @throws NullPointerException if {@code quoteId}, {@code reason},
         *         or {@code resolvedAt} is {@code null}.
         * @throws IllegalArgumentException if {@code reason} is blank.
         */
        public Rejected {
            Objects.requireNonNull(quoteId, "quoteId cannot be null");
            Objects.requireNonNull(reason, "reason cannot be null");
            Objects.requireNonNull(resolvedAt, "resolvedAt cannot be null");
            // Blank reasons are refused so every rejection carries a readable explanation.
            if (reason.isBlank()) {
                throw new IllegalArgumentException("reason cannot be blank");
            }
        }
    }

    /**
     * Quote is structurally valid but has already been settled
     * (idempotent retry). The {@link #transactionId()} matches the original
     * settled transaction; no second charge occurred.
     *
     * @param quoteId originating quote.
     * @param transactionId original broker-issued transaction identifier.
     * @param resolvedAt resolution instant of this retry.
     */
    record AlreadySettled(
            String quoteId,
            String transactionId,
            Instant resolvedAt
    ) implements Settlement {

        /**
         * Create and validate an already-settled outcome.
         *
         * @throws NullPointerException if {@code quoteId}, {@code transactionId},
         *         or {@code resolvedAt} is {@code null}.
         */
        public AlreadySettled {
            // Unlike Settled there is no receipt here; only the original transaction id is carried
            // back.
            Objects.requireNonNull(quoteId, "quoteId cannot be null");
            Objects.requireNonNull(transactionId, "transactionId cannot be null");
            Objects.requireNonNull(resolvedAt, "resolvedAt cannot be null");
        }
    }

    /**
     * Quote has expired and can no longer be settled. The broker will not
     * charge. Callers SHOULD issue a fresh quote.
     *
     * @param quoteId originating quote.
     * @param resolvedAt resolution instant.
     */
    record Expired(
            String quoteId,
            Instant resolvedAt
    ) implements Settlement {

        /**
         * Create and validate an expired outcome.
         *
         * @throws NullPointerException if {@code quoteId} or {@code resolvedAt}
         *         is {@code null}.
         */
        public Expired {
            Objects.requireNonNull(quoteId, "quoteId cannot be null");
            // An expired outcome has no transaction id because no charge took place.
            Objects.requireNonNull(resolvedAt, "resolvedAt cannot be null");
        }
    }
}
