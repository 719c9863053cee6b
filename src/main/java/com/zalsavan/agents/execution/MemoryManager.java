package com.zalsavan.agents.execution;

import com.zalsavan.memory.MemoryStore;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages conversation memory and context for an agent.
 * 
 * <p>The MemoryManager wraps the MemoryStore and provides:</p>
 * <ul>
 *   <li>Message history management</li>
 *   <li>Context pruning for token limits</li>
 *   <li>Checkpointing for rollback</li>
 *   <li>Memory search</li>
 * </ul>
 * 
 * <h2>Example - Basic Usage</h2>
 * <pre>{@code
 * MemoryManager memory = new MemoryManager(agentId, new InMemoryStore());
 * 
 * // Add messages
 * memory.addUserMessage("Hello");
 * memory.addAssistantMessage("Hi! How can I help?");
 * 
 * // Get history for LLM
 * List<Map<String, Object>> history = memory.getHistory();
 * 
 * // Prune to the configured token limit
 * memory.setMaxContextTokens(2000);
 * memory.prune();
 * }</pre>
 * 
 * <h2>Example - Checkpointing</h2>
 * <pre>{@code
 * // Checkpoint before risky operation
 * AgentCheckpoint cp = memory.captureCheckpoint("pre-analysis");
 * 
 * try {
 *     // ... risky operations with memory changes
 * } catch (Exception e) {
 *     // Rollback to checkpoint
 *     memory.restoreCheckpoint(cp);
 * }
 * }</pre>
 */
public class MemoryManager {
    
    private static final Logger logger = LoggerFactory.getLogger(MemoryManager.class);
    
    private static final String ROLE_USER = "user";
    private static final String ROLE_ASSISTANT = "assistant";
    private static final String ROLE_SYSTEM = "system";
    
    /**
     * Used as the owner key for checkpoints; restoreCheckpoint refuses any checkpoint whose
     * agentId differs.
     */
    private final String agentId;
    private final MemoryStore memoryStore;
    /**
     * Ordered oldest first and capped at maxCheckpoints, with the oldest dropped first.
     * Copy-on-write lets rollbackToLabel stream over it while another thread adds a checkpoint.
     */
    private final List<AgentCheckpoint> checkpointHistory;
    /**
     * Tracked apart from checkpointHistory, so rollbackToLast still works when the list is
     * trimmed. clearCheckpoints resets both.
     */
    private final AtomicReference<AgentCheckpoint> lastCheckpoint;
    private int maxCheckpoints = 10;
    /**
     * A null value turns pruning off. Every add and prune call checks it before asking the store
     * to trim.
     */
    private Integer maxContextTokens;
    
    /**
     * Create a new memory manager.
     * 
     * @param agentId the agent identifier
     * @param memoryStore the underlying memory store
     */
    public MemoryManager(String agentId, MemoryStore memoryStore) {
        this.agentId = Objects.requireNonNull(agentId, "agentId cannot be null");
        this.memoryStore = Objects.requireNonNull(memoryStore, "memoryStore cannot be null");
        this.checkpointHistory = new CopyOnWriteArrayList<>();
        this.lastCheckpoint = new AtomicReference<>();
    }
    
    /**
     * Set the maximum number of checkpoints to retain.
     * 
     * @param maxCheckpoints the maximum count
     * @return this manager for chaining
     */
    public MemoryManager setMaxCheckpoints(int maxCheckpoints) {
        // Zero or a negative value would empty the history on every capture, so that even the
        // checkpoint just taken is lost.
        if (maxCheckpoints < 1) {
            throw new IllegalArgumentException("maxCheckpoints must be positive");
        }
        this.maxCheckpoints = maxCheckpoints;
        return this;
    }
    
    /**
     * Set the maximum context tokens for pruning.
     * 
     * @param maxTokens the maximum token count
     * @return this manager for chaining
     */
    public MemoryManager setMaxContextTokens(Integer maxTokens) {
        // Lowering the limit does not trim on its own. The next add call or an explicit prune
        // applies it.
        this.maxContextTokens = maxTokens;
        return this;
    }
    
    // --- Message Operations ---
    
    /**
     * Add a user message.
     * 
     * @param content the message content
     */
    public void addUserMessage(String content) {
        memoryStore.addMessage(ROLE_USER, content);
        // Pruning runs after every add, so the store stays within maxContextTokens between calls.
        pruneIfNeeded();
    }
    
