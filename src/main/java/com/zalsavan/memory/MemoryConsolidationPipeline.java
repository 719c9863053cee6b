package com.zalsavan.memory;

import com.zalsavan.context.TenantContext;
import com.zalsavan.spi.TenantAware;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Memory Consolidation Pipeline for compressing conversation history.
 *
 * <p>This pipeline reduces memory store size by consolidating older messages
 * into a summary while preserving recent context. It implements a mark-from-end
 * strategy: recent N messages are kept intact, older messages are summarized.
 *
 * <h2>Usage:</h2>
 * <pre>{@code
 * MemoryConsolidationPipeline pipeline = new MemoryConsolidationPipeline(store);
 *
 * // Trigger consolidation periodically
 * pipeline.startAutoConsolidation(Duration.ofMinutes(5));
 *
 * // Or trigger manually
 * pipeline.consolidate();
 * }</pre>
 *
 * <h2>Consolidation Trigger Points:</h2>
 * <ul>
 *   <li>When time interval elapsed</li>
 *   <li>When explicitly called</li>
 *   <li>When the agent is idle</li>
 *   <li>On session end</li>
 * </ul>
 *
 * @see MemoryStore
 */
public class MemoryConsolidationPipeline {
    private static final Logger logger = LoggerFactory.getLogger(MemoryConsolidationPipeline.class);

    private static final int DEFAULT_RECENT_WINDOW = 10;
    private static final int DEFAULT_MIN_MESSAGES = 30;

    private final MemoryStore memoryStore;
    private final int recentWindow;
    private final int minMessagesForConsolidation;
    private final AtomicBoolean consolidating;
    private final AtomicReference<Instant> lastConsolidation;
    // Tenant bound at construction when the store is TenantAware; consolidation runs inside it.
    private final String tenantId;
    private volatile ScheduledExecutorService scheduler;
    private volatile ScheduledFuture<?> autoConsolidationTask;

    /**
     * Creates a new consolidation pipeline for the given memory store.
     *
     * @param memoryStore the memory store to consolidate
     */
    public MemoryConsolidationPipeline(MemoryStore memoryStore) {
        this(memoryStore, DEFAULT_RECENT_WINDOW, DEFAULT_MIN_MESSAGES);
    }

    /**
     * Creates a new consolidation pipeline with a specific recent window size.
     *
     * @param memoryStore the memory store to consolidate
     * @param recentWindow number of recent messages to keep intact (must be >= 1)
     * @param minMessagesForConsolidation minimum messages before consolidation starts (must be > recentWindow)
     */
    public MemoryConsolidationPipeline(MemoryStore memoryStore, int recentWindow, int minMessagesForConsolidation) {
        this.memoryStore = Objects.requireNonNull(memoryStore, "memoryStore");
        // Values below 1 are raised to 1, so at least the newest message always survives a pass.
        this.recentWindow = Math.max(1, recentWindow);
        // Must be strictly greater than recentWindow, or the window to summarize
        // would collapse to empty/negative.
        this.minMessagesForConsolidation = Math.max(this.recentWindow + 1, minMessagesForConsolidation);
        this.consolidating = new AtomicBoolean(false);
        this.lastConsolidation = new AtomicReference<>();
        // The tenant is read once, on the constructing thread; a store that is not TenantAware
        // never gets a tenant scope, even if one is active here.
        this.tenantId = memoryStore instanceof TenantAware ? TenantContext.currentTenantId().orElse(null) : null;
    }

    /**
     * Performs memory consolidation immediately.
     *
     * <p>This compresses older messages into a summary while keeping recent
     * messages intact.
     *
     * @return true if consolidation was performed
     */
    public boolean consolidate() {
        // With no bound tenant the pass runs in whatever tenant scope the caller already has.
        if (tenantId == null) {
            return consolidateInTenantScope();
        }
        try (TenantContext.Scope ignored = TenantContext.enter(tenantId)) {
            return consolidateInTenantScope();
        }
    }

