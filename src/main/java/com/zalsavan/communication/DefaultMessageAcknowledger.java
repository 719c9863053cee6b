/*
 * Tracks messages that need a reply by correlation id, completing one future per message with an
 * acknowledged, negative, timed-out, error or cancelled outcome. sendWithAck registers a
 * PendingAck in the shared map, schedules a timeout on the single scheduler thread, then hands the
 * message to the sender. handleTimeout resends until retries run out. acknowledge, negative,
 * cancel and the final timeout each remove the entry before touching the future, so only the first
 * of them to remove it settles that future. Shared atomic counters record sends, acks, nacks,
 * timeouts and latency.
 */
package com.zalsavan.communication;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link MessageAcknowledger}.
 *
 * <p>Uses a scheduled executor to handle timeouts and a thread-safe map
 * to track pending acknowledgments.
 */
public class DefaultMessageAcknowledger implements MessageAcknowledger {

    private static final Logger log = LoggerFactory.getLogger(DefaultMessageAcknowledger.class);

    /**
     * Called for the first send and for every retry; retries call it on the scheduler thread, not
     * the caller's.
     */
    private final Consumer<AgentMessage> messageSender;
    /**
     * Used as the sender id of ACK and NACK messages and in the scheduler thread name.
     */
    private final String agentId;
    /**
     * Keyed by correlation id; whether an entry is present is what isPending and getPendingCount
     * report.
     */
    private final ConcurrentMap<String, PendingAck> pendingAcks;
    /**
     * One thread runs every timeout and retry in turn; as a daemon thread it does not keep the JVM
     * alive.
     */
    private final ScheduledExecutorService scheduler;
    private final AckStatisticsImpl statistics;

    /**
     * Creates an acknowledger with the given message sender.
     *
     * @param messageSender Function to send messages
     */
    public DefaultMessageAcknowledger(Consumer<AgentMessage> messageSender) {
        // Falls back to the literal agent id "unknown", which then appears in the thread name and
        // as the sender of acks.
        this(messageSender, "unknown");
    }

