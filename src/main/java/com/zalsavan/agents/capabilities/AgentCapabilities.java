/*
 * Gives an agent one object for its optional features. Most methods forward to the wrapped
 * AgentCognitiveSupport, adding the agent's roles or class name from the CapabilitiesContext as
 * extra arguments. Variant choice, the context-graph handle, the resilience collaborators and a
 * fallback health state are kept here instead. getHealthState prefers a resilience manager's view
 * once one is set. isContextGraphEnabled reports false until enableContextGraph replaces the no-op
 * handle.
 */
package com.zalsavan.agents.capabilities;

import com.zalsavan.agents.AgentCognitiveSupport;
import com.zalsavan.agents.resilience.AgentResilienceManager;
import com.zalsavan.agents.variant.VariantSelector;
import com.zalsavan.context.ContextManagerHandle;
import com.zalsavan.context.decision.DecisionTraceStore;
import com.zalsavan.context.snapshot.SnapshotStore;
import com.zalsavan.enums.AgentVariant;
import com.zalsavan.environment.ActionOutcome;
import com.zalsavan.environment.Environment;
import com.zalsavan.environment.Percept;
import com.zalsavan.eval.hooks.EvalContext;
import com.zalsavan.eval.hooks.EvalHook;
import com.zalsavan.feedback.FeedbackCollector;
import com.zalsavan.observability.events.AgentContext;
import com.zalsavan.observability.events.EventContext;
import com.zalsavan.payment.PaymentBroker;
import com.zalsavan.planning.PlannerHandle;
import com.zalsavan.reasoning.ReasoningStrategyHandle;
import com.zalsavan.resilience.ResilienceExecutor;
import com.zalsavan.resilience.RetryPolicy;
import com.zalsavan.resilience.dlq.DeadLetterQueue;
import com.zalsavan.resilience.recovery.AgentHealthState;
import com.zalsavan.resilience.recovery.AgentRecoveryManager;
import com.zalsavan.resilience.recovery.AgentStateRecoveryManager;
import com.zalsavan.roles.Role;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade for agent optional capabilities.
 *
 * <p>Groups eval/feedback/payment, planning, environment,
 * reasoning, variant, context-manager, and resilience into a single
 * injectable collaborator. Eval/reasoning/environment calls are delegated
 * to the underlying {@link com.zalsavan.agents.AgentCognitiveSupport}.
 *
 * <p>{@code contextManager} defaults to the no-op handle until the
 * context graph is enabled.
 */
public final class AgentCapabilities {

    private static final Logger logger = LoggerFactory.getLogger(AgentCapabilities.class);

    /**
     * Receives nearly every call made on this class. The constructor stores it without a null
     * check, and getCognitiveSupport exposes it.
     */
    private final AgentCognitiveSupport cognitiveSupport;
    /**
     * Queried on every call rather than cached, so the next plan, percept or log line sees the
     * agent's current roles.
     */
    private final CapabilitiesContext context;

    // Resilience state
    private AgentResilienceManager resilienceManager;
    /**
     * This field and the four below are written only by applyResilienceState. Until that runs,
     * their getters return null.
     */
    private ResilienceExecutor resilienceExecutor;
    private RetryPolicy defaultRetryPolicy;
    private DeadLetterQueue deadLetterQueue;
    private AgentRecoveryManager agentRecoveryManager;
    private AgentStateRecoveryManager stateRecoveryManager;
    /**
     * Fallback health, read by getHealthState only while resilienceManager is null.
     * applyResilienceState and clearRecoveryState reset it to HEALTHY.
     */
    private AgentHealthState healthState = AgentHealthState.HEALTHY;

    // Variant + context-graph
    private volatile AgentVariant currentVariant = AgentVariant.MEDIUM;
    /**
     * Consulted by resolveVariant only when currentVariant is AUTO. While it is null,
     * AgentVariant.forTask chooses instead.
     */
    private VariantSelector variantSelector;
    /**
     * Volatile, so a handle installed by enableContextGraph on one thread is seen by readers on
     * others. isContextGraphEnabled tests it with != against ContextManagerHandle.noOp().
     */
    private volatile ContextManagerHandle contextManager = ContextManagerHandle.noOp();

