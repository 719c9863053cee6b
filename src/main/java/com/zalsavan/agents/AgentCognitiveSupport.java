package com.zalsavan.agents;

import com.zalsavan.environment.ActionOutcome;
import com.zalsavan.environment.Environment;
import com.zalsavan.environment.Percept;
import com.zalsavan.eval.hooks.EvalContext;
import com.zalsavan.eval.hooks.EvalHandle;
import com.zalsavan.eval.hooks.EvalHook;
import com.zalsavan.feedback.FeedbackCollector;
import com.zalsavan.payment.PaymentBroker;
import com.zalsavan.planning.PlannerHandle;
import com.zalsavan.reasoning.ReasoningStrategyHandle;
import com.zalsavan.roles.Role;
import com.zalsavan.roles.metadata.RoleSpecExtractor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cognitive support state for {@link Agent}: planning, eval hooks,
 * feedback collection, payment broker, reasoning strategy and environment.
 *
 * @see Agent
 */
public final class AgentCognitiveSupport {

    private static final Logger logger = LoggerFactory.getLogger(AgentCognitiveSupport.class);

    private final String agentId;

    /**
     * Handle to the planning subsystem. When {@code null}, the planning methods
     * throw {@link IllegalStateException}.
     */
    private volatile PlannerHandle plannerHandle;

    private final EvalHandle evalHookManager;
    private volatile EvalContext evalContext;

    /** Feedback collector for this agent. */
    private volatile FeedbackCollector feedbackCollector;

    /**
     * Payment broker.
     * Never {@code null} after construction — defaults to {@link PaymentBroker#noOp()}.
     */
    private volatile PaymentBroker paymentBroker = PaymentBroker.noOp();

    /** Optional reasoning strategy handle — null when none is wired. */
    private volatile ReasoningStrategyHandle reasoningStrategy;

    /** Last reasoning result. */
    private volatile ReasoningStrategyHandle.ReasoningResult lastReasoningResult;

    /** Environment bound to this agent — null when not configured. */
    private volatile Environment environment;

    AgentCognitiveSupport(String agentId) {
        this.agentId = agentId;

        var evalFactory = EvalHandle.Factory.discover();
        this.evalHookManager = (evalFactory != null) ? evalFactory.create() : EvalHandle.NOOP;

        var feedbackFactory = FeedbackCollector.Factory.discover();
        this.feedbackCollector = (feedbackFactory != null)
                ? feedbackFactory.create(agentId) : FeedbackCollector.noOp();
    }

    // ═══ Eval Hook Management ═══════════════════════════════════════════════

    public EvalHandle getEvalHookManager() { return evalHookManager; }
    public EvalContext getEvalContext() { return evalContext; }

    public void addEvalHook(EvalHook hook) { evalHookManager.addHook(hook); }
    public boolean removeEvalHook(EvalHook hook) { return evalHookManager.removeHook(hook); }

    /**
     * Despite the name, this starts a new session: it replaces any existing context with a fresh
     * random session id and fires the agent-start hook for it.
     */
    public EvalContext clearEvalContext() {
        String sessionId = UUID.randomUUID().toString();
        evalContext = EvalContext.create(sessionId, agentId);
        evalHookManager.fireOnAgentStart(evalContext, agentId, sessionId);
        return evalContext;
    }

    public void setEvalEnabled(boolean enabled) { evalHookManager.setEnabled(enabled); }
    public boolean isEvalEnabled() { return evalHookManager.isEnabled(); }

    /**
     * Records a goal completion event on the eval hook manager.
     * Ensures the eval context is initialized before firing.
     *
     * @param goalId  the goal's unique identifier
     * @param success whether the goal was achieved
     * @param details optional structured details about the result
     */
    public void recordGoalCompletion(String goalId, boolean success, Map<String, Object> details) {
        ensureEvalContext();
        evalHookManager.fireOnGoalCompleted(evalContext, goalId, success, details);
    }

