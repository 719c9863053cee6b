package com.zalsavan.context.decision;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Interface for storing and querying decision traces.
 *
 * <p>Provides CRUD operations and query capabilities for decision audit trails.
 */
public interface DecisionTraceStore {

    /**
     * Save a decision trace.
     *
     * @param trace the decision trace to save
     */
    void save(DecisionTrace trace);

    /**
     * Find a decision trace by its ID.
     *
     * @param traceId the trace ID
     * @return the trace if found
     */
    Optional<DecisionTrace> findById(String traceId);

    /**
     * Find all decision traces for an agent.
     *
     * @param agentId the agent ID
     * @return list of traces for this agent
     */
    List<DecisionTrace> findByAgent(String agentId);

    /**
     * Find recent decision traces for an agent.
     *
     * @param agentId the agent ID
     * @param limit maximum number of results
     * @return list of recent traces
     */
    List<DecisionTrace> findRecentByAgent(String agentId, int limit);

    /**
     * Find decision traces by action.
     *
     * @param action the action taken
     * @return list of matching traces
     */
    List<DecisionTrace> findByAction(String action);

    /**
     * Find decision traces by outcome status.
     *
     * @param status the outcome status
     * @return list of matching traces
     */
    List<DecisionTrace> findByOutcome(DecisionOutcome.OutcomeStatus status);

    /**
     * Find decision traces by trigger type.
     *
     * @param triggerType the trigger type
     * @return list of matching traces
     */
    List<DecisionTrace> findByTriggerType(DecisionTrigger.TriggerType triggerType);

    /**
     * Find decision traces within a time range.
     *
     * @param start the start time
     * @param end the end time
     * @return list of matching traces
     */
    List<DecisionTrace> findByTimeRange(Instant start, Instant end);

    /**
     * Find decision traces in a conversation.
     *
     * @param conversationId the conversation ID
     * @return list of matching traces
     */
    List<DecisionTrace> findByConversation(String conversationId);

    /**
     * Find decision traces by tag.
     *
     * @param tag the tag to search for
     * @return list of matching traces
     */
    List<DecisionTrace> findByTag(String tag);

    /**
     * Find child decision traces (sub-decisions).
     *
     * @param parentTraceId the parent trace ID
     * @return list of child traces
     */
    List<DecisionTrace> findChildren(String parentTraceId);

    /**
     * Find decision traces similar to a reference trace.
     *
     * @param trace the reference trace
     * @param similarityThreshold minimum similarity score (0.0-1.0)
     * @return list of similar traces
     */
    List<DecisionTrace> findSimilar(DecisionTrace trace, double similarityThreshold);

    /**
     * Delete a decision trace.
     *
     * @param traceId the trace ID
     * @return true if deleted
     */
    boolean delete(String traceId);

    /**
     * Delete all traces for an agent.
     *
     * @param agentId the agent ID
     * @return number of traces deleted
     */
    int deleteByAgent(String agentId);

    /**
     * Delete old traces (retention policy).
     *
     * @param cutoffTime delete traces older than this
     * @return number of traces deleted
     */
    int deleteOlderThan(Instant cutoffTime);

    /**
     * Count total traces.
     *
     * @return total number of stored traces
     */
    int count();

    /**
     * Count traces for an agent.
     *
     * @param agentId the agent ID
     * @return number of traces for this agent
     */
    int countByAgent(String agentId);

    /**
     * Get statistics about stored traces.
     *
     * @return trace statistics
     */
    DecisionTraceStatistics getStatistics();

    /**
     * Statistics about decision traces in the store.
     */
    record DecisionTraceStatistics(
        int totalTraces,
        int uniqueAgents,
        int successfulDecisions,
        int failedDecisions,
        Instant oldestTrace,
        Instant newestTrace,
        Map<String, Integer> tracesByAction,
        Map<DecisionOutcome.OutcomeStatus, Integer> tracesByOutcome
    ) {}
}