    /**
     * Neither argument is checked. A null context fails only when a method first asks it for the
     * agent id, class name or roles.
     */
    public AgentCapabilities(AgentCognitiveSupport cognitiveSupport, CapabilitiesContext context) {
        this.cognitiveSupport = cognitiveSupport;
        this.context = context;
    }

    /**
     * Narrow agent view used by the facade — agent id/name + roles.
     */
    public interface CapabilitiesContext {
        /**
         * Used in the variant-change log line and passed to the context-manager factory.
         */
        String getAgentId();
        /**
         * Passed to environment calls as the caller and used in context-graph log lines.
         */
        String getAgentClassName();
        /**
         * Passed to every planning call and to percept handling.
         */
        List<Role> getAgentRoles();
    }

    /** Apply resilience state and reset health to healthy. */
    public void applyResilienceState(
            ResilienceExecutor resilienceExecutor,
            RetryPolicy defaultRetryPolicy,
            DeadLetterQueue deadLetterQueue,
            AgentRecoveryManager agentRecoveryManager,
            AgentStateRecoveryManager stateRecoveryManager) {
        this.resilienceExecutor = resilienceExecutor;
        this.defaultRetryPolicy = defaultRetryPolicy;
        this.deadLetterQueue = deadLetterQueue;
        this.agentRecoveryManager = agentRecoveryManager;
        this.stateRecoveryManager = stateRecoveryManager;
        // Health goes back to HEALTHY whatever it was before, even though the new collaborators
        // start fresh. While a resilience manager is set, getHealthState ignores this field.
        this.healthState = AgentHealthState.HEALTHY;
    }

    /** Set resilience manager. */
    public void setResilienceManager(AgentResilienceManager resilienceManager) {
        // Once this is non-null, getHealthState takes health from this manager instead of the
        // local field.
        this.resilienceManager = resilienceManager;
    }

    // ========================================================================
    // Eval / feedback / payment (delegate to cognitiveSupport)
    // ========================================================================

    public void ensureEvalContext() { cognitiveSupport.ensureEvalContext(); }
    public EvalContext getEvalContext() { return cognitiveSupport.getEvalContext(); }
    public void fireOnBeforeChat(String message) { cognitiveSupport.fireOnBeforeChat(message); }
    public void fireOnAfterChat(String result, long latencyMs) { cognitiveSupport.fireOnAfterChat(result, latencyMs); }
    public void fireOnError(Exception e, String ctx) { cognitiveSupport.fireOnError(e, ctx); }
    public void fireOnBeforeToolCall(String toolName, Map<String, Object> arguments) { cognitiveSupport.fireOnBeforeToolCall(toolName, arguments); }
    /**
     * Fires the hooks and then also records the outcome. A caller that uses this method and also
     * calls recordToolOutcome for the same call passes the outcome to cognitiveSupport twice.
     */
    public void fireOnAfterToolCall(String toolName, Object result, boolean success, long latencyMs) {
        cognitiveSupport.fireOnAfterToolCall(toolName, result, success, latencyMs);
        cognitiveSupport.recordToolOutcome(toolName, result, success, latencyMs);
    }
    /**
     * Records the outcome without firing any eval hook.
     */
    public void recordToolOutcome(String toolName, Object result, boolean success, long latencyMs) {
        cognitiveSupport.recordToolOutcome(toolName, result, success, latencyMs);
    }
    public void fireOnAgentStop(String status) { cognitiveSupport.fireOnAgentStop(status); }
    public void addEvalHook(EvalHook hook) { cognitiveSupport.addEvalHook(hook); }
    public boolean removeEvalHook(EvalHook hook) { return cognitiveSupport.removeEvalHook(hook); }
    public EvalContext clearEvalContext() { return cognitiveSupport.clearEvalContext(); }
    public void setEvalEnabled(boolean enabled) { cognitiveSupport.setEvalEnabled(enabled); }
    public boolean isEvalEnabled() { return cognitiveSupport.isEvalEnabled(); }

    public void recordGoalCompletion(String goalId, boolean success, Map<String, Object> details) {
        cognitiveSupport.recordGoalCompletion(goalId, success, details);
    }

    public FeedbackCollector getFeedbackCollector() { return cognitiveSupport.getFeedbackCollector(); }
    public void setFeedbackCollector(FeedbackCollector collector) { cognitiveSupport.setFeedbackCollector(collector); }