    private boolean consolidateInTenantScope() {
        // Only one pass runs at a time; a concurrent caller gets false at once instead of waiting,
        // and the flag is cleared in finally even if the store throws.
        if (!consolidating.compareAndSet(false, true)) {
            logger.debug("Consolidation already in progress, skipping");
            return false;
        }

        try {
            List<Map<String, Object>> history = memoryStore.getHistory();
            int totalMessages = history.size();

            // With the defaults, 29 messages are left alone; at 30, the first 20 are summarized
            // and the last 10 kept.
            if (totalMessages < minMessagesForConsolidation) {
                logger.debug("Not enough messages for consolidation ({}/{})",
                    totalMessages, minMessagesForConsolidation);
                return false;
            }

            // Split the history read above into the part to summarize and the recent window to keep.
            int summarizeEnd = totalMessages - recentWindow;
            // These are views over the snapshot list, so they are only valid while nothing
            // structurally modifies that list.
            List<Map<String, Object>> toSummarize = history.subList(0, summarizeEnd);
            List<Map<String, Object>> toKeep = history.subList(summarizeEnd, totalMessages);

            // Generate summary of old messages
            String summary = generateSummary(toSummarize);

            // Create consolidation message
            Map<String, Object> summaryMessage = new LinkedHashMap<>();
            summaryMessage.put("role", "system");
            summaryMessage.put("content", "[CONSOLIDATED MEMORY]\n" + summary);
            // Records only the count summarized in this pass; an earlier summary message inside
            // toSummarize is counted as one message.
            summaryMessage.put("_consolidated_count", toSummarize.size());
            summaryMessage.put("_consolidated_at", Instant.now().toString());

            // Re-read the store's current state and merge in messages appended since the read above.
            // A lock-guarded store is held from that re-read to the replace, so no append falls
            // between them and is overwritten.
            ReentrantLock storeLock = memoryStore instanceof AbstractMemoryStore guarded ? guarded.lock : null;
            if (storeLock != null) storeLock.lock();
            List<Map<String, Object>> newHistory;
            try {
                newHistory = buildMergedHistory(history, toKeep, summaryMessage);

                // Runs only after the merged list is fully built, so the store is never replaced
                // with a partial result.
                memoryStore.replaceHistory(newHistory);
            } finally {
                if (storeLock != null) storeLock.unlock();
            }

            // Set only on a successful replace; skipped or failed passes leave the previous time.
            lastConsolidation.set(Instant.now());

            logger.info("Consolidated {} messages into summary, new history holds {} messages",
                toSummarize.size(), newHistory.size());
            return true;

        } finally {
            consolidating.set(false);
        }
    }

    /**
     * The summary always comes first in the result. The snapshot prefix must be unchanged for the
     * index split to stay valid, so anything appended after the snapshot is carried over.
     */
    private List<Map<String, Object>> buildMergedHistory(
            List<Map<String, Object>> snapshot,
            List<Map<String, Object>> recentWindowTail,
            Map<String, Object> summaryMessage) {

        List<Map<String, Object>> latest = memoryStore.getHistory();
        List<Map<String, Object>> merged = new ArrayList<>();
        merged.add(summaryMessage);

        // Compares message maps by equals, so a message edited in place also counts as a
        // structural change.
        if (latest.size() >= snapshot.size()
            && latest.subList(0, snapshot.size()).equals(snapshot)) {
            // Invariant holds: everything at index >= snapshot.size() is concurrent-append.
            merged.addAll(recentWindowTail);
            merged.addAll(latest.subList(snapshot.size(), latest.size()));
        } else {
            // Something structurally changed the store — fall back to preserving the full
            // current content rather than assuming the index layout is still valid.
            logger.warn("Memory store changed structurally during consolidation; prepending summary to current store content");
            // On this path nothing is dropped: the whole current history is kept behind the
            // summary, so the pass does not shrink the store.
            merged.addAll(latest);
        }
        return merged;
    }

    /**
     * Starts automatic consolidation at fixed intervals.
     *
     * @param interval the time between consolidation attempts
     */
    public void startAutoConsolidation(Duration interval) {
        // Restarting cancels the old task and shuts down its scheduler, so only one scheduler
        // thread exists per pipeline.
        if (autoConsolidationTask != null) {
            logger.warn("Auto-consolidation already running, stopping previous task");
            stopAutoConsolidation();
        }

        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "memory-consolidation");
            // A daemon thread so a forgotten pipeline does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });

        long periodMs = interval.toMillis();
        // A tenant bound at construction takes precedence; otherwise the tenant active when
        // scheduling starts is captured.
        String scheduledTenantId = tenantId != null
            ? tenantId
            : (memoryStore instanceof TenantAware ? TenantContext.currentTenantId().orElse(null) : null);

        Runnable scheduledConsolidation = () -> {
            // The scheduler thread has no tenant scope of its own; enter the captured tenant.
            if (scheduledTenantId == null) {
                consolidateQuietly();
            } else {
                try (TenantContext.Scope ignored = TenantContext.enter(scheduledTenantId)) {
                    consolidateQuietly();
                }
            }
        };

        // The first run comes one full interval after start. A zero or negative interval makes
        // scheduleAtFixedRate throw IllegalArgumentException, and the new scheduler is then not
        // shut down.
        autoConsolidationTask = scheduler.scheduleAtFixedRate(
            scheduledConsolidation,
            periodMs,
            periodMs,
            TimeUnit.MILLISECONDS
        );

