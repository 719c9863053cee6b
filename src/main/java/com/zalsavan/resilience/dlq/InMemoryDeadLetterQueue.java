/*
 * Keeps dead-letter entries in a bounded in-memory deque, dropping the oldest once the cap
 * (default 500) is passed. Reads return copies or filtered lists.
 */
package com.zalsavan.resilience.dlq;

import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingDeque;

public final class InMemoryDeadLetterQueue implements DeadLetterQueue {
    private final Deque<DeadLetterEntry> entries;
    private final int maxEntries;

    public InMemoryDeadLetterQueue() {
        this(500);
    }

    public InMemoryDeadLetterQueue(int maxEntries) {
        if (maxEntries <= 0) {
            throw new IllegalArgumentException("maxEntries must be positive");
        }
        this.maxEntries = maxEntries;
        // Capacity is one above maxEntries so addLast never fails before the trim loop runs; with
        // 500, the 501st entry fits, then the oldest is polled.
        this.entries = new LinkedBlockingDeque<>(maxEntries + 1);
    }

    @Override
    public synchronized void enqueue(DeadLetterEntry entry) {
        Objects.requireNonNull(entry, "entry");
        entries.addLast(entry);
        // Trims back to maxEntries; enqueue is synchronized so the add and the trim happen as one
        // step.
        while (entries.size() > maxEntries) {
            entries.pollFirst();
        }
    }

    @Override
    public List<DeadLetterEntry> getEntries() {
        return List.copyOf(entries);
    }

    @Override
    public List<DeadLetterEntry> getEntries(String operationId) {
        if (operationId == null || operationId.isBlank()) {
            return getEntries();
        }
        // Matches operation ids exactly and case-sensitively; a null or blank id returns every
        // entry instead.
        return entries.stream()
                .filter(entry -> operationId.equals(entry.getOperationId()))
                .toList();
    }

    @Override
    public int size() {
        return entries.size();
    }
}
