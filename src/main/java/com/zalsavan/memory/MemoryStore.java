package com.zalsavan.memory;

import java.util.List;
import java.util.Map;

public interface MemoryStore {
    void init(String sessionId);
    void addMessage(String role, String content);
    void addMessage(Map<String, Object> message);
    List<Map<String, Object>> getHistory();
    List<Map<String, Object>> getRecentHistory(int limit);
    void clear();
    void prune(int keep);

    /**
     * Replaces the entire history with the given messages.
     *
     * <p>This default clears the store first and then adds each message. If the given list
     * may be a view of the store's own backing list, snapshot it first
     * (e.g. {@code List.copyOf(store.getHistory())}), or messages may be lost.
     *
     * @param newHistory the messages that replace the current history
     */
    default void replaceHistory(List<Map<String, Object>> newHistory) {
        // The store is cleared before any add, so a failure partway through leaves the history
        // partially written.
        clear();
        for (Map<String, Object> message : newHistory) {
            addMessage(message);
        }
    }

    /**
     * Searches memory by keyword query.
     * Returns relevant memory entries as strings, limited to limit.
     * Default implementation returns empty list.
     *
     * @param query keyword to search for
     * @param limit maximum number of results to return
     * @return list of matching memory entries
     */
    default java.util.List<String> search(String query, int limit) {
        // Stores that do not override search return no results, which callers cannot tell apart
        // from a query with no matches.
        return java.util.List.of();
    }
}
