/*
 * Keeps a short stack of copies of a MemoryStore's history and can write the newest one back into
 * a store. capture copies each message map into a snapshot at the front of a deque and trims the
 * oldest past the limit. restoreLatest clears the store and replays the newest snapshot's messages
 * in order. The deque is a plain ArrayDeque with no synchronization.
 */
package com.zalsavan.resilience.recovery;

import com.zalsavan.memory.MemoryStore;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AgentStateRecoveryManager {
    private static final Logger logger = LoggerFactory.getLogger(AgentStateRecoveryManager.class);

    private final Deque<AgentStateSnapshot> snapshots = new ArrayDeque<>();
    private final int maxSnapshots;

    public AgentStateRecoveryManager() {
        this(5);
    }

    public AgentStateRecoveryManager(int maxSnapshots) {
        // Limits below 1 are raised to 1, so the latest snapshot is always kept.
        this.maxSnapshots = Math.max(1, maxSnapshots);
    }

    public void capture(MemoryStore memoryStore) {
        if (memoryStore == null) {
            return;
        }
        List<Map<String, Object>> history = memoryStore.getHistory();
        // Missing or empty history is not captured, so the previous snapshot stays the latest.
        if (history == null || history.isEmpty()) {
            return;
        }

        // Each message map is copied one level deep, so later changes to the store's maps don't
        // alter the snapshot; a null entry becomes an empty map.
        List<Map<String, Object>> copy = history.stream()
                .map(entry -> {
                    Map<String, Object> clone = new LinkedHashMap<>();
                    if (entry != null) {
                        clone.putAll(entry);
                    }
                    return clone;
                })
                .toList();

        snapshots.addFirst(new AgentStateSnapshot(copy));

        while (snapshots.size() > maxSnapshots) {
            snapshots.removeLast();
        }
    }

    public void restoreLatest(MemoryStore memoryStore) {
        if (memoryStore == null || snapshots.isEmpty()) {
            return;
        }

        // Restoring does not remove the snapshot, so repeated calls replay the same state.
        AgentStateSnapshot snapshot = snapshots.peekFirst();
        if (snapshot == null) {
            return;
        }

        // Failures are logged, not thrown; if addMessage fails after clear, the store keeps only
        // the messages added so far.
        try {
            memoryStore.clear();
            for (Map<String, Object> message : snapshot.conversationHistory()) {
                memoryStore.addMessage(message);
            }
            logger.debug("Agent memory restored from last successful snapshot ({} messages)", snapshot.conversationHistory().size());
        } catch (Exception ex) {
            logger.warn("Failed to restore agent state: {}", ex.getMessage());
        }
    }

    public void clear() {
        snapshots.clear();
    }
}