    public PaymentBroker getPaymentBroker() { return cognitiveSupport.getPaymentBroker(); }
    public void setPaymentBroker(PaymentBroker broker) { cognitiveSupport.setPaymentBroker(broker); }

    // ========================================================================
    // Planning
    // ========================================================================

    public List<PlannerHandle.PlanStep> plan() { return cognitiveSupport.plan(context.getAgentRoles()); }
    public List<PlannerHandle.PlanStep> planForGoal(String goalName) {
        // Roles are read from the context at call time and passed alongside the goal name.
        return cognitiveSupport.planForGoal(goalName, context.getAgentRoles());
    }
    public PlannerHandle.PlanResult executePlan(List<PlannerHandle.PlanStep> steps) {
        return cognitiveSupport.executePlan(steps, context.getAgentRoles());
    }
    public Map<String, Object> extractCurrentState() {
        return cognitiveSupport.extractCurrentState(context.getAgentRoles());
    }
    public Optional<PlannerHandle> getPlannerHandle() { return cognitiveSupport.getPlannerHandle(); }
    public void setPlannerHandle(PlannerHandle handle) { cognitiveSupport.setPlannerHandle(handle); }
    public boolean isPlanningEnabled() { return cognitiveSupport.isPlanningEnabled(); }

    // ========================================================================
    // Environment
    // ========================================================================

    /**
     * Sets the environment and registers a percept listener.
     *
     * <p>If the caller is inside an active {@link AgentContext}, the listener
     * re-enters the captured context around its handler body.
     */
    public void setEnvironment(Environment environment) {
        // Pass the agent class name as the caller.
        cognitiveSupport.setEnvironment(environment, context.getAgentClassName());
        // With a null environment, cognitiveSupport is still told about it, but no listener is
        // registered. Each non-null call registers a new listener, and none is removed here.
        if (environment != null) {
            // The listener runs whenever the environment changes, outside this call. The caller's
            // AgentContext is therefore captured now, on the registering thread, and reinstated
            // around each callback.
            Optional<EventContext> capturedContext = AgentContext.currentOptional();
            environment.onChange(percept -> {
                if (capturedContext.isPresent()) {
                    // Try-with-resources closes the scope after the handler returns or throws, so
                    // the captured context does not outlive the callback.
                    try (AgentContext.Scope ignored = AgentContext.enter(capturedContext.get())) {
                        handleEnvironmentChange(percept);
                    }
                } else {
                    // No context existed at registration, so the percept is handled without
                    // entering one.
                    handleEnvironmentChange(percept);
                }
            });
        }
    }

    /**
     * Forwards the percept together with the agent's class name and its roles as of this callback,
     * not as of registration.
     */
    private void handleEnvironmentChange(Percept percept) {
        cognitiveSupport.onEnvironmentChangeWithRoles(
                percept, context.getAgentClassName(), context.getAgentRoles());
    }

    public Optional<Environment> getEnvironment() { return cognitiveSupport.getEnvironment(); }
    public boolean isEnvironmentEnabled() { return cognitiveSupport.isEnvironmentEnabled(); }
    public Percept perceive() {
        // Delegate with the agent class name as the caller.
        return cognitiveSupport.perceive(context.getAgentClassName());
    }
    /**
     * Performs an action on the environment on behalf of this agent.
     */
    public ActionOutcome actOnEnvironment(String actionName, Map<String, Object> parameters) {
        // Delegate through the cognitive surface so the caller is the agent class.
        return cognitiveSupport.actOnEnvironment(actionName, parameters, context.getAgentClassName());
    }

    // ========================================================================
    // Reasoning
    // ========================================================================

    public Optional<ReasoningStrategyHandle> getReasoningStrategy() {
        return cognitiveSupport.getReasoningStrategy();
    }
    public void setReasoningStrategy(ReasoningStrategyHandle strategy) {
        cognitiveSupport.setReasoningStrategy(strategy);
    }
    public boolean isReasoningEnabled() { return cognitiveSupport.isReasoningEnabled(); }

    public ReasoningStrategyHandle getReasoningStrategyRaw() {
        return cognitiveSupport.getReasoningStrategyRaw();
    }
    public void setLastReasoningResult(ReasoningStrategyHandle.ReasoningResult result) {
        cognitiveSupport.setLastReasoningResult(result);
    }
    public Optional<ReasoningStrategyHandle.ReasoningResult> getLastReasoningResult() {
        return cognitiveSupport.getLastReasoningResult();
    }