    /**
     * Add an assistant message.
     * 
     * @param content the message content
     */
    public void addAssistantMessage(String content) {
        memoryStore.addMessage(ROLE_ASSISTANT, content);
        pruneIfNeeded();
    }
    
    /**
     * Add a system message.
     * 
     * @param content the message content
     */
    public void addSystemMessage(String content) {
        memoryStore.addMessage(ROLE_SYSTEM, content);
        pruneIfNeeded();
    }
    
    /**
     * Add a complex message object.
     * 
     * @param message the message map
     */
    public void addMessage(Map<String, Object> message) {
        memoryStore.addMessage(message);
        pruneIfNeeded();
    }
    
    /**
     * Get the full conversation history.
     * 
     * @return immutable list of messages
     */
    public List<Map<String, Object>> getHistory() {
        // Returns a snapshot that cannot be changed. Later adds or prunes do not show up in a list
        // already returned.
        return List.copyOf(memoryStore.getHistory());
    }
    
    /**
     * Get recent messages.
     * 
     * @param limit maximum number of messages
     * @return list of recent messages
     */
    public List<Map<String, Object>> getRecentHistory(int limit) {
        // Returns what the store gives back with no copy, unlike getHistory.
        return memoryStore.getRecentHistory(limit);
    }
    
    /**
     * Clear conversation history.
     */
    public void clearHistory() {
        // Leaves checkpoints alone, so a rollback can still bring back the history cleared here.
        memoryStore.clear();
        logger.debug("Cleared conversation history for agent: {}", agentId);
    }
    
    /**
     * Manually trigger pruning to fit within token limits.
     */
    public void prune() {
        if (maxContextTokens != null) {
            memoryStore.prune(maxContextTokens);
        }
    }
    
    /**
     * Does the same work as prune(), but runs on its own after each add.
     */
    private void pruneIfNeeded() {
        if (maxContextTokens != null) {
            memoryStore.prune(maxContextTokens);
        }
    }
    
    // --- Checkpointing ---
    
    /**
     * Capture a checkpoint of the current state.
     * 
     * @param label label for the checkpoint
     * @return the created checkpoint
     */
    public AgentCheckpoint captureCheckpoint(String label) {
        // The copy is taken before the record is built. The record's own List.copyOf then freezes
        // it, so a later prune or clear cannot change the snapshot.
        List<Map<String, Object>> historyCopy = new ArrayList<>(memoryStore.getHistory());
        
        AgentCheckpoint checkpoint = new AgentCheckpoint(
            agentId,
            label,
            Instant.now(),
            historyCopy
        );
        
        // Set before the trim loop. A capture that is trimmed straight away still stays reachable
        // through rollbackToLast.
        lastCheckpoint.set(checkpoint);
        checkpointHistory.add(checkpoint);
        
        // Prune old checkpoints
        while (checkpointHistory.size() > maxCheckpoints) {
            checkpointHistory.remove(0);
        }
        
        logger.debug("Captured checkpoint '{}' for agent: {} (history size: {})", 
            label, agentId, historyCopy.size());
        
        return checkpoint;
    }
    
    /**
     * Capture a checkpoint with auto-generated label.
     * 
     * @return the created checkpoint
     */
    public AgentCheckpoint captureCheckpoint() {
        // Two captures in the same millisecond get the same label. rollbackToLabel then picks the
        // older one, because it matches first.
        return captureCheckpoint("checkpoint-" + Instant.now().toEpochMilli());
    }
    
    /**
     * Restore from a checkpoint.
     * 
     * @param checkpoint the checkpoint to restore
     * @return true if restoration succeeded
     */
    public boolean restoreCheckpoint(AgentCheckpoint checkpoint) {
        // Returns false instead of throwing, so callers can chain rollbacks and just check the
        // result.
        if (checkpoint == null) {
            logger.warn("Cannot restore null checkpoint");
            return false;
        }
        
        // Stops one agent's checkpoint from replacing another agent's history.
        if (!agentId.equals(checkpoint.agentId())) {
            logger.warn("Checkpoint belongs to different agent: {} (expected: {})",
                checkpoint.agentId(), agentId);
            return false;
        }
        
        // Restore by clearing and replaying history
        memoryStore.clear();
        for (Map<String, Object> message : checkpoint.conversationHistory()) {
            memoryStore.addMessage(message);
        }
        
        logger.info("Restored checkpoint '{}' for agent: {} (history size: {})", 
            checkpoint.label(), agentId, checkpoint.conversationHistory().size());
        
        return true;
    }
    
