/*
 * Holds one unmodifiable copy of a conversation history list. A null list becomes an empty list;
 * the maps inside are shared, not copied.
 */
package com.zalsavan.resilience.recovery;

import java.util.List;
import java.util.Map;

public final class AgentStateSnapshot {
    private final List<Map<String, Object>> conversationHistory;

    public AgentStateSnapshot(List<Map<String, Object>> conversationHistory) {
        this.conversationHistory = conversationHistory != null ? List.copyOf(conversationHistory) : List.of();
    }

    public List<Map<String, Object>> conversationHistory() {
        return conversationHistory;
    }
}
