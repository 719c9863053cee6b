package com.zalsavan.resilience;

import com.zalsavan.cancellation.CancellationException;
import com.zalsavan.exceptions.RateLimitException;
import com.zalsavan.exceptions.TimeoutException;
import com.zalsavan.exceptions.ZalsaVanException;
import com.zalsavan.observability.events.AgentContext;
import com.zalsavan.resilience.dlq.DeadLetterEntry;
import com.zalsavan.resilience.dlq.DeadLetterQueue;
import com.zalsavan.utils.RetryUtils;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes a {@link ResilienceRequest}.
 *
 * <p>Order: the rate limit (sliding window per operation id) and the bulkhead (concurrent calls per
 * operation id) admit the call; the operation then runs under the request's {@link RetryPolicy}
 * (via {@link RetryUtils}), each attempt bounded by the request timeout on a worker thread that
 * inherits the caller's context. When the call fails for good, a supporting
 * {@link FallbackStrategy} supplies the result; otherwise the failure is recorded in the dead
 * letter queue (when one is wired) and rethrown unchanged, so callers can classify it by type.
 */
public class ResilienceExecutor {

    private static final Logger logger = LoggerFactory.getLogger(ResilienceExecutor.class);

    private final DeadLetterQueue deadLetterQueue;
    /**
     * One semaphore per operation id, sized by the first request's maxConcurrent. Later requests
     * reuse it whatever limit they carry.
     */
    private final ConcurrentHashMap<String, Semaphore> bulkheads = new ConcurrentHashMap<>();
    /**
     * Admission times per operation id. Ids are never removed.
     */
    private final ConcurrentHashMap<String, Deque<Long>> rateWindows = new ConcurrentHashMap<>();

    /** Executor without a dead letter queue. */
    public ResilienceExecutor() {
        this(null);
    }

    /**
     * @param deadLetterQueue receives operations that failed for good without fallback; may be null
     */
    public ResilienceExecutor(DeadLetterQueue deadLetterQueue) {
        this.deadLetterQueue = deadLetterQueue;
    }

    /**
     * Runs the request's operation with its rate limit, bulkhead, retries, timeout and fallback.
     *
     * @return the operation's result, or the fallback's
     * @throws IllegalArgumentException when the request timeout is negative
     * @throws Exception the operation's last failure when no fallback applies
     */
    public <T> T execute(ResilienceRequest<T> request) throws Exception {
        Objects.requireNonNull(request, "request");
        String operationId = request.getOperationId();
        // Checked before admission, so a rejected request consumes no rate slot or permit.
        if (request.getTimeoutMs() < 0) {
            throw new IllegalArgumentException("Negative timeout (" + request.getTimeoutMs()
                    + " ms) for operation '" + operationId + "'");
        }
        // Counts attempts actually started. A rate or bulkhead rejection reports 0 to the fallback
        // log and the dead letter entry.
        AtomicInteger attempts = new AtomicInteger();
        Callable<T> attempt = () -> {
            attempts.incrementAndGet();
            return request.isTimeoutEnabled() ? callWithTimeout(request) : request.getOperation().call();
        };
        try {
            // Rate before bulkhead, so a rate-rejected call never holds a permit. Admission
            // failures reach the catch below like any other failure.
            admitRate(request);
            Semaphore permit = acquireBulkhead(request);
            // The permit is held across all retries and released however they end.
            try {
                return RetryUtils.executeWithRetry(attempt, request.getRetryPolicy(), operationId);
            } finally {
                if (permit != null) {
                    permit.release();
                }
            }
        } catch (Exception failure) {
            FallbackStrategy<T> fallback = request.getFallbackStrategy();
            // The fallback sees only the final failure, after retries are exhausted.
            if (fallback != null && fallback.supports(failure)) {
                logger.info("Operation '{}' recovered by fallback after {} attempt(s): {}",
                        operationId, attempts.get(), failure.getClass().getSimpleName());
                return fallback.fallback(failure);
            }
            if (deadLetterQueue != null) {
                deadLetterQueue.enqueue(new DeadLetterEntry(operationId, failure, attempts.get(),
                        request.getSpec(), Instant.now()));
            }
            throw failure;
        }
    }

    /** Sliding-window rate limit: at most maxRequests admissions per window and operation id. */
    private void admitRate(ResilienceRequest<?> request) {
        if (!request.isRateLimitEnabled()) {
            return;
        }
        // Wall-clock time, so a clock jump shifts the window.
        long now = System.currentTimeMillis();
        long window = request.getRateLimitWindowMs();
        Deque<Long> admitted = rateWindows.computeIfAbsent(request.getOperationId(), id -> new ArrayDeque<>());
        synchronized (admitted) {
            // Admissions at least one window old expire. Example: with a 1000 ms window, an
            // admission at 0 is dropped at now=1000.
            while (!admitted.isEmpty() && now - admitted.peekFirst() >= window) {
                admitted.pollFirst();
            }
            if (admitted.size() >= request.getRateLimitMaxRequests()) {
                // Example: max 2, admissions at 400 and 900, now 1000 gives a retry-after of
                // 400+1000-1000 = 400 ms. With max 0 or less the deque is empty and the whole
                // window is reported.
                long retryAfter = admitted.isEmpty() ? window : admitted.peekFirst() + window - now;
                // Rejections are not recorded, so they do not extend the window.
                throw new RateLimitException(request.getOperationId(), retryAfter, 0);
            }
            admitted.addLast(now);
        }
    }

    /** Bulkhead: rejects the call when maxConcurrent calls of the operation are already running. */
    private Semaphore acquireBulkhead(ResilienceRequest<?> request) {
        if (!request.isBulkheadEnabled()) {
            return null;
        }
        Semaphore semaphore = bulkheads.computeIfAbsent(request.getOperationId(),
                id -> new Semaphore(request.getMaxConcurrent()));
        // Does not wait; a full bulkhead rejects at once.
        if (!semaphore.tryAcquire()) {
            throw new ZalsaVanException("Bulkhead full for operation '" + request.getOperationId()
                    + "' (maxConcurrent=" + request.getMaxConcurrent() + ")", true);
        }
        return semaphore;
    }

    /**
     * Runs one attempt on a virtual thread and waits at most the request timeout; on expiry the
     * worker is interrupted and an action timeout is thrown.
     */
    private static <T> T callWithTimeout(ResilienceRequest<T> request) throws Exception {
        String operationId = request.getOperationId();
        FutureTask<T> task = new FutureTask<>(AgentContext.wrap(request.getOperation()));
        Thread.ofVirtual().name("resilience-" + operationId).start(task);
        try {
            return task.get(request.getTimeoutMs(), TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            // Interrupts the worker. An operation that ignores interrupts keeps running after the
            // timeout is thrown.
            task.cancel(true);
            throw TimeoutException.actionTimeout(operationId, request.getTimeoutMs());
        } catch (ExecutionException e) {
            // Unwrapped so retry and fallback classify the operation's own exception.
            Throwable cause = e.getCause();
            if (cause instanceof Exception failure) {
                throw failure;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            // A throwable that is neither Exception nor Error stays wrapped.
            throw e;
        } catch (InterruptedException e) {
            task.cancel(true);
            // Restores the caller's interrupt flag that the wait cleared.
            Thread.currentThread().interrupt();
            throw new CancellationException("interrupted while waiting for operation '" + operationId + "'", e);
        }
    }
}
