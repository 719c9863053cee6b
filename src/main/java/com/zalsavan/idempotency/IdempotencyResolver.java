package com.zalsavan.idempotency;

import com.zalsavan.security.InvocationContext;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared resolver that implements the {@code @Idempotent} contract.
 *
 * <h3>Responsibilities</h3>
 * <ol>
 *   <li>Derive the idempotency key from the strategy (or the caller's
 *       {@link IdempotencyKeySupplier} for {@link KeyStrategy#EXPLICIT}).</li>
 *   <li>On cache miss: run the body, store the result (success) or, when
 *       {@link Idempotent#cacheFailures()} is set, a failure snapshot under
 *       {@link Idempotent#ttlSeconds()}.</li>
 *   <li>On cache hit: honour {@link RetryBehavior} — return the cached value,
 *       replay a cached failure, re-run on a cached failure
 *       (RETURN_CACHED_IF_SUCCESS), or throw an {@link IdempotencyException}
 *       with {@code FAIL_FAST_HIT}.</li>
 *   <li>When there is no annotation or {@link Idempotent#strategy()} is
 *       {@link KeyStrategy#NONE}, the resolver runs the body and never touches
 *       the store.</li>
 * </ol>
 */
public final class IdempotencyResolver {

    private static final Logger logger = LoggerFactory.getLogger(IdempotencyResolver.class);

    private IdempotencyResolver() {
    }

    /**
     * Execute a tool call under {@link Idempotent} semantics.
     *
     * @param annotation   the {@code @Idempotent} annotation (nullable — null
     *                     runs the body directly)
     * @param store        the configured store (nullable when the annotation is inactive)
     * @param toolName     logical tool name for key-namespacing EXPLICIT entries
     * @param input        invocation parameters
     * @param keySupplier  optional {@link IdempotencyKeySupplier} for EXPLICIT strategies
     * @param body         the underlying tool call
     */
    public static Object execute(Idempotent annotation,
                                 IdempotencyStore store,
                                 String toolName,
                                 Map<String, Object> input,
                                 IdempotencyKeySupplier keySupplier,
                                 Callable<Object> body) throws Exception {
        return execute(annotation, store, toolName, input, keySupplier, body, /* strictStoreWrites */ false);
    }

    /**
     * Overload with an explicit strict-store-writes mode — when {@code true}, an
     * {@link IdempotencyStore#put(String, IdempotencyEntry, java.time.Duration)}
     * failure after a successful body is thrown as an
     * {@link IdempotencyException} with {@code STORE_UNAVAILABLE}.
     */
    public static Object execute(Idempotent annotation,
                                 IdempotencyStore store,
                                 String toolName,
                                 Map<String, Object> input,
                                 IdempotencyKeySupplier keySupplier,
                                 Callable<Object> body,
                                 boolean strictStoreWrites) throws Exception {
        Objects.requireNonNull(toolName, "toolName cannot be null");
        Objects.requireNonNull(body, "body cannot be null");

        // No annotation or NONE strategy — bypass the store entirely.
        if (annotation == null || annotation.strategy() == KeyStrategy.NONE) {
            return body.call();
        }

        // Checked only after the bypass above, so callers with an inactive annotation may pass a
        // null store.
        Objects.requireNonNull(store, "store cannot be null when @Idempotent is active");

        // Key derivation failures throw before any store access.
        String rawKey = deriveKey(annotation.strategy(), toolName, input, keySupplier);
        // Prefix with the invocation's cache partition when an
        // InvocationContext is bound; unchanged otherwise.
        String key = invocationKey(rawKey);

        Optional<IdempotencyEntry> cached;
        try {
            // Store failures on read are wrapped as STORE_UNAVAILABLE and the body is not run.
            cached = store.get(key);
        } catch (RuntimeException e) {
            throw new IdempotencyException(key,
                    IdempotencyException.IdempotencyConflict.STORE_UNAVAILABLE,
                    "IdempotencyStore.get failed for key '" + key + "'", e);
        }

        if (cached.isPresent()) {
            // UUID strategy never honours a hit. Failures only replay if
            // cacheFailures=true AND behaviour isn't RETURN_CACHED_IF_SUCCESS.
            if (shouldHonourHit(annotation, cached.get())) {
                return resolveHit(annotation, key, cached.get());
            }
        }

        // A miss and an unhonoured hit both re-run the body; the new entry overwrites the old one
        // under the same key.
        return runAndStore(annotation, store, key, body, strictStoreWrites);
    }

    /** Derive the cache key from the strategy + inputs. */
    public static String deriveKey(KeyStrategy strategy,
                                   String toolName,
                                   Map<String, Object> input,
                                   IdempotencyKeySupplier keySupplier) {
        // EXPLICIT is handled here; every other non-NONE strategy goes to IdempotencyKey.derive.
        if (strategy == KeyStrategy.EXPLICIT) {
            if (keySupplier == null) {
                // "(no-key)" stands in because IdempotencyException requires a non-null key.
                throw new IdempotencyException(
                        "(no-key)",
                        IdempotencyException.IdempotencyConflict.STORE_UNAVAILABLE,
                        "Tool '" + toolName + "' declared @Idempotent(strategy=EXPLICIT) but does not implement IdempotencyKeySupplier");
            }
            String explicit;
            try {
                // A null input is passed to the supplier as an empty immutable map.
                explicit = keySupplier.idempotencyKeyFor(input == null ? Map.of() : input);
            } catch (RuntimeException e) {
                throw new IdempotencyException(
                        "(no-key)",
                        IdempotencyException.IdempotencyConflict.STORE_UNAVAILABLE,
                        "IdempotencyKeySupplier for tool '" + toolName + "' threw "
                                + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            }
            if (explicit == null || explicit.isBlank()) {
                throw new IdempotencyException(
                        "(no-key)",
                        IdempotencyException.IdempotencyConflict.STORE_UNAVAILABLE,
                        "IdempotencyKeySupplier for tool '" + toolName + "' returned a null or blank key");
            }
            // Namespace with tool name to prevent collision across distinct tools.
            return "e:" + toolName + ":" + explicit;
        }

        String key = IdempotencyKey.derive(strategy, input == null ? Map.of() : input, toolName);
        if (key == null) {
            throw new IllegalStateException("IdempotencyKey.derive returned null for non-NONE strategy " + strategy);
        }
        return key;
    }

    /**
     * Wrap the raw idempotency key with the per-invocation cache partition when
     * an {@link com.zalsavan.security.InvocationContext} is bound. Acts as a no-op
     * for callers that don't bind a context.
     *
     * <p>The wrapping format is {@code invocation:<cachePartition>:<key>}, so
     * invocations carrying different cache partitions land in disjoint cache
     * slots.</p>
     */
    private static String invocationKey(String rawKey) {
        // Example: partition "p1" and key "k" give "invocation:p1:k".
        return InvocationContext.current()
                .map(ctx -> "invocation:" + ctx.cachePartition() + ":" + rawKey)
                .orElse(rawKey);
    }

    // ── Internal ──────────────────────────────────────────────────────────

    private static boolean shouldHonourHit(Idempotent annotation, IdempotencyEntry entry) {
        // UUID strategy => treat the cache as always-miss, unconditionally.
        if (annotation.strategy() == KeyStrategy.UUID) {
            return false;
        }
        // Failure entry without the opt-in flag cannot be replayed — treat as miss.
        if (entry.isFailure() && !annotation.cacheFailures()) {
            // Such an entry exists only if cacheFailures was true when it was stored and false
            // now.
            return false;
        }
        // RETURN_CACHED_IF_SUCCESS + failure entry → re-run to retry.
        if (entry.isFailure() && annotation.onCacheHit() == RetryBehavior.RETURN_CACHED_IF_SUCCESS) {
            return false;
        }
        return true;
    }

    private static Object resolveHit(Idempotent annotation, String key, IdempotencyEntry entry) throws Exception {
        // FAIL_FAST refuses every honoured hit, success or failure alike.
        if (annotation.onCacheHit() == RetryBehavior.FAIL_FAST) {
            throw new IdempotencyException(
                    key,
                    IdempotencyException.IdempotencyConflict.FAIL_FAST_HIT,
                    "Idempotent call already happened (key='" + key + "', firstAttempt='"
                            + entry.firstAttemptId() + "', storedAt=" + entry.storedAt()
                            + "); RetryBehavior.FAIL_FAST refuses silent reuse");
        }

        if (entry.isSuccess()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Idempotency cache HIT (success) key='{}', firstAttempt='{}'",
                        key, entry.firstAttemptId());
            }
            // A stored null-return placeholder comes back as "", not null.
            return entry.result().orElseThrow();
        }

        // Failure replay — throw a fresh IdempotencyException carrying the
        // stored snapshot's class and message.
        IdempotencyEntry.FailureSnapshot snap = entry.failure().orElseThrow();
        if (logger.isDebugEnabled()) {
            logger.debug("Idempotency cache HIT (failure replay) key='{}', firstAttempt='{}', exception='{}'",
                    key, entry.firstAttemptId(), snap.exceptionClass());
        }
        // The replay carries only the original class name and message, never the original
        // exception type or stack, so callers catching the original type do not see it.
        throw new IdempotencyException(
                key,
                IdempotencyException.IdempotencyConflict.FAIL_FAST_HIT,
                "Replaying cached failure from first attempt '"
                        + entry.firstAttemptId() + "': "
                        + snap.exceptionClass() + ": " + snap.message());
    }

    private static Object runAndStore(Idempotent annotation,
                                      IdempotencyStore store,
                                      String key,
                                      Callable<Object> body,
                                      boolean strictStoreWrites) throws Exception {
        // The attempt id is created before the body runs so both success and failure entries
        // record the same id.
        String attemptId = UUID.randomUUID().toString();
        Object result;
        Object cacheValue;
        try {
            // Only Exception is caught; an Error from the body propagates without caching.
            result = body.call();
            // A success entry cannot hold null, so a null return is stored as "".
            cacheValue = result == null ? "" : result;
        } catch (Exception e) {
            if (annotation.cacheFailures()) {
                IdempotencyEntry failureEntry = IdempotencyEntry.forFailure(e, attemptId);
                // Failure writes are never strict, so a store error here cannot mask the body's
                // own exception.
                tryPut(store, key, failureEntry, annotation.ttlSeconds(), /* strictStoreWrites */ false);
            }
            // The original exception is rethrown unchanged after any failure caching.
            throw e;
        }
        IdempotencyEntry entry = IdempotencyEntry.forSuccess(cacheValue, attemptId);
        // A put failure happens after the side effect has already occurred, which is why strict
        // mode surfaces it.
        tryPut(store, key, entry, annotation.ttlSeconds(), strictStoreWrites);
        return result;
    }

    private static void tryPut(IdempotencyStore store, String key, IdempotencyEntry entry,
                               long ttlSeconds, boolean strict) {
        try {
            // Duration.ofSeconds with a zero or negative ttlSeconds makes both shown stores throw,
            // which this treats as a store failure.
            store.put(key, entry, Duration.ofSeconds(ttlSeconds));
        } catch (RuntimeException e) {
            if (strict) {
                // The side effect already landed but we could not record it —
                // a caller retry would re-execute the operation.
                throw new IdempotencyException(
                        key,
                        IdempotencyException.IdempotencyConflict.STORE_UNAVAILABLE,
                        "IdempotencyStore.put failed for key '" + key
                                + "' after the guarded body ran successfully — the effect "
                                + "happened but no record was stored, so a retry would "
                                + "duplicate it. Reconcile out-of-band before retrying.",
                        e);
            }
            // Non-strict: log, don't throw.
            logger.warn("IdempotencyStore.put failed for key '{}' — result will not be cached, future retries will re-execute: {}",
                    key, e.getMessage());
        }
    }
}