    /**
     * Rollback to the last checkpoint.
     * 
     * @return true if rollback succeeded
     */
    public boolean rollbackToLast() {
        // Read once, so a clearCheckpoints running at the same time cannot set it to null between
        // the check and the restore.
        AgentCheckpoint last = lastCheckpoint.get();
        if (last == null) {
            logger.warn("No checkpoint available for rollback");
            return false;
        }
        return restoreCheckpoint(last);
    }
    
    /**
     * Rollback to a named checkpoint.
     * 
     * @param label the checkpoint label
     * @return true if rollback succeeded
     */
    public boolean rollbackToLabel(String label) {
        // findFirst returns the oldest retained checkpoint with this label. A null label throws a
        // NullPointerException.
        Optional<AgentCheckpoint> checkpoint = checkpointHistory.stream()
            .filter(cp -> label.equals(cp.label()))
            .findFirst();
        
        if (checkpoint.isEmpty()) {
            logger.warn("No checkpoint found with label: {}", label);
            return false;
        }
        
        return restoreCheckpoint(checkpoint.get());
    }
    
    /**
     * Get the last checkpoint, if any.
     * 
     * @return optional last checkpoint
     */
    public Optional<AgentCheckpoint> getLastCheckpoint() {
        return Optional.ofNullable(lastCheckpoint.get());
    }
    
    /**
     * Get all checkpoints.
     * 
     * @return immutable list of checkpoints
     */
    public List<AgentCheckpoint> getCheckpointHistory() {
        // The copy keeps callers from trimming or reordering the retained checkpoints.
        return List.copyOf(checkpointHistory);
    }
    
    /**
     * Get the number of checkpoints.
     * 
     * @return checkpoint count
     */
    public int getCheckpointCount() {
        return checkpointHistory.size();
    }
    
    /**
     * Clear all checkpoints.
     */
    public void clearCheckpoints() {
        checkpointHistory.clear();
        lastCheckpoint.set(null);
        logger.debug("Cleared all checkpoints for agent: {}", agentId);
    }
    
    // --- Search ---
    
    /**
     * Search memory for content matching query.
     * 
     * @param query the search query
     * @param limit maximum results
     * @return list of matching content
     */
    public List<String> search(String query, int limit) {
        return memoryStore.search(query, limit);
    }
    
    // --- Accessors ---
    
    /**
     * Get the agent ID.
     * 
     * @return the agent identifier
     */
    public String getAgentId() {
        return agentId;
    }
    
    /**
     * Get the underlying memory store.
     * 
     * @return the memory store
     */
    public MemoryStore getMemoryStore() {
        return memoryStore;
    }
    
    /**
     * Get the configured max token count for context pruning.
     * 
     * @return the max token count, or null if not set
     */
    public Integer getMaxContextTokens() {
        return maxContextTokens;
    }
    
    /**
     * Immutable checkpoint record.
     * 
     * @param agentId the agent this checkpoint belongs to
     * @param label human-readable label for the checkpoint
     * @param timestamp when the checkpoint was created
     * @param conversationHistory snapshot of messages
     */
    public record AgentCheckpoint(
        String agentId,
        String label,
        Instant timestamp,
        List<Map<String, Object>> conversationHistory
    ) {
        /**
         * Copies the history, so the checkpoint stays unchanged even if the source list changes
         * later. A null history becomes an empty list.
         */
        public AgentCheckpoint {
            Objects.requireNonNull(agentId, "agentId cannot be null");
            Objects.requireNonNull(label, "label cannot be null");
            Objects.requireNonNull(timestamp, "timestamp cannot be null");
            conversationHistory = conversationHistory != null ? 
                List.copyOf(conversationHistory) : List.of();
        }
        
        /**
         * Get the number of messages in this checkpoint.
         * 
         * @return message count
         */
        public int historySize() {
            return conversationHistory.size();
        }
    }
}
