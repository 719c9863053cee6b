package com.zalsavan.security.approval;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for managing agent execution interrupts.
 * 
 * <p>The InterruptService allows workflows to pause execution at defined points
 * and wait for external input (like human approval). It supports:</p>
 * <ul>
 *   <li>Creating interrupt requests with specific reasons</li>
 *   <li>Waiting for resume with timeout handling</li>
 *   <li>Interrupt tracking and logging</li>
 * </ul>
 */
public class InterruptService {
    
    private static final Logger logger = LoggerFactory.getLogger(InterruptService.class);
    
    /**
     * Holds only unresolved interrupts; whoever removes an entry first is the one that completes
     * its future.
     */
    private final Map<String, PendingInterrupt> pendingInterrupts = new ConcurrentHashMap<>();
    private final Consumer<InterruptRequest> interruptListener;
    private final Duration defaultTimeout;
    
    /**
     * Represents an interrupt request.
     */
    public record InterruptRequest(
        String interruptId,
        InterruptReason reason,
        Map<String, Object> payload,
        Duration timeout,
        Instant createdAt
    ) {}

    /**
     * Internal state for tracking pending interrupts.
     */
    private static class PendingInterrupt {
        final String interruptId;
        final InterruptReason reason;
        final Map<String, Object> payload;
        final Instant createdAt;
        final Instant expiresAt;
        final CompletableFuture<InterruptResult> future;

        PendingInterrupt(String interruptId, InterruptReason reason, Map<String, Object> payload, Duration timeout) {
            this.interruptId = interruptId;
            this.reason = reason;
            // Stored as given without copying, so later changes by the caller are visible through
            // getPendingInterrupt.
            this.payload = payload;
            this.createdAt = Instant.now();
            this.expiresAt = createdAt.plus(timeout);
            this.future = new CompletableFuture<>();
        }

        boolean isExpired() {
            return Instant.now().isAfter(expiresAt);
        }
    }

    /**
     * Creates an InterruptService with default settings.
     */
    public InterruptService() {
        // No listener, five-minute default timeout.
        this(null, Duration.ofMinutes(5));
    }

    /**
     * Creates an InterruptService with a listener for new interrupts.
     * @param listener callback for interrupt events
     */
    public InterruptService(Consumer<InterruptRequest> listener) {
        this(listener, Duration.ofMinutes(5));
    }

    /**
     * Creates an InterruptService with custom settings.
     * @param listener callback for interrupt events
     * @param defaultTimeout default timeout for interrupts
     */
    public InterruptService(Consumer<InterruptRequest> listener, Duration defaultTimeout) {
        this.interruptListener = listener;
        this.defaultTimeout = defaultTimeout;
    }

    /**
     * Creates and waits for an interrupt to be resolved.
     * 
     * <p>This method blocks until the interrupt is resolved (approved, rejected, or timed out).</p>
     * 
     * @param reason the reason for the interrupt
     * @param payload data associated with the interrupt
     * @return the interrupt result
     */
    public InterruptResult requestInterrupt(InterruptReason reason, Map<String, Object> payload) {
        return requestInterrupt(reason, payload, defaultTimeout);
    }

    /**
     * Creates and waits for an interrupt to be resolved with custom timeout.
     * 
     * @param reason the reason for the interrupt
     * @param payload data associated with the interrupt
     * @param timeout timeout for this specific interrupt
     * @return the interrupt result
     */
    public InterruptResult requestInterrupt(InterruptReason reason, Map<String, Object> payload, Duration timeout) {
        String interruptId = UUID.randomUUID().toString();
        
        PendingInterrupt pending = new PendingInterrupt(interruptId, reason, payload, timeout);
        // Registered before the listener runs so a listener that resumes at once can find the
        // entry.
        pendingInterrupts.put(interruptId, pending);
        
        logger.info("Interrupt requested: id={}, reason={}, timeout={}s", 
                interruptId, reason, timeout.getSeconds());
        
        // Notify listener
        if (interruptListener != null) {
            // A listener exception is logged and swallowed; the caller still waits for the full
            // timeout.
            try {
                interruptListener.accept(new InterruptRequest(
                    interruptId, reason, payload, timeout, pending.createdAt));
            } catch (Exception e) {
                logger.error("Error notifying interrupt listener", e);
            }
        }
        
        try {
            // Wait for resolution with timeout
            return pending.future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            logger.warn("Interrupt timed out: id={}", interruptId);
            // Removed so a late resume returns false instead of completing a future nobody reads.
            pendingInterrupts.remove(interruptId);
            return InterruptResult.timedOut(interruptId);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which get cleared, so callers further up can still see
            // it.
            Thread.currentThread().interrupt();
            logger.warn("Interrupt was interrupted: id={}", interruptId);
            pendingInterrupts.remove(interruptId);
            return InterruptResult.cancelled(interruptId);
        } catch (ExecutionException e) {
            logger.error("Interrupt execution error: id={}", interruptId, e);
            pendingInterrupts.remove(interruptId);
            // Only reached if the future completes exceptionally; a cause with a null message
            // gives a result with a null error.
            return InterruptResult.error(interruptId, e.getCause().getMessage());
        }
    }