    // ═══ Eval Lifecycle ════════════════════════════════════════════════════

    public void ensureEvalContext() {
        // A context is created lazily and only when at least one hook is registered. With no
        // hooks, evalContext stays null and every fireOn method below does nothing.
        if (evalContext == null && evalHookManager.hookCount() > 0) {
            clearEvalContext();
        }
    }

    /**
     * These fire methods are no-ops until a context exists. Callers that want events must call
     * ensureEvalContext or clearEvalContext first.
     */
    public void fireOnBeforeChat(String message) {
        if (evalContext != null) {
            evalHookManager.fireOnBeforeChat(evalContext, message);
        }
    }

    public void fireOnAfterChat(String result, long latencyMs) {
        if (evalContext != null) {
            evalHookManager.fireOnAfterChat(evalContext, result, latencyMs);
        }
    }

    public void fireOnError(Exception e, String phase) {
        if (evalContext != null) {
            evalHookManager.fireOnError(evalContext, e, phase);
        }
    }

    public void fireOnBeforeToolCall(String toolName, Map<String, Object> arguments) {
        if (evalContext != null) {
            evalHookManager.fireOnBeforeToolCall(evalContext, toolName, arguments);
        }
    }

    public void fireOnAfterToolCall(String toolName, Object result, boolean success, long latencyMs) {
        if (evalContext != null) {
            evalHookManager.fireOnAfterToolCall(evalContext, toolName, result, success, latencyMs);
        }
    }

    public void fireOnAgentStop(String status) {
        if (evalContext != null) {
            evalHookManager.fireOnAgentStop(evalContext, status);
            // The context is completed but not cleared, so later fireOn calls still reach the
            // completed context until clearEvalContext replaces it.
            evalContext.complete(status);
        }
    }

    // ═══ Feedback Collector ═════════════════════════════════════════════════

    /**
     * Gets the feedback collector for this agent.
     * Useful for recording custom outcomes.
     *
     * @return the feedback collector
     */
    public FeedbackCollector getFeedbackCollector() {
        return feedbackCollector;
    }

    /**
     * Sets a custom feedback collector.
     * Passing {@code null} resets to the no-op collector.
     *
     * @param collector the feedback collector to use
     */
    public void setFeedbackCollector(FeedbackCollector collector) {
        this.feedbackCollector = collector != null ? collector : FeedbackCollector.noOp();
    }

    /**
     * Records an outcome for a tool execution in this agent.
     *
     * @param toolName the name of the tool executed
     * @param result the result from the tool
     * @param success whether the tool succeeded
     * @param latencyMs the latency of the operation
     */
    public void recordToolOutcome(String toolName, Object result, boolean success, long latencyMs) {
        try {
            if (success) {
                feedbackCollector.recordToolOutcome(FeedbackCollector.ToolOutcome.success(toolName, latencyMs));
            } else {
                // The result doubles as the error message on failure; a null result is recorded as
                // "unknown error".
                String error = result != null ? result.toString() : "unknown error";
                feedbackCollector.recordToolOutcome(FeedbackCollector.ToolOutcome.failure(toolName, latencyMs, error));
            }
        } catch (Exception e) {
            // Log but don't fail the tool execution
            logger.debug("Failed to record tool feedback for {}: {}", toolName, e.getMessage());
        }
    }

    // ═══ Payment Broker ═════════════════════════════════════════════════════

    /**
     * Returns the payment broker for this agent.
     * Defaults to {@link PaymentBroker#noOp()} when not explicitly configured.
     *
     * @return the payment broker, never {@code null}
     */
    public PaymentBroker getPaymentBroker() {
        return paymentBroker;
    }

    /**
     * Wires a payment broker into this agent.
     * Passing {@code null} resets to the no-op broker.
     *
     * @param broker the payment broker to use, or {@code null} for no-op
     */
    public void setPaymentBroker(PaymentBroker broker) {
        this.paymentBroker = broker != null ? broker : PaymentBroker.noOp();
    }

