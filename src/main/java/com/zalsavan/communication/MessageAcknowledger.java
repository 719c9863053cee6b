package com.zalsavan.communication;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Service for sending messages with acknowledgment guarantees.
 */
public interface MessageAcknowledger {

    /**
     * Sends a message and returns a future that completes when acknowledged.
     *
     * @param message Message to send with ack settings
     * @return Future that completes with result when ack received or timeout
     */
    CompletableFuture<AckResult> sendWithAck(AcknowledgedMessage message);

    /**
     * Acknowledges receipt of a message (called by the receiver).
     *
     * @param correlationId Correlation ID of the message being acknowledged
     */
    void acknowledge(String correlationId);

    /**
     * Acknowledges receipt with additional data.
     *
     * @param correlationId Correlation ID of the message being acknowledged
     * @param data          Optional acknowledgment data
     */
    default void acknowledge(String correlationId, Map<String, Object> data) {
        // By default the data is discarded and only the correlation ID is acknowledged.
        // Implementations override this to use the data.
        acknowledge(correlationId);
    }

    /**
     * Negative acknowledgment - indicates message was received but couldn't be processed.
     *
     * @param correlationId Correlation ID
     * @param reason        Reason for negative ack
     */
    void negative(String correlationId, String reason);

    /**
     * Checks if a message is pending acknowledgment.
     *
     * @param correlationId Correlation ID to check
     * @return true if pending
     */
    boolean isPending(String correlationId);

    /**
     * Cancels a pending acknowledgment request.
     *
     * @param correlationId Correlation ID to cancel
     * @return true if cancelled
     */
    boolean cancel(String correlationId);

    /**
     * Gets the number of pending acknowledgments.
     *
     * @return Count of pending acks
     */
    int getPendingCount();

    /**
     * Gets acknowledgment statistics.
     *
     * @return Statistics about ack performance
     */
    AckStatistics getStatistics();

    /**
     * Statistics about acknowledgment performance.
     */
    interface AckStatistics {

        /**
         * @return Total messages sent with ack requirement
         */
        long getTotalSent();

        /**
         * @return Total messages acknowledged
         */
        long getTotalAcknowledged();

        /**
         * @return Total negative acknowledgments
         */
        long getTotalNegativeAcks();

        /**
         * @return Total timeouts
         */
        long getTotalTimeouts();

        /**
         * @return Average acknowledgment latency
         */
        Duration getAverageLatency();

        /**
         * @return Current pending count
         */
        int getPendingCount();
    }
}