    // ========================================================================
    // Variant
    // ========================================================================

    public AgentVariant getVariant() { return currentVariant; }

    /**
     * Rejecting null keeps resolveVariant and getVariant from ever returning null.
     */
    public void setVariant(AgentVariant variant) {
        if (variant == null) {
            throw new IllegalArgumentException("Variant cannot be null");
        }
        // The previous value is kept only for the debug log line below.
        AgentVariant prev = currentVariant;
        this.currentVariant = variant;
        logger.debug("Agent {} variant changed: {} -> {}", context.getAgentId(), prev, variant);
    }

    public void setVariantSelector(VariantSelector selector) { this.variantSelector = selector; }
    public VariantSelector getVariantSelector() { return variantSelector; }

    /**
     * Any fixed variant wins outright: with MEDIUM set, every task description resolves to MEDIUM.
     * Only AUTO defers, first to the selector and then to the static AgentVariant.forTask.
     */
    public AgentVariant resolveVariant(String taskDescription) {
        if (currentVariant != AgentVariant.AUTO) return currentVariant;
        if (variantSelector != null) {
            return variantSelector.select(taskDescription).variant();
        }
        return AgentVariant.forTask(taskDescription);
    }

    // ========================================================================
    // Context graph — opt-in via ContextManagerHandle.Factory
    // ========================================================================

    public void enableContextGraph(SnapshotStore snapshotStore, DecisionTraceStore decisionTraceStore) {
        // A null factory means no implementation was found. The method then returns early and
        // leaves the current handle unchanged.
        ContextManagerHandle.Factory factory = ContextManagerHandle.Factory.discover();
        if (factory == null) {
            logger.warn("Context graph not available: add zalsavan-intelligence dependency. Agent: {}",
                    context.getAgentClassName());
            return;
        }
        // Replaces any earlier handle, so calling this twice builds a second manager for the same
        // agent id.
        this.contextManager = factory.create(context.getAgentId(), snapshotStore, decisionTraceStore);
        logger.info("Context graph enabled for agent: {}", context.getAgentClassName());
    }

    public Optional<ContextManagerHandle> getContextManager() {
        // Wraps the handle only when it is not the no-op one. Callers get an empty Optional before
        // enableContextGraph succeeds.
        return isContextGraphEnabled() ? Optional.of(contextManager) : Optional.empty();
    }

    public boolean isContextGraphEnabled() {
        return contextManager != ContextManagerHandle.noOp();
    }

    /**
     * Unlike getContextManager, this never returns empty. It hands back the no-op handle while the
     * graph is disabled, so callers can invoke it unconditionally.
     */
    public ContextManagerHandle getContextManagerDirect() { return contextManager; }

    // ========================================================================
    // Resilience
    // ========================================================================

    public AgentResilienceManager getResilienceManager() { return resilienceManager; }
    public AgentHealthState getHealthState() {
        // With no resilience manager set, this returns the local field, which starts as HEALTHY.
        return resilienceManager != null ? resilienceManager.getHealthState() : healthState;
    }
    public ResilienceExecutor getResilienceExecutor() { return resilienceExecutor; }
    public RetryPolicy getDefaultRetryPolicy() { return defaultRetryPolicy; }
    public DeadLetterQueue getDeadLetterQueue() { return deadLetterQueue; }
    public AgentRecoveryManager getAgentRecoveryManager() { return agentRecoveryManager; }
    public AgentStateRecoveryManager getStateRecoveryManager() { return stateRecoveryManager; }
    public void clearRecoveryState() {
        // Each collaborator is skipped when null, so this works before applyResilienceState has
        // run.
        if (stateRecoveryManager != null) {
            stateRecoveryManager.clear();
        }
        if (agentRecoveryManager != null) {
            // The recovery manager is told of a success so it can drop its own failure tracking
            // alongside the cleared state.
            agentRecoveryManager.onSuccess();
        }
        // This local reset shows through getHealthState only while resilienceManager is null.
        healthState = AgentHealthState.HEALTHY;
    }

    /**
     * Gives callers the underlying support object for operations this class does not forward.
     */
    public AgentCognitiveSupport getCognitiveSupport() { return cognitiveSupport; }
}