    /**
     * Creates an interrupt asynchronously.
     * 
     * @param reason the reason for the interrupt
     * @param payload data associated with the interrupt
     * @param timeout timeout for this interrupt
     * @return a future that completes when the interrupt is resolved
     */
    public CompletableFuture<InterruptResult> requestInterruptAsync(
            InterruptReason reason, Map<String, Object> payload, Duration timeout) {
        
        String interruptId = UUID.randomUUID().toString();
        PendingInterrupt pending = new PendingInterrupt(interruptId, reason, payload, timeout);
        pendingInterrupts.put(interruptId, pending);
        
        logger.info("Async interrupt requested: id={}, reason={}", interruptId, reason);
        
        // Notify listener
        if (interruptListener != null) {
            try {
                interruptListener.accept(new InterruptRequest(
                    interruptId, reason, payload, timeout, pending.createdAt));
            } catch (Exception e) {
                logger.error("Error notifying interrupt listener", e);
            }
        }
        
        // Schedule timeout handling
        CompletableFuture.delayedExecutor(timeout.toMillis(), TimeUnit.MILLISECONDS)
            .execute(() -> {
                if (pendingInterrupts.containsKey(interruptId)) {
                    // Completing before removing leaves a small window where resume also
                    // completes; whichever completion happens first wins and the other is ignored.
                    pending.future.complete(InterruptResult.timedOut(interruptId));
                    pendingInterrupts.remove(interruptId);
                }
            });
        
        return pending.future;
    }

    /**
     * Resolves a pending interrupt.
     * 
     * @param interruptId the interrupt ID to resolve
     * @param approved whether the interrupt was approved
     * @param payload optional data for the result
     * @return true if the interrupt was found and resolved
     */
    public boolean resume(String interruptId, boolean approved, Map<String, Object> payload) {
        // Removing first makes resume, cancel and timeout mutually exclusive for a given id.
        PendingInterrupt pending = pendingInterrupts.remove(interruptId);
        if (pending == null) {
            logger.warn("Interrupt not found or already resolved: id={}", interruptId);
            return false;
        }
        
        // Past the deadline, a late resume reports timed out even if the waiter's own timeout has
        // not fired yet.
        if (pending.isExpired()) {
            logger.warn("Interrupt already expired: id={}", interruptId);
            pending.future.complete(InterruptResult.timedOut(interruptId));
            return false;
        }
        
        InterruptResult result = approved 
            ? InterruptResult.approved(interruptId, payload)
            : InterruptResult.rejected(interruptId, payload);
        
        pending.future.complete(result);
        logger.info("Interrupt resolved: id={}, approved={}", interruptId, approved);
        
        return true;
    }

    /**
     * Cancels a pending interrupt.
     * 
     * @param interruptId the interrupt ID to cancel
     * @return true if the interrupt was cancelled
     */
    public boolean cancel(String interruptId) {
        PendingInterrupt pending = pendingInterrupts.remove(interruptId);
        if (pending == null) {
            return false;
        }
        
        pending.future.complete(InterruptResult.cancelled(interruptId));
        logger.info("Interrupt cancelled: id={}", interruptId);
        return true;
    }

    /**
     * Gets a pending interrupt by ID.
     * 
     * @param interruptId the interrupt ID
     * @return the interrupt request if found
     */
    public Optional<InterruptRequest> getPendingInterrupt(String interruptId) {
        PendingInterrupt pending = pendingInterrupts.get(interruptId);
        if (pending != null && !pending.isExpired()) {
            // The timeout field here holds the remaining time, not the original timeout.
            return Optional.of(new InterruptRequest(
                pending.interruptId,
                pending.reason,
                pending.payload,
                Duration.between(Instant.now(), pending.expiresAt),
                pending.createdAt
            ));
        }
        return Optional.empty();
    }

    /**
     * Gets the number of pending interrupts.
     * @return count of pending interrupts
     */
    public int getPendingCount() {
        // Purges expired entries as a side effect, so a blocking waiter that later times out finds
        // nothing to remove.
        for (PendingInterrupt p : pendingInterrupts.values()) {
            if (p.isExpired() && pendingInterrupts.remove(p.interruptId, p)) {
                p.future.complete(InterruptResult.timedOut(p.interruptId));
            }
        }
        return pendingInterrupts.size();
    }

    /**
     * Checks if an interrupt is still pending.
     * @param interruptId the interrupt ID
     * @return true if the interrupt is pending and not expired
     */
    public boolean isPending(String interruptId) {
        PendingInterrupt pending = pendingInterrupts.get(interruptId);
        // An expired entry that has not yet been removed is reported as not pending.
        return pending != null && !pending.isExpired();
    }
}