    /**
     * Creates an acknowledger with the given message sender and agent ID.
     *
     * @param messageSender Function to send messages
     * @param agentId       ID of the local agent
     */
    public DefaultMessageAcknowledger(Consumer<AgentMessage> messageSender, String agentId) {
        this.messageSender = messageSender;
        this.agentId = agentId;
        this.pendingAcks = new ConcurrentHashMap<>();
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            var t = new Thread(r, "ack-scheduler-" + agentId);
            t.setDaemon(true);
            return t;
        });
        this.statistics = new AckStatisticsImpl();
    }

    @Override
    public CompletableFuture<AckResult> sendWithAck(AcknowledgedMessage message) {
        String correlationId = message.getCorrelationId();
        CompletableFuture<AckResult> future = new CompletableFuture<>();
        Instant sentAt = Instant.now();

        // Register pending acknowledgment
        PendingAck pending = new PendingAck(message, future, sentAt, 1);
        // Registered before the timeout is scheduled and before sending, so an acknowledgment that
        // arrives while accept is still running finds the entry. A second send with the same
        // correlation id replaces the earlier entry.
        pendingAcks.put(correlationId, pending);
        // Counted as sent even if accept then throws.
        statistics.incrementSent();

        log.debug("Sending message with ack requirement: correlationId={}, timeout={}",
                correlationId, message.getTimeout());

        // Schedule timeout
        ScheduledFuture<?> timeoutTask = scheduler.schedule(
                () -> handleTimeout(correlationId, pending),
                message.getTimeout().toMillis(),
                TimeUnit.MILLISECONDS
        );
        // Stored so acknowledge, negative and cancel can stop the pending timeout.
        pending.setTimeoutTask(timeoutTask);

        // Send the message
        try {
            messageSender.accept(message.toMessageWithCorrelation());
        } catch (Exception e) {
            // A failed first send settles the future at once with an error result instead of
            // waiting, and the timeout is cancelled so it cannot retry.
            pendingAcks.remove(correlationId);
            timeoutTask.cancel(false);
            future.complete(AckResult.error(correlationId, sentAt, e.getMessage()));
            log.error("Failed to send message: correlationId={}", correlationId, e);
        }

        return future;
    }

    /**
     * With maxRetries 2 and a 1 s timeout, the first firing sees attempt 1, resends and sets 2;
     * the second sees 2, resends and sets 3; the third sees 3 > 2 and completes with a timeout
     * reporting 3 attempts, so the message goes out maxRetries + 1 times in all.
     */
    private void handleTimeout(String correlationId, PendingAck pending) {
        AcknowledgedMessage message = pending.getMessage();
        int currentAttempt = pending.getAttempt();

        // Check if we should retry
        if (currentAttempt <= message.getMaxRetries()) {
            log.debug("Retrying message: correlationId={}, attempt={}/{}",
                    correlationId, currentAttempt + 1, message.getMaxRetries() + 1);

            // Only this method changes attempt, and it runs only on the single scheduler thread,
            // so increments never race with each other.
            pending.incrementAttempt();

            // Schedule next timeout
            ScheduledFuture<?> newTimeoutTask = scheduler.schedule(
                    () -> handleTimeout(correlationId, pending),
                    message.getTimeout().toMillis(),
                    TimeUnit.MILLISECONDS
            );
            pending.setTimeoutTask(newTimeoutTask);

            // Resend the message
            try {
                // A failed resend is only logged; the timeout scheduled just above still fires, so
                // the next attempt or the final timeout follows as usual.
                messageSender.accept(message.toMessageWithCorrelation());
            } catch (Exception e) {
                log.warn("Retry failed: correlationId={}", correlationId, e);
            }
        } else {
            // No more retries - fail with timeout
            PendingAck removed = pendingAcks.remove(correlationId);
            if (removed != null) {
                statistics.incrementTimeout();
                log.warn("Message acknowledgment timed out: correlationId={}, attempts={}",
                        correlationId, currentAttempt);
                removed.getFuture().complete(
                        AckResult.timeout(correlationId, pending.getSentAt(), currentAttempt));
            }
        }
    }

    @Override
    public void acknowledge(String correlationId) {
        // Delegates with an empty immutable metadata map.
        acknowledge(correlationId, Map.of());
    }

    @Override
    public void acknowledge(String correlationId, Map<String, Object> metadata) {
        // A repeated ack for the same id finds no entry and falls through to the warning branch.
        PendingAck pending = pendingAcks.remove(correlationId);
        if (pending != null) {
            pending.cancelTimeout();
            statistics.incrementAcknowledged();
            // Latency runs from the first send, not the latest retry, so retries add to it.
            statistics.recordLatency(Duration.between(pending.getSentAt(), Instant.now()));

            // The ACK is addressed to the sender of the wrapped message and carries the caller's
            // metadata; it is placed in the result, not passed to messageSender.
            var ackMessage = AgentMessage.create(
                    agentId,
                    pending.getMessage().getMessage().getSenderId(),
                    AckMessageType.ACK,
                    metadata
            );

            log.debug("Message acknowledged: correlationId={}, latency={}ms",
                    correlationId, Duration.between(pending.getSentAt(), Instant.now()).toMillis());

            pending.getFuture().complete(
                    AckResult.acknowledged(correlationId, pending.getSentAt(),
                            pending.getAttempt(), ackMessage));
        } else {
            log.warn("Received acknowledgment for unknown correlationId: {}", correlationId);
        }
    }

    @Override
    public void negative(String correlationId, String reason) {
        PendingAck pending = pendingAcks.remove(correlationId);
        if (pending != null) {
            pending.cancelTimeout();
            statistics.incrementNegativeAck();

            // Map.of rejects nulls, so a null reason makes this call throw NullPointerException.
            var nackMessage = AgentMessage.create(
                    agentId,
                    pending.getMessage().getMessage().getSenderId(),
                    AckMessageType.NACK,
                    Map.of("reason", reason)
            );

            log.debug("Message negatively acknowledged: correlationId={}, reason={}",
                    correlationId, reason);

            pending.getFuture().complete(
                    AckResult.negativeAck(correlationId, pending.getSentAt(), reason, nackMessage));
        } else {
            log.warn("Received NACK for unknown correlationId: {}", correlationId);
        }
    }

    @Override
    public boolean isPending(String correlationId) {
        return pendingAcks.containsKey(correlationId);
    }

    @Override
    public boolean cancel(String correlationId) {
        PendingAck pending = pendingAcks.remove(correlationId);
        if (pending != null) {
            pending.cancelTimeout();
            // The future completes exceptionally with a CancellationException; no statistics
            // counter changes.
            pending.getFuture().cancel(false);
            log.debug("Cancelled pending acknowledgment: correlationId={}", correlationId);
            return true;
        }
        return false;
    }

    @Override
    public int getPendingCount() {
        // Reads the live map size, which can change as soon as it is returned.
        return pendingAcks.size();
    }

    @Override
    public AckStatistics getStatistics() {
        return statistics;
    }

    /**
     * Shuts down the acknowledger and cancels all pending acknowledgments.
     */
    public void shutdown() {
        // Cancel all pending
        pendingAcks.forEach((id, pending) -> {
            // Timeout tasks are cancelled before the futures, so no retry fires while the
            // scheduler winds down; each future ends with a CancellationException.
            pending.cancelTimeout();
            pending.getFuture().cancel(false);
        });
        pendingAcks.clear();

        // Shutdown scheduler
        scheduler.shutdown();
        try {
            // Waits up to 5 seconds for a running timeout task to finish before interrupting it
            // with shutdownNow.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }

        log.info("Acknowledger shutdown: agentId={}", agentId);
    }

    /**
     * Internal class tracking pending acknowledgments.
     */
    private static class PendingAck {
        private final AcknowledgedMessage message;
        private final CompletableFuture<AckResult> future;
        /**
         * Fixed at the first send and reused for latency and every result, whatever the attempt.
         */
        private final Instant sentAt;
        /**
         * Starts at 1 for the first send; volatile because acknowledge reads it on other threads.
         */
        private volatile int attempt;
        /**
         * Replaced on each retry, so cancelTimeout stops the most recently scheduled task.
         */
        private volatile ScheduledFuture<?> timeoutTask;

        PendingAck(AcknowledgedMessage message, CompletableFuture<AckResult> future,
                   Instant sentAt, int attempt) {
            this.message = message;
            this.future = future;
            this.sentAt = sentAt;
            this.attempt = attempt;
        }

        AcknowledgedMessage getMessage() {
            return message;
        }

        CompletableFuture<AckResult> getFuture() {
            return future;
        }

        Instant getSentAt() {
            return sentAt;
        }

        int getAttempt() {
            return attempt;
        }

        void incrementAttempt() {
            this.attempt++;
        }

        void setTimeoutTask(ScheduledFuture<?> task) {
            this.timeoutTask = task;
        }

        void cancelTimeout() {
            // Null until sendWithAck stores the first task.
            if (timeoutTask != null) {
                timeoutTask.cancel(false);
            }
        }
    }

    /**
     * Implementation of AckStatistics.
     */
    private static class AckStatisticsImpl implements AckStatistics {
        /**
         * Atomic because sends, acknowledgments and timeouts update these from different threads.
         */
        private final AtomicLong totalSent = new AtomicLong();
        private final AtomicLong totalAcknowledged = new AtomicLong();
        private final AtomicLong totalNegativeAcks = new AtomicLong();
        private final AtomicLong totalTimeouts = new AtomicLong();
        /**
         * Sum and count are kept apart so the average is derived on demand.
         */
        private final AtomicLong totalLatencyMillis = new AtomicLong();
        private final AtomicLong latencyCount = new AtomicLong();
        private volatile int pendingCount;

        void incrementSent() {
            totalSent.incrementAndGet();
        }

        void incrementAcknowledged() {
            totalAcknowledged.incrementAndGet();
        }

        void incrementNegativeAck() {
            totalNegativeAcks.incrementAndGet();
        }

        void incrementTimeout() {
            totalTimeouts.incrementAndGet();
        }

        void recordLatency(Duration latency) {
            totalLatencyMillis.addAndGet(latency.toMillis());
            latencyCount.incrementAndGet();
        }

        @Override
        public long getTotalSent() {
            return totalSent.get();
        }

        @Override
        public long getTotalAcknowledged() {
            return totalAcknowledged.get();
        }

        @Override
        public long getTotalNegativeAcks() {
            return totalNegativeAcks.get();
        }

        @Override
        public long getTotalTimeouts() {
            return totalTimeouts.get();
        }

        @Override
        public Duration getAverageLatency() {
            long count = latencyCount.get();
            if (count == 0) {
                return Duration.ZERO;
            }
            // Integer division in milliseconds: latencies of 250 and 251 ms give 501 / 2 = 250 ms.
            return Duration.ofMillis(totalLatencyMillis.get() / count);
        }

        @Override
        public int getPendingCount() {
            return pendingCount;
        }
    }
}