        logger.info("Started auto-consolidation with interval: {}", interval);
    }

    /**
     * Stops automatic consolidation and shuts down the internal single-thread scheduler
     * spawned by {@link #startAutoConsolidation(Duration)}. Call at session end or when
     * the pipeline is no longer needed to reclaim the scheduler thread.
     */
    public void stopAutoConsolidation() {
        if (autoConsolidationTask != null) {
            // cancel(false) lets a run already in progress finish instead of interrupting it.
            autoConsolidationTask.cancel(false);
            autoConsolidationTask = null;
        }

        if (scheduler != null) {
            // shutdown does not wait, so a pass may still be completing after this returns.
            scheduler.shutdown();
            scheduler = null;
        }

        logger.info("Stopped auto-consolidation");
    }

    /**
     * Triggers consolidation when the agent is idle.
     *
     * <p>Call this method when no user interaction is expected.
     */
    public void onIdle() {
        logger.debug("Agent idle - triggering memory consolidation");
        consolidateQuietly();
    }

    /**
     * Triggers final consolidation on session end and stops the auto-consolidation
     * scheduler's thread (same cleanup logic as {@link #stopAutoConsolidation()}).
     */
    public void onSessionEnd() {
        logger.debug("Session ending - triggering final memory consolidation");
        // Consolidation runs before the scheduler stops, and its failure is only logged, so the
        // stop always happens.
        consolidateQuietly();
        stopAutoConsolidation();
    }

    /**
     * Returns whether auto-consolidation is currently running.
     *
     * @return true if a scheduled consolidation task is active and not cancelled
     */
    public boolean isAutoConsolidationActive() {
        return autoConsolidationTask != null && !autoConsolidationTask.isCancelled();
    }

    /**
     * Returns the timestamp of the most recent successful consolidation pass.
     *
     * @return the last consolidation instant, or {@code null} if consolidation never completed
     */
    public Instant getLastConsolidationTime() {
        return lastConsolidation.get();
    }

    /**
     * Returns whether a consolidation pass is currently in progress (concurrency guard
     * idiom: only one consolidation runs at a time).
     *
     * @return true if {@link #consolidate()} is actively running
     */
    public boolean isConsolidating() {
        return consolidating.get();
    }

    /**
     * Exceptions are logged and swallowed; on the scheduler thread a thrown exception would stop
     * all later periodic runs.
     */
    private void consolidateQuietly() {
        try {
            consolidate();
        } catch (Exception e) {
            logger.error("Memory consolidation failed", e);
        }
    }

    /**
     * Generates a summary of the given messages.
     *
     * <p>Subclasses can override to use LLM-based summarization.
     *
     * @param messages the messages to summarize
     * @return a summary string
     */
    protected String generateSummary(List<Map<String, Object>> messages) {
        StringBuilder summary = new StringBuilder();
        int userMessages = 0;
        int assistantMessages = 0;
        List<String> topics = new ArrayList<>();

        for (Map<String, Object> msg : messages) {
            // String.valueOf turns a missing role or content into the text "null", which counts as
            // neither user nor assistant.
            String role = String.valueOf(msg.get("role"));
            String content = String.valueOf(msg.get("content"));

            if ("user".equals(role)) {
                userMessages++;
                String firstSentence = extractFirstSentence(content);
                // Only the first 10 user topics are collected; 5 are printed and the rest are
                // counted, e.g. 10 collected gives "... and 5 more topics".
                if (!firstSentence.isEmpty() && topics.size() < 10) {
                    topics.add(firstSentence);
                }
            } else if ("assistant".equals(role)) {
                assistantMessages++;
            }
        }

        summary.append("Previous conversation contained ")
            .append(messages.size()).append(" messages (")
            .append(userMessages).append(" user, ")
            .append(assistantMessages).append(" assistant).\n\n");

        if (!topics.isEmpty()) {
            summary.append("Topics discussed:\n");
            for (int i = 0; i < Math.min(5, topics.size()); i++) {
                summary.append("- ").append(topics.get(i)).append("\n");
            }
            if (topics.size() > 5) {
                summary.append("- ... and ").append(topics.size() - 5).append(" more topics\n");
            }
        }

        return summary.toString();
    }

    private String extractFirstSentence(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // The first '.' is tried before any '?' or '!', even when one of those comes earlier, so
        // "Why? Because." yields the whole "Why? Because.".
        int end = text.indexOf('.');
        if (end == -1) {
            end = text.indexOf('?');
        }
        if (end == -1) {
            end = text.indexOf('!');
        }
        if (end == -1) {
            // With no terminator the text is cut to 100 characters; end + 1 is then clamped to the
            // length.
            end = Math.min(100, text.length());
        }
        return text.substring(0, Math.min(end + 1, text.length())).trim();
    }

}
