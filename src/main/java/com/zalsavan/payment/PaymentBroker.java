package com.zalsavan.payment;

import com.zalsavan.identity.AgentPrincipal;

/**
 * SPI for commercial settlement in autonomous agent economies. An agent acting
 * as a {@link #quote(AgentPrincipal, AgentPrincipal, Service) payer can request
 * a quote} for a service from another agent (the payee), inspect it, and
 * {@link #settle(Quote) settle} it to commit payment — all before delivery of
 * the underlying service.
 *
 * <p>{@link NoOpPaymentBroker} is a zero-cost in-process broker for tests,
 * examples, and development. It always settles, and transaction IDs are
 * synthetic UUIDs. A real broker requires a backend integration.
 *
 * <p>Callers MUST treat the result types as {@code sealed} and exhaustively
 * handle every variant.
 */
public interface PaymentBroker {

    /**
     * Returns the no-op singleton for tests, examples, and development. Always
     * settles successfully and never charges.
     *
     * @return the singleton no-op broker instance; never {@code null}.
     */
    static PaymentBroker noOp() {
        // Every caller shares this instance and its settled map, so keys settled through one
        // caller show up as AlreadySettled to others.
        return NoOpPaymentBroker.INSTANCE;
    }

    /**
     * Request a quote from the broker for the given service.
     *
     * @param payer the agent paying for the service.
     * @param payee the agent providing the service.
     * @param service the service description (name, unit, quantity, optional
     *                expected price and metadata).
     * @return a quote keyed by an idempotency key; never {@code null}.
     * @throws QuoteRejectedException if the broker refuses to quote this
     *                                service (policy violation, unknown payer,
     *                                insufficient budget, etc.).
     */
    Quote quote(AgentPrincipal payer, AgentPrincipal payee, Service service);

    /**
     * Settle a previously-issued quote. Returns a structured outcome; callers
     * MUST exhaustively pattern-match the sealed
     * {@link Settlement} hierarchy ({@code Settled}, {@code Rejected},
     * {@code AlreadySettled}, {@code Expired}).
     *
     * @param quote the quote returned by {@link #quote(AgentPrincipal, AgentPrincipal, Service)}.
     * @return a settlement outcome; never {@code null}.
     */
    Settlement settle(Quote quote);

    /**
     * Thrown by {@link #quote(AgentPrincipal, AgentPrincipal, Service)} when
     * the broker will not issue a quote (policy violation, payer unknown,
     * insufficient budget, …). Terminal settlement outcomes are typed
     * results of {@link #settle(Quote)} rather than exceptions.
     */
    class QuoteRejectedException extends RuntimeException {
        /**
         * Create with a message describing the rejection reason.
         *
         * @param message rejection reason.
         */
        public QuoteRejectedException(String message) {
            // Carries only a message; used when a quote is refused without an underlying
            // exception.
            super(message);
        }

        /**
         * Create with a cause (e.g. broker I/O failure during quoting).
         *
         * @param message rejection reason.
         * @param cause underlying failure.
         */
        public QuoteRejectedException(String message, Throwable cause) {
            // Keeps the cause so a failure during quoting can be traced back to its source.
            super(message, cause);
        }
    }
}
