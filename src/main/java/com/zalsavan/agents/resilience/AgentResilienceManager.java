/*
 * Runs agent operations through a resilience executor and keeps a health state for one agent. Each
 * call to execute wraps the operation in a request with a retry policy, an optional fallback and
 * the agent id as metadata. On success the recovery manager is told and health goes back to
 * HEALTHY. On failure the recovery manager's decision may move health to DEGRADED or RECOVERING,
 * and then the exception is thrown again. Snapshot capture and restore are passed to the state
 * recovery manager, and the builder fills in a default for every part left unset.
 */
package com.zalsavan.agents.resilience;

import com.zalsavan.memory.MemoryStore;
import com.zalsavan.resilience.FallbackStrategy;
import com.zalsavan.resilience.ResilienceExecutor;
import com.zalsavan.resilience.ResilienceRequest;
import com.zalsavan.resilience.RetryPolicy;
import com.zalsavan.resilience.dlq.DeadLetterQueue;
import com.zalsavan.resilience.dlq.InMemoryDeadLetterQueue;
import com.zalsavan.resilience.recovery.AgentHealthState;
import com.zalsavan.resilience.recovery.AgentRecoveryManager;
import com.zalsavan.resilience.recovery.AgentRestartPolicy;
import com.zalsavan.resilience.recovery.AgentStateRecoveryManager;
import com.zalsavan.resilience.recovery.RecoveryDecision;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentResilienceManager {

    private static final Logger logger = LoggerFactory.getLogger(AgentResilienceManager.class);

    private final String agentId;
    private final ResilienceExecutor resilienceExecutor;
    private final RetryPolicy defaultRetryPolicy;
    private final DeadLetterQueue deadLetterQueue;
    private final AgentRecoveryManager recoveryManager;
    private final AgentStateRecoveryManager stateRecoveryManager;

    /**
     * Volatile so a state change made on one thread is seen by readers on other threads; every
     * manager starts out HEALTHY.
     */
    private volatile AgentHealthState healthState = AgentHealthState.HEALTHY;

    private AgentResilienceManager(Builder builder) {
        this.agentId = builder.agentId;
        // The dead-letter queue must be set before the executor, because the default executor is
        // built with this same queue; an executor from the builder does not receive it.
        this.deadLetterQueue = builder.deadLetterQueue != null ? builder.deadLetterQueue : new InMemoryDeadLetterQueue();
        this.resilienceExecutor = builder.resilienceExecutor != null ? builder.resilienceExecutor
                : new ResilienceExecutor(deadLetterQueue);
        this.defaultRetryPolicy = builder.retryPolicy != null ? builder.retryPolicy : RetryPolicy.defaultPolicy();
        // The builder's restart policy is used only when no recovery manager was supplied, since
        // it is needed only to build the default one.
        this.recoveryManager = builder.recoveryManager != null ? builder.recoveryManager
                : new AgentRecoveryManager(
                        builder.restartPolicy != null ? builder.restartPolicy : com.zalsavan.resilience.recovery.AgentRestartPolicy.defaultPolicy());
        this.stateRecoveryManager = builder.stateRecoveryManager != null ? builder.stateRecoveryManager
                : new AgentStateRecoveryManager();

        logger.debug("AgentResilienceManager initialized for agent: {}", agentId);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Uses the default retry policy and no fallback.
     */
    public <T> T execute(String operationId, java.util.concurrent.Callable<T> operation) throws Exception {
        return execute(operationId, operation, defaultRetryPolicy, null);
    }

    public <T> T execute(String operationId, java.util.concurrent.Callable<T> operation, RetryPolicy retryPolicy) throws Exception {
        return execute(operationId, operation, retryPolicy, null);
    }

    /**
     * A null retry policy means the default one, and a null fallback is passed on unchanged.
     */
    public <T> T execute(String operationId, java.util.concurrent.Callable<T> operation, RetryPolicy retryPolicy, FallbackStrategy<T> fallback) throws Exception {
        ResilienceRequest<T> request = ResilienceRequest.<T>builder()
                .operationId(operationId)
                .operation(operation)
                .retryPolicy(retryPolicy != null ? retryPolicy : defaultRetryPolicy)
                .fallbackStrategy(fallback)
                .metadata(Map.of("agentId", agentId))
                .build();

        try {
            T result = resilienceExecutor.execute(request);
            onSuccess();
            return result;
        } catch (Exception e) {
            // The operation id becomes the action name for the recovery decision. The original
            // exception is then thrown again, so callers still see the failure even after health
            // has changed.
            handleFailure(operationId, e);
            throw e;
        }
    }

    public AgentHealthState getHealthState() {
        return healthState;
    }

    /**
     * Logs only a real change, so setting the same state twice writes nothing.
     */
    public void setHealthState(AgentHealthState state) {
        AgentHealthState previous = this.healthState;
        this.healthState = state;
        if (previous != state) {
            logger.info("Agent {} health state changed: {} -> {}", agentId, previous, state);
        }
    }

    public boolean isHealthy() {
        return healthState == AgentHealthState.HEALTHY;
    }

    public boolean isDegraded() {
        return healthState == AgentHealthState.DEGRADED;
    }

    /**
     * The recovery manager is told of every success, but health is set only when it is not already
     * HEALTHY, which avoids redundant writes and log lines.
     */
    public void onSuccess() {
        recoveryManager.onSuccess();
        if (healthState != AgentHealthState.HEALTHY) {
            setHealthState(AgentHealthState.HEALTHY);
        }
    }

    /**
     * Maps the decision onto health: DEGRADE sets DEGRADED and RESTART sets RECOVERING, while any
     * other action leaves the state as it is. The decision is returned so the caller can act on
     * it; for example, a RESTART decision leaves isHealthy() and isDegraded() both false.
     */
    public RecoveryDecision handleFailure(String actionName, Exception exception) {
        RecoveryDecision decision = recoveryManager.handleFailure(agentId, actionName, exception);

        switch (decision.action()) {
            case DEGRADE -> setHealthState(AgentHealthState.DEGRADED);
            case RESTART -> setHealthState(AgentHealthState.RECOVERING);
            default -> {
            }
        }

        return decision;
    }

    public boolean isInCooldown() {
        return recoveryManager.isInCooldown();
    }

    public void captureSnapshot(MemoryStore memoryStore) {
        stateRecoveryManager.capture(memoryStore);
        logger.debug("Agent {}: State snapshot captured", agentId);
    }

    /**
     * Restores into the given store whatever snapshot the state recovery manager holds as the
     * latest; nothing here checks that a snapshot exists.
     */
    public void restoreLatestSnapshot(MemoryStore memoryStore) {
        stateRecoveryManager.restoreLatest(memoryStore);
        logger.debug("Agent {}: State restored from latest snapshot", agentId);
    }

    public void clearSnapshots() {
        stateRecoveryManager.clear();
    }

    public DeadLetterQueue getDeadLetterQueue() {
        return deadLetterQueue;
    }

    /**
     * Counts only entries in the queue held here, which matches the executor's failures when the
     * default executor was built.
     */
    public int getFailedOperationCount() {
        return deadLetterQueue.size();
    }

    public RetryPolicy getDefaultRetryPolicy() {
        return defaultRetryPolicy;
    }

    public ResilienceExecutor getResilienceExecutor() {
        return resilienceExecutor;
    }

    public AgentRecoveryManager getRecoveryManager() {
        return recoveryManager;
    }

    public AgentStateRecoveryManager getStateRecoveryManager() {
        return stateRecoveryManager;
    }

    /**
     * Every part left null is replaced by a default in the constructor; the agent id defaults to
     * "unknown" and tags each request and log line.
     */
    public static class Builder {
        private String agentId = "unknown";
        private ResilienceExecutor resilienceExecutor;
        private RetryPolicy retryPolicy;
        private DeadLetterQueue deadLetterQueue;
        private AgentRecoveryManager recoveryManager;
        private AgentRestartPolicy restartPolicy;
        private AgentStateRecoveryManager stateRecoveryManager;

        public Builder agentId(String agentId) {
            this.agentId = agentId;
            return this;
        }

        public Builder resilienceExecutor(ResilienceExecutor executor) {
            this.resilienceExecutor = executor;
            return this;
        }

        public Builder retryPolicy(RetryPolicy policy) {
            this.retryPolicy = policy;
            return this;
        }

        public Builder deadLetterQueue(DeadLetterQueue queue) {
            this.deadLetterQueue = queue;
            return this;
        }

        public Builder recoveryManager(AgentRecoveryManager manager) {
            this.recoveryManager = manager;
            return this;
        }

        public Builder restartPolicy(AgentRestartPolicy policy) {
            this.restartPolicy = policy;
            return this;
        }

        public Builder stateRecoveryManager(AgentStateRecoveryManager manager) {
            this.stateRecoveryManager = manager;
            return this;
        }

        /**
         * Each build makes a new manager, with fresh defaults for any parts not supplied.
         */
        public AgentResilienceManager build() {
            return new AgentResilienceManager(this);
        }
    }
}
