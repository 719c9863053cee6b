package com.zalsavan.memory;

import com.zalsavan.utils.TokenUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Default {@link MemoryStore}: an unbounded, thread-safe conversation history kept in memory,
 * with TF-IDF {@link #search}. {@link #prune(int)} takes a token budget.
 *
 * <p>Not tenant-aware: one instance must not be shared across tenants.
 */
public class InMemoryStore extends AbstractMemoryStore {

    @Override
    public void addMessage(String role, String content) {
        // Built before locking, so the lock is held only for the append.
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("role", role);
        message.put("content", content);
        lock.lock();
        try {
            history.add(message);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void addMessage(Map<String, Object> message) {
        // Copied, so later changes by the caller do not reach the stored history.
        Map<String, Object> copy = new LinkedHashMap<>(message);
        lock.lock();
        try {
            history.add(copy);
        } finally {
            lock.unlock();
        }
    }

    /** A mutable copy taken under the lock; later writes do not change it. */
    @Override
    public List<Map<String, Object>> getHistory() {
        lock.lock();
        try {
            return new ArrayList<>(history);
        } finally {
            lock.unlock();
        }
    }

    /** The last {@code limit} messages, oldest first; empty for a limit of zero or less. */
    @Override
    public List<Map<String, Object>> getRecentHistory(int limit) {
        lock.lock();
        try {
            int size = history.size();
            // Example: 5 messages and limit 2 give from=3, the last two messages; a negative limit
            // counts as 0, and a limit above the size returns everything.
            int from = Math.max(0, size - Math.max(0, limit));
            // subList is a view, so it is copied before the lock is released.
            return new ArrayList<>(history.subList(from, size));
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void clear() {
        lock.lock();
        try {
            history.clear();
        } finally {
            lock.unlock();
        }
    }

    /** Swaps the whole history in one lock hold; the new messages are copied first. */
    @Override
    public void replaceHistory(List<Map<String, Object>> newHistory) {
        // Copies are made before locking, so readers never see a half-replaced history; a null
        // message map throws here before anything changes.
        List<Map<String, Object>> copies = new ArrayList<>(newHistory.size());
        for (Map<String, Object> message : newHistory) {
            copies.add(new LinkedHashMap<>(message));
        }
        lock.lock();
        try {
            history.clear();
            history.addAll(copies);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Drops the oldest messages until the estimated token count of the history fits
     * {@code maxTokens}; a single message over budget empties the history.
     */
    @Override
    public void prune(int maxTokens) {
        lock.lock();
        try {
            // The estimate covers the whole remaining history and is recomputed after each
            // removal.
            while (!history.isEmpty() && TokenUtils.estimateHistoryTokens(history) > maxTokens) {
                history.removeFirst();
            }
        } finally {
            lock.unlock();
        }
    }
}