    // ═══ Planning ═══════════════════════════════════════════════════════════

    /**
     * Generates a plan from the current state of the given roles.
     *
     * @param roles the roles assigned to this agent
     * @return a list of plan steps to transition from current state to met goals
     * @throws IllegalStateException if no planner handle is configured
     */
    public List<PlannerHandle.PlanStep> plan(List<Role> roles) {
        if (plannerHandle == null) {
            throw new IllegalStateException(
                "No PlannerHandle configured. "
                    + "Either add zalsavan-intelligence dependency or set via setPlannerHandle()");
        }

        Map<String, Object> currentState = extractCurrentState(roles);

        return plannerHandle.plan(currentState);
    }

    /**
     * Generates a plan for a specific goal.
     *
     * @param goalName the goal to plan for
     * @param roles    the roles assigned to this agent
     * @return a list of plan steps to satisfy the goal
     * @throws IllegalStateException if no planner handle is configured
     */
    public List<PlannerHandle.PlanStep> planForGoal(String goalName, List<Role> roles) {
        if (plannerHandle == null) {
            throw new IllegalStateException(
                "No PlannerHandle configured. "
                    + "Either add zalsavan-intelligence dependency or set via setPlannerHandle()");
        }

        Map<String, Object> currentState = extractCurrentState(roles);

        return plannerHandle.planForGoal(goalName, currentState);
    }

    /**
     * Executes a plan against the first of the provided roles.
     *
     * @param steps the plan steps to execute
     * @param roles the roles assigned to this agent (uses the first one)
     * @return a {@link PlannerHandle.PlanResult} with execution status and messages
     * @throws IllegalStateException if no planner handle is configured or no roles are given
     */
    public PlannerHandle.PlanResult executePlan(List<PlannerHandle.PlanStep> steps, List<Role> roles) {
        if (plannerHandle == null) {
            throw new IllegalStateException(
                "No PlannerHandle configured. "
                    + "Either add zalsavan-intelligence dependency or set via setPlannerHandle()");
        }
        // A null roles list is not checked and would throw NullPointerException here. Only the
        // first role is used; any other roles are ignored for execution.
        if (roles.isEmpty()) {
            throw new IllegalStateException("No roles assigned to agent — cannot execute plan");
        }
        return plannerHandle.execute(steps, roles.get(0));
    }

    /**
     * Extracts current state values from all roles.
     */
    public Map<String, Object> extractCurrentState(List<Role> roles) {
        Map<String, Object> state = new HashMap<>();
        // Values are merged into one flat map, so when two roles expose a state value with the
        // same name, the later role in the list overwrites the earlier one.
        for (Role role : roles) {
            for (RoleSpecExtractor.StateValue sv : RoleSpecExtractor.extractStateValues(role)) {
                state.put(sv.name(), sv.value());
            }
        }
        return state;
    }

    /**
     * Gets the planner handle, if configured.
     */
    public Optional<PlannerHandle> getPlannerHandle() {
        return Optional.ofNullable(plannerHandle);
    }

    /**
     * Sets the planner handle.
     */
    public void setPlannerHandle(PlannerHandle handle) {
        // Passing null disables planning again; plan, planForGoal and executePlan will then throw.
        this.plannerHandle = handle;
    }

    /**
     * Returns true if a planner handle is configured.
     */
    public boolean isPlanningEnabled() {
        return plannerHandle != null;
    }

    // ═══ Environment ═════════════════════════════════════════════════════════

    /**
     * Sets the environment this agent perceives and acts upon.
     *
     * @param env the environment to attach
     * @param agentClassName the class name for logging context
     */
    public void setEnvironment(Environment env, String agentClassName) {
        // Passing null detaches the environment; perceive and actOnEnvironment will then throw.
        this.environment = env;
        if (env != null) {
            logger.info("Environment attached to agent {}: {}", agentClassName, env.getName());
        }
    }

    /**
     * Gets the environment bound to this agent.
     *
     * @return the bound environment, or empty if none configured
     */
    public Optional<Environment> getEnvironment() {
        return Optional.ofNullable(environment);
    }

    /**
     * Returns true if an environment is bound to this agent.
     */
    public boolean isEnvironmentEnabled() {
        return environment != null;
    }

    /**
     * Agent perceives the environment — retrieves a snapshot of the current observable state.
     *
     * <p>Uses the environment bound via {@link #setEnvironment}.</p>
     *
     * @param agentClassName the class name for logging context
     * @return a snapshot of the environment's state
     * @throws IllegalStateException if no environment is bound
     */
    public Percept perceive(String agentClassName) {
        if (environment == null) {
            throw new IllegalStateException(
                "No Environment attached. Set via setEnvironment()");
        }
        Percept percept = environment.perceive();
        logger.debug("Agent {} perceived: {}", agentClassName, percept.source());
        return percept;
    }

    /**
     * Agent acts on the environment using the bound environment.
     *
     * @param actionName    the action to perform
     * @param parameters    action parameters
     * @param agentClassName the class name for logging context
     * @return the outcome of the action
     * @throws IllegalStateException if no environment is bound
     */
    public ActionOutcome actOnEnvironment(String actionName,
                                            Map<String, Object> parameters,
                                            String agentClassName) {
        if (environment == null) {
            throw new IllegalStateException(
                "No Environment attached. Set via setEnvironment()");
        }
        ActionOutcome outcome = environment.act(actionName, parameters);
        logger.debug("Agent {} acted on environment: {} -> {}",
            agentClassName, actionName, outcome.success() ? "success" : "failure");
        return outcome;
    }

    /**
     * Checks if unsatisfied goals should be re-evaluated after an
     * environment change, using the provided roles.
     *
     * @param percept the new environment percept
     * @param agentClassName the class name for logging context
     * @param roles the roles for state extraction
     */
    public void onEnvironmentChangeWithRoles(Percept percept, String agentClassName,
                                               List<Role> roles) {
        logger.debug("Environment change detected for agent {}: {}",
            agentClassName, percept.source());

        // This only logs unsatisfied goals and does not plan or act on them. Planner errors are
        // logged as warnings so an environment update never fails because of them.
        if (plannerHandle != null) {
            try {
                Map<String, Object> state = extractCurrentState(roles);
                List<String> unsatisfied = plannerHandle.getUnsatisfiedGoals(state);
                if (!unsatisfied.isEmpty()) {
                    logger.info("Environment change triggered unsatisfied goals for agent {}: {}",
                        agentClassName, unsatisfied);
                }
            } catch (Exception e) {
                logger.warn("Error checking goals after environment change: {}", e.getMessage());
            }
        }
    }

    // ═══ Reasoning Strategy ════════════════════════════════════════════════

    /**
     * Returns the reasoning strategy if wired, otherwise empty.
     */
    public Optional<ReasoningStrategyHandle> getReasoningStrategy() {
        return Optional.ofNullable(reasoningStrategy);
    }

    /**
     * Wires a reasoning strategy into this agent.
     */
    public void setReasoningStrategy(ReasoningStrategyHandle strategy) {
        this.reasoningStrategy = strategy;
    }

    /**
     * Returns {@code true} if a reasoning strategy is wired.
     */
    public boolean isReasoningEnabled() {
        return reasoningStrategy != null;
    }

    /**
     * Returns the last reasoning result, if one was stored.
     */
    public Optional<ReasoningStrategyHandle.ReasoningResult> getLastReasoningResult() {
        return Optional.ofNullable(lastReasoningResult);
    }

    /**
     * Stores the last reasoning result.
     */
    public void setLastReasoningResult(ReasoningStrategyHandle.ReasoningResult result) {
        this.lastReasoningResult = result;
    }

    /**
     * Returns the raw reasoning strategy handle (may be {@code null}).
     */
    public ReasoningStrategyHandle getReasoningStrategyRaw() {
        return reasoningStrategy;
    }
}
