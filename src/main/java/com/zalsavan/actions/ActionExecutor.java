package com.zalsavan.actions;

import com.zalsavan.accountability.AccountabilityWiringException;
import com.zalsavan.accountability.Action;
import com.zalsavan.accountability.AgentLiabilityRecord;
import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.accountability.LiabilityClass;
import com.zalsavan.accountability.LiabilitySink;
import com.zalsavan.actions.contracts.ActionContract;
import com.zalsavan.actions.contracts.ContractValidator;
import com.zalsavan.actions.contracts.ContractViolationException;
import com.zalsavan.actions.executors.LLMRoleExecutor;
import com.zalsavan.actions.executors.McpToolExecutor;
import com.zalsavan.actions.executors.TypedActionExecutor;
import com.zalsavan.actions.executors.WebServiceExecutor;
import com.zalsavan.annotations.AfterActionSpec;
import com.zalsavan.annotations.ApprovalRequired;
import com.zalsavan.annotations.BeforeActionSpec;
import com.zalsavan.annotations.Resilience;
import com.zalsavan.enums.ActionType;
import com.zalsavan.exceptions.ActionExecutionException;
import com.zalsavan.exceptions.ApprovalRequiredException;
import com.zalsavan.exceptions.ValidationException;
import com.zalsavan.guardrails.GuardrailViolationException;
import com.zalsavan.guardrails.InputGuardrailEnforcer;
import com.zalsavan.guardrails.OutputGuardrailEnforcer;
import com.zalsavan.guardrails.pii.PiiInputSanitizer;
import com.zalsavan.idempotency.IdempotencyException;
import com.zalsavan.identity.AgentPrincipal;
import com.zalsavan.invariants.InvariantCheck;
import com.zalsavan.invariants.InvariantCheckerHandle;
import com.zalsavan.invariants.InvariantViolationException;
import com.zalsavan.metadata.ActionHandler;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.metadata.ContractSpec;
import com.zalsavan.metadata.ParamSpec;
import com.zalsavan.observability.events.AgentContext;
import com.zalsavan.rag.KnowledgeScope;
import com.zalsavan.rag.RetrievalSpi;
import com.zalsavan.resilience.FallbackResolver;
import com.zalsavan.resilience.MeteredHandle;
import com.zalsavan.resilience.MeteredResolver;
import com.zalsavan.resilience.ResilienceConfig;
import com.zalsavan.resilience.ResilienceExecutor;
import com.zalsavan.resilience.ResilienceRequest;
import com.zalsavan.resilience.RetryPolicy;
import com.zalsavan.resilience.TracedResolver;
import com.zalsavan.resilience.TracedSpan;
import com.zalsavan.roles.Role;
import com.zalsavan.roles.metadata.RoleSpecExtractor;
import com.zalsavan.security.AccessDeclaration;
import com.zalsavan.security.AccessGate;
import com.zalsavan.security.AccessRequest;
import com.zalsavan.security.AccessSubject;
import com.zalsavan.security.InvocationContext;
import com.zalsavan.security.SecurityEnforcerHandle;
import com.zalsavan.security.approval.ApprovalToken;
import com.zalsavan.spi.ResilienceStrategy;
import com.zalsavan.tools.method.ToolMethod;
import com.zalsavan.tools.method.ToolMethodDispatcher;
import com.zalsavan.tools.method.ToolMethodRegistry;
import com.zalsavan.tools.spi.ToolTimeoutException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes actions with proper type-based routing, validation, and feedback processing.
 *
 * <p>Routes actions to type-specific executors (WEB_SERVICE→WebServiceExecutor, LLM→LLMRoleExecutor,
 * LOCAL→direct invocation, MCP_TOOL→McpToolExecutor). Handles parameter conversion, POJO parameter
 * support, ActionResult feedback processing, and integrates with Role execution hooks.
 *
 * <p><b>Thread Safety:</b> The method lookup caches ({@code beforeActionCache},
 * {@code afterActionCache}) are {@link ConcurrentHashMap}s. The lookups are idempotent
 * (same query always returns same result), so races during cache population are benign.
 * </p>
 *
 * <p><b>Security:</b> The security enforcer is taken from the tool dispatcher supplied at
 * construction.</p>
 */
@ThreadSafe
public class ActionExecutor {
    private static final Logger logger = LoggerFactory.getLogger(ActionExecutor.class);

    /** The reserved parameter key for approval tokens in action executions. */
    private static final String APPROVAL_TOKEN_KEY = "_approval_token";
    private static final String REDACTED_AUDIT_VALUE = "$redacted$";
    private static final Pattern AUDIT_PARAMETER_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.-]{0,127}");
    private static final PiiInputSanitizer PII_AUDIT_SANITIZER = new PiiInputSanitizer();

    /**
     * Thread-local call stack used to detect circular action calls. Tracks
     * owner/action identity pairs in the current thread. Using {@link ThreadLocal}
     * ensures that well-behaved single-threaded use is unaffected by concurrent calls from other
     * threads.
     */
    private static final ThreadLocal<Set<CallFrame>> ACTION_CALL_STACK =
            ThreadLocal.withInitial(HashSet::new);

    /**
     * Identity of owner plus action name, not equals(): two distinct targets that compare equal
     * must still be tracked as separate frames.
     */
    private record CallFrame(Object owner, String action) {
        @Override
        public boolean equals(Object other) {
            return other instanceof CallFrame frame
                    && frame.owner == owner
                    && frame.action.equals(action);
        }

        @Override
        public int hashCode() {
            // Uses identityHashCode to stay consistent with the == comparison in equals; a
            // value-based owner hash would break HashSet lookups.
            return 31 * System.identityHashCode(owner) + action.hashCode();
        }
    }

    // Cache for method lookups to improve performance. ConcurrentHashMap gives thread-safe
    // lookups and the per-key compute barrier without an explicit lock, so two threads
    // racing on the same key both get the same Optional.
    private static final Optional<Method> NO_METHOD = Optional.empty();
    private final ConcurrentHashMap<String, Optional<Method>> beforeActionCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Optional<Method>> afterActionCache =
            new ConcurrentHashMap<>();

    private final Map<ActionType, TypedActionExecutor> executors;
    private final ToolMethodDispatcher toolDispatcher;
    private final SecurityEnforcerHandle securityEnforcer;
    private final ResilienceExecutor resilienceExecutor = new ResilienceExecutor();
    private final ConcurrentHashMap<String, ResilienceStrategy> circuitBreakers = new ConcurrentHashMap<>();
    private final ContractValidator contractValidator = new ContractValidator();
    private LiabilitySink liabilitySink;
    private AgentPrincipal principal;
    private AuthorityScope defaultScope;

    /**
     * Create ActionExecutor around the given tool dispatcher.
     *
     * <p>The security enforcer is taken from the dispatcher, and the default executors are
     * registered.</p>
     *
     * @param toolDispatcher framework-owned dispatcher for external tool methods
     */
    public ActionExecutor(ToolMethodDispatcher toolDispatcher) {
        this.executors = new HashMap<>();
        this.toolDispatcher = Objects.requireNonNull(toolDispatcher, "toolDispatcher");
        this.securityEnforcer = toolDispatcher.securityEnforcer();
        registerDefaultExecutors();
    }

    /**
     * Create ActionExecutor with an empty tool registry.
     */
    public ActionExecutor() {
        this(new ToolMethodDispatcher(new ToolMethodRegistry(Collections.emptyList())));
    }

    /**
     * Binds every durable access scope attributed to one agent execution.
     *
     * @param agent trusted agent instance/version identity
     */
    public void configureExecution(AccessSubject agent) {
        configureExecution(agent, null);
    }

    /**
     * Binds every durable access scope with a trusted target-system resolver.
     *
     * @param agent trusted agent instance/version identity
     * @param targetSystem resolver for the direct action target
     */
    public void configureExecution(AccessSubject agent, Function<Object, String> targetSystem) {
        toolDispatcher.accessGate().configure(agent, targetSystem);
    }

    /**
     * Checks a resolved action-callable binding.
     *
     * @param action action metadata
     * @param target action owner
     * @param parameters input parameters
     * @return decision bound to the rendered transaction
     */
    public AccessRequest authorizeAction(ActionMetadata action, Object target, Map<String, Object> parameters) {
        // Programmatic metadata with no method may not shadow a public method of the same name
        // that carries an access declaration.
        if (action.getMethod() == null) {
            for (Method candidate : target.getClass().getMethods()) {
                if (candidate.getName().equals(action.getName())
                        && AccessDeclaration.resolve(target, candidate, null).declared()) {
                    throw new com.zalsavan.security.SecurityException(
                            com.zalsavan.security.SecurityException.ViolationType.UNAUTHORIZED,
                            "Programmatic metadata cannot replace a declared reflective action");
                }
            }
        }
        return toolDispatcher.accessGate().check(action.getName(), action.getType(), target, action.getMethod(),
                null, InvocationContext.dispatchPrincipal(principal), defaultScope);
    }

    /**
     * Checks one framework-owned external tool binding.
     *
     * @param name registered tool name
     * @param parameters input parameters
     */
    public void authorizeExternalTool(String name, Map<String, Object> parameters) {
        toolDispatcher.authorizeTool(name, parameters);
    }

    /**
     * Checks one MCP tool alias selected through a checked role capability.
     *
     * @param action expression-derived MCP action metadata
     * @param role trusted capability owner
     * @param alias discovered MCP tool name
     * @param parameters arguments bound to the transaction
     */
    public void authorizeMcpAlias(ActionMetadata action, Role role, String alias, Map<String, Object> parameters) {
        // An alias differing from the action name is refused when the action method has its own
        // access declaration.
        if (!alias.equals(action.getName())
                && AccessDeclaration.resolve(role, action.getMethod(), null).declared()) {
            throw new com.zalsavan.security.SecurityException(
                    com.zalsavan.security.SecurityException.ViolationType.UNAUTHORIZED,
                    "Discovered MCP aliases require an explicit dynamic tool access registration");
        }
        authorizeAction(action, role, parameters);
    }

    private void registerDefaultExecutors() {
        executors.put(ActionType.WEB_SERVICE, new WebServiceExecutor(toolDispatcher.idempotencyStore()));
        executors.put(ActionType.LLM, new LLMRoleExecutor());

        // Try to register McpToolExecutor if zalsavan-mcp is available
        registerMcpExecutorIfAvailable();
    }

    /**
     * Register MCP tool executor if zalsavan-mcp module is available on classpath.
     * Availability is probed via reflection.
     */
    private void registerMcpExecutorIfAvailable() {
        try {
            // Check if McpClient class is available
            Class.forName("com.zalsavan.mcp.client.McpClient");
            // If we get here, zalsavan-mcp is on classpath
            executors.put(ActionType.MCP_TOOL, new McpToolExecutor());
            logger.info("MCP support enabled. McpToolExecutor registered for MCP_TOOL actions.");
        } catch (ClassNotFoundException e) {
            // zalsavan-mcp not on classpath - this is fine, MCP is optional
            logger.debug("zalsavan-mcp module not on classpath. MCP_TOOL actions will not be supported.");
        }
    }

    /**
     * Get the McpToolExecutor if MCP support is enabled.
     *
     * @return McpToolExecutor instance, or null if MCP is not available
     */
    public McpToolExecutor getMcpToolExecutor() {
        TypedActionExecutor executor = executors.get(ActionType.MCP_TOOL);
        return (executor instanceof McpToolExecutor) ? (McpToolExecutor) executor : null;
    }

    /**
     * Wire a liability sink that records every action execution as an
     * {@link AgentLiabilityRecord}. Each {@link #execute} call writes one record under this
     * sink in its {@code finally} block.
     *
     * <p>Every {@link #execute(ActionMetadata, Role, Map)} call requires a principal (set via
     * {@link #setPrincipal(AgentPrincipal)} or carried by the current invocation) and a scope
     * set via {@link #setDefaultScope(AuthorityScope)}; otherwise the call fails closed with
     * {@link com.zalsavan.accountability.AccountabilityWiringException}. Leaving {@code sink}
     * unwired only skips writing the liability record.
     *
     * @param sink the sink (never null)
     */
    public void setLiabilitySink(LiabilitySink sink) {
        this.liabilitySink = Objects.requireNonNull(sink, "sink");
    }

    /**
     * Set the current agent's principal so records carry it and approval tokens can be bound.
     */
    public void setPrincipal(AgentPrincipal principal) {
        this.principal = Objects.requireNonNull(principal, "principal");
        toolDispatcher.setAccessPrincipal(principal);
    }

    /**
     * Set the policy scope under which this executor dispatches.
     * One scope per executor instance — agents with different scopes get separate
     * executor instances.
     */
    public void setDefaultScope(AuthorityScope scope) {
        this.defaultScope = Objects.requireNonNull(scope, "scope");
        toolDispatcher.setAccessAuthority(scope);
    }

    /**
     * Record an {@link AgentLiabilityRecord} for the given action execution.
     *
     * <p>Best-effort: failures here MUST NOT throw — the action's success / failure state
     * dominates and a liability-sink hiccup shouldn't undo a real action.
     *
     * @param accountability validated dispatch identity and authority scope
     * @param action         action metadata (name, type)
     * @param parameters     invocation parameters
     * @param result         execution result (null on exception)
     * @param error          the thrown exception, or null on success
     */
    private void recordLiability(
            Accountability accountability, ActionMetadata action, Map<String, Object> parameters,
            Object result, Throwable error) {
        if (liabilitySink == null) return;
        try {
            LiabilityClass liability = inferLiability(action);
            Action actRef = new Action(
                    action.getType(),
                    action.getName(),
                    Optional.empty(),
                    parameters != null ? parameters : Map.of(),
                    "ActionExecutor dispatch");
            // Each record gets a fresh random correlation id, so retries and nested dispatches are
            // not linked by it.
            String correlationId = UUID.randomUUID().toString();
            AgentLiabilityRecord rec = new AgentLiabilityRecord(
                    accountability.principal().id(),
                    accountability.principal().version(),
                    Instant.now(),
                    actRef,
                    accountability.scope(),
                    liability,
                    correlationId,
                    Optional.empty(),
                    Optional.empty());
            if (error != null) {
                rec = rec.withFailure(error);
            } else if (result != null) {
                // Only a hex hash of the result is stored, never the result itself; a null result
                // without error records neither outcome.
                rec = rec.withSuccess("hash:" + Integer.toHexString(result.hashCode()));
            }
            liabilitySink.record(rec);
        } catch (RuntimeException sinkFail) {
            logger.warn("LiabilitySink failed to record for action '{}': {}",
                    action.getName(), sinkFail.getClass().getName());
        }
    }

    /** Validated dispatch identity retained for one action execution. */
    private record Accountability(AgentPrincipal principal, AuthorityScope scope) {}

    /**
     * Return the dispatch principal + wired scope, or throw so callers never substitute
     * a default agent or scope.
     */
    private Accountability requireAccountabilityWiring() {
        AgentPrincipal dispatchPrincipal = InvocationContext.dispatchPrincipal(principal);
        AuthorityScope wiredScope = defaultScope;
        if (dispatchPrincipal == null || wiredScope == null) {
            throw new AccountabilityWiringException(
                "ActionExecutor accountability wiring incomplete — principal="
                    + (dispatchPrincipal == null ? "missing" : "set")
                    + ", defaultScope=" + (wiredScope == null ? "missing" : "set")
                    + ". Wire both via AgentBuilder.principal / .authorityScope or the"
                    + " matching ActionExecutor setters, or run the dispatch in an"
                    + " InvocationContext carrying the principal, before calling execute.");
        }
        return new Accountability(dispatchPrincipal, wiredScope);
    }

    /** Heuristic liability tier per ActionType. Pure static, no I/O. */
    private static LiabilityClass inferLiability(ActionMetadata action) {
        return switch (action.getType()) {
            case LLM, MCP_TOOL, WEB_SERVICE -> LiabilityClass.MEDIUM;
            case LOCAL -> LiabilityClass.LOW;
        };
    }

    /**
     * Register a custom executor for a specific action type.
     *
     * @param type The action type
     * @param executor The executor implementation
     */
    public void registerExecutor(ActionType type, TypedActionExecutor executor) {
        executors.put(type, executor);
    }

    /**
     * Execute an action on a Role with proper validation and type-based routing.
     *
     * @param action The action to execute
     * @param role The role to execute the action on
     * @param parameters The input parameters
     * @param context Execution context (may be null)
     * @return The execution result (possibly processed by method)
     * @throws IllegalArgumentException if action or role is null
     * @throws ActionExecutionException if action execution fails
     */
    public Object execute(ActionMetadata action, Role role, Map<String, Object> parameters,
                          Map<String, Object> context) {
        // The finally clears the knowledge-scope input even when validation throws before
        // retrieval runs, so a scope never leaks into the next dispatch that reuses this context
        // map.
        try {
            return executeRoleDispatch(action, role, parameters, context);
        } finally {
            // The knowledge-scope input applies to one dispatch only.
            consumeKnowledgeScopeInput(context);
        }
    }

    private Object executeRoleDispatch(ActionMetadata action, Role role,
            Map<String, Object> parameters, Map<String, Object> context) {
        // Validate inputs
        if (action == null) {
            throw new IllegalArgumentException("Action cannot be null");
        }
        if (role == null) {
            throw new IllegalArgumentException("Role cannot be null");
        }
        parameters = parameters == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parameters);
        // Authorization runs on a defensive copy, so later caller edits to the original map cannot
        // change what was checked.
        AccessRequest entryAccess = authorizeAction(action, role, parameters);

        // Placed before the call-stack push and the try, so a wiring failure writes no liability
        // record and leaves no frame behind.
        Accountability accountability = requireAccountabilityWiring();
        Map<String, Object> input = parameters;

        // The frame is keyed on the role's Class, so recursion into the same action on any
        // instance of that class counts as a cycle; the object path keys on the target instance
        // instead.
        CallFrame actionKey = new CallFrame(role.getClass(), action.getName());
        Set<CallFrame> callStack = ACTION_CALL_STACK.get();
        if (callStack.contains(actionKey)) {
            throw new ActionExecutionException(
                    "Circular dependency detected: action '" + action.getName() +
                    "' is already in the call stack. Check BeforeAction/AfterAction chains for cycles.",
                    null, action.getName(), action.getType(),
                    ActionExecutionException.ErrorCategory.VALIDATION, false);
        }
        callStack.add(actionKey);
        AuditCapture audit = new AuditCapture(Map.of());
        Object result = null;
        Throwable error = null;
        try {
            audit.parameters(auditSafeParameters(parameters));
            result = AccessGate.call(entryAccess,
                    () -> executeInternal(action, role, input, context, audit));
            return result;
        } catch (RuntimeException | Error failure) {
            error = failure;
            throw failure;
        } catch (Exception failure) {
            var wrapped = new IllegalStateException(failure);
            error = wrapped;
            throw wrapped;
        } finally {
            // Removing the frame in finally keeps a failed dispatch from poisoning later calls on
            // this thread; the ThreadLocal is dropped once empty so pooled threads do not retain
            // the set.
            callStack.remove(actionKey);
            if (callStack.isEmpty()) {
                ACTION_CALL_STACK.remove();
            }
            // Best-effort liability record write; a sink failure cannot eclipse the
            // action's primary success / exception.
            recordLiability(accountability, action, audit.parameters(), result, error);
        }
    }

    private Object executeInternal(
            ActionMetadata action,
            Role role,
            Map<String, Object> parameters,
            Map<String, Object> context,
            AuditCapture audit) {
        // Snapshot the knowledge scope handed in for this dispatch.
        Object scopeValue = (context == null) ? null : context.get("_rag_knowledge_scope");
        com.zalsavan.rag.KnowledgeScope actionScope =
                (scopeValue instanceof com.zalsavan.rag.KnowledgeScope)
                        ? (com.zalsavan.rag.KnowledgeScope) scopeValue : null;

        if (action.isMcpTool() && context != null
                && context.get("mcpToolName") instanceof String alias) {
            authorizeMcpAlias(action, role, alias, parameters);
        }
        AccessRequest initialAccess = authorizeAction(action, role, parameters);

        // Verify the approval token without consuming it yet.
        checkApproval(action, parameters, false);
        Map<String, Object> dispatchParameters = withoutFrameworkApprovalToken(
                action, parameters);
        String callerAgentId = InvocationContext.current()
                .map(c -> c.actor().id())
                .orElse(null);

        Map<String, Object> workingParams = dispatchParameters;

        // Find and invoke @BeforeAction hook if it exists
        Method beforeActionMethod = findBeforeActionForAction(role.getClass(), action.getName());
        if (beforeActionMethod != null) {
            workingParams = invokeBeforeAction(action, role, workingParams, beforeActionMethod);
        }

        workingParams = enforceInputGuardrail(action, role, workingParams, audit);

        // SecurityEnforcer processes parameters before execution
        securityEnforcer.requireHonored(action, role);
        workingParams = immutableParameters(
                securityEnforcer.processParameters(action, role, workingParams));
        // Re-authorizes after hooks, guardrails and the security enforcer may have rewritten
        // parameters; requireSameBinding rejects any change to the authorized transaction.
        AccessGate.requireSameBinding(initialAccess, authorizeAction(action, role, workingParams));
        audit.parameters(auditSafeParameters(workingParams));

        boolean isMcpToolExecution = action.getType() == ActionType.MCP_TOOL
                && context != null && context.get("mcpToolName") != null;

        if (!isMcpToolExecution) {
            ActionValidator.validateParameters(action, workingParams);
        } else {
            // MCP parameter-shape sanity check; the MCP server applies its own validation.
            String mcpToolName = (String) context.get("mcpToolName");
            if (mcpToolName == null || mcpToolName.isBlank()) {
                throw new ActionExecutionException(
                    "MCP tool name is required for MCP tool execution",
                    null, action.getName(), action.getType(),
                    ActionExecutionException.ErrorCategory.VALIDATION, false);
            }
            if (workingParams.containsKey(null)) {
                throw new ActionExecutionException(
                    "MCP tool parameters cannot contain null keys",
                    null, action.getName(), action.getType(),
                    ActionExecutionException.ErrorCategory.VALIDATION, false);
            }
            logger.debug("MCP tool '{}' execution - server-side validation will apply", mcpToolName);
        }

        // Fail fast on malformed auth configuration.
        ActionValidator.validateAuthConfiguration(action);

        // Validate pre-conditions if role implements ActionContract
        ActionContract contract = (role instanceof ActionContract) ? (ActionContract) role : null;
        try {
            if (contract != null) {
                contract.validateInvariants();
                contract.validatePreConditions(action, workingParams);
            }
        } catch (ValidationException ve) {
            throw new ActionExecutionException(
                ve.getMessage(), ve, action.getName(), action.getType(),
                ActionExecutionException.ErrorCategory.VALIDATION, false);
        }

        // Validate Design by Contract annotations (@Requires/@Ensures/@Invariant)
        ContractSpec contractSpec = action.getContractSpec();
        Map<String, Object> contractOldValues = Map.of();
        if (!contractSpec.isEmpty()) {
            try {
                Map<String, Object> contractBindings = withRoleState(role, workingParams);
                contractValidator.validatePreconditions(contractSpec, contractBindings);
                contractValidator.validateInvariants(contractSpec, contractBindings);
                contractOldValues = contractValidator.snapshotOldValues(contractSpec, contractBindings);
            } catch (ContractViolationException cve) {
                logger.warn("Contract {} violation before action '{}': {}", cve.getContractKind(), action.getName(), cve.getClass().getName());
                throw new ActionExecutionException(
                    cve.getMessage(), cve, action.getName(), action.getType(),
                    ActionExecutionException.ErrorCategory.VALIDATION, false);
            }
        }

        // Resolve @InvariantCheck opt-in; the checker is created only when state
        // invariants are requested.
        InvariantCheckerHandle invariantChecker = null;
        InvariantCheck invariantCheckAnnotation =
            action.getMethod() == null ? null : getInvariantCheckAnnotation(role, action.getMethod());
        InvariantCheckerHandle.Factory invariantFactory = invariantCheckAnnotation != null
                && invariantCheckAnnotation.checkStateInvariants()
            ? InvariantCheckerHandle.Factory.discover() : null;
        if (invariantFactory != null) {
            invariantChecker = invariantFactory.create(
                role, invariantCheckAnnotation.strict());
        }
        // A second re-check right before consuming approval, covering anything the contract or
        // invariant steps could have affected.
        AccessGate.requireSameBinding(initialAccess, authorizeAction(action, role, workingParams));
        // Consume the approval token once all pre-dispatch checks passed.
        checkApproval(action, parameters, true);

        // Enforce the retrieval security policy on the action boundary; absent provider → no-op.
        Optional<RetrievalSpi> retrievalSpi = RetrievalSpi.find();
        if (retrievalSpi.isPresent() && context != null) {
            // Remove reserved retrieval output keys so only the provider can populate them.
            scrubRetrievalOutputKeys(context);
            try {
                retrievalSpi.get().enforce(action, role, workingParams, context);
            } finally {
                consumeRetrievalInputKeys(context);
            }
        }

        logger.debug("Executing action '{}' of type {}", action.getName(), action.getType());

        Map<String, Object> finalWorkingParams = workingParams;
        String finalCallerAgentId = callerAgentId;
        final long startTime = System.currentTimeMillis();

        TracedSpan tracedSpan = TracedResolver.open(
                action, role, finalWorkingParams);
        MeteredHandle metered = MeteredResolver.start(
                action, role);

        // Capture the fork parent on the dispatching thread, not from the worker
        // that later runs the primary body.
        KnowledgeScope.Lease parentKnowledgeLease =
                com.zalsavan.rag.KnowledgeScope.current().orElse(null) == actionScope
                        ? com.zalsavan.rag.KnowledgeScope.currentLease().orElse(null)
                        : null;
        Callable<Object> primaryExecution = () -> {
            // Each attempt forks the parent lease, and the inner call forks again, so retries and
            // the timed worker each hold and close their own lease.
            try (var workerLease = parentKnowledgeLease == null
                    ? null : parentKnowledgeLease.fork()) {
                return securityEnforcer.executeWithTimeout(action, role, () -> {
                    try (var invocationLease = workerLease == null
                            ? null : workerLease.fork()) {
                        // Re-checked inside the timeout/retry worker so each attempt, possibly on
                        // another thread, runs under its own fresh access binding.
                        AccessRequest checked = authorizeAction(action, role, finalWorkingParams);
                        AccessGate.requireSameBinding(initialAccess, checked);
                        return AccessGate.call(checked, () -> {
                            if (action.getType() == ActionType.LOCAL) {
                                return invokeDirectly(action, role, finalWorkingParams);
                            }
                            if (action.getType() == ActionType.LLM) {
                                logger.debug("LLM action '{}' — routing to LLMRoleExecutor "
                                        + "(framework-orchestrated)", action.getName());
                                // getOrDefault keeps LLM actions working even if a caller
                                // registered null or removed the LLM executor.
                                TypedActionExecutor llmExecutor = executors.getOrDefault(
                                        ActionType.LLM, new LLMRoleExecutor());
                                Object executorResult = llmExecutor.execute(
                                        action, role, finalWorkingParams, context);
                                return processWithActionResult(
                                        action, role, finalWorkingParams, executorResult);
                            }
                            TypedActionExecutor executor = executors.get(action.getType());
                            if (executor == null) {
                                throw new IllegalStateException(
                                        "No executor registered for action type: "
                                                + action.getType());
                            }
                            Object executorResult = executor.execute(
                                    action, role, finalWorkingParams, context);
                            return processWithActionResult(
                                    action, role, finalWorkingParams, executorResult);
                        });
                    }
                });
            }
        };
        try {
            Object result;
            try {
                result = applyResilience(action, role, primaryExecution);
            } catch (Exception primaryFailure) {
                // Access denials are never recovered; other failures may be recovered
                // through a declared @Fallback running on the same checked path.
                com.zalsavan.security.SecurityException.unauthorizedCause(primaryFailure).ifPresent(denied -> {
                    throw denied;
                });
                Object recovered = FallbackResolver.tryRecover(action, role, finalWorkingParams, primaryFailure,
                        primaryExecution::call, fallbackMethod -> {
                            // Before any fallback runs the original binding is re-verified, and a
                            // fallback method with its own access declaration is checked under the
                            // suffixed name "#fallback".
                            AccessGate.requireSameBinding(initialAccess,
                                    authorizeAction(action, role, finalWorkingParams));
                            AccessDeclaration declaration = AccessDeclaration.resolve(role, fallbackMethod, null);
                            if (declaration.declared()) {
                                toolDispatcher.accessGate().check(action.getName() + "#fallback",
                                        action.getType(), role, fallbackMethod, null,
                                        InvocationContext.dispatchPrincipal(principal), defaultScope);
                            }
                        });
                // With no fallback, the original failure propagates and is classified by the
                // catches below; metrics are recorded here because that path skips the success
                // bookkeeping.
                if (recovered == FallbackResolver.FALLBACK_NOT_FOUND) {
                    metered.recordFailure();
                    tracedSpan.recordFailure(primaryFailure);
                    throw primaryFailure;
                }
                if (logger.isInfoEnabled()) {
                    logger.info("Action '{}' recovered via @Fallback after primary failure ({})",
                            action.getName(), primaryFailure.getClass().getSimpleName());
                }
                result = recovered;
            }

            try {
                // Output guardrails run before post-conditions, so contracts validate the guarded
                // result rather than the raw one.
                result = OutputGuardrailEnforcer.enforce(action, role, result);
            } catch (com.zalsavan.guardrails.GuardrailViolationException gve) {
                throw new ActionExecutionException(
                        gve.getMessage(), gve, action.getName(),
                        action.getType(),
                        ActionExecutionException.ErrorCategory.VALIDATION, false);
            }

            logger.debug("Action '{}' executed successfully", action.getName());

            // Validate post-conditions if role implements ActionContract
            if (contract != null) {
                contract.validatePostConditions(action, result);
                contract.validateInvariants();
            }

            // Validate Design by Contract annotations (@Ensures/@Invariant after action)
            if (!contractSpec.isEmpty()) {
                try {
                    // The role's @State is read again, so postconditions see the state the action left.
                    Map<String, Object> stateAfter = withRoleState(role, finalWorkingParams);
                    contractValidator.validatePostconditions(
                        contractSpec, stateAfter, result, contractOldValues);
                    Map<String, Object> afterBindings = new HashMap<>(stateAfter);
                    // Invariants after the action see parameters plus the result under the key
                    // "result"; a parameter named "result" is overwritten here.
                    afterBindings.put("result", result);
                    contractValidator.validateInvariants(contractSpec, afterBindings);
                } catch (ContractViolationException cve) {
                    logger.warn("Contract {} violation after action '{}': {}", cve.getContractKind(), action.getName(), cve.getClass().getName());
                    throw new ActionExecutionException(
                        cve.getMessage(), cve, action.getName(), action.getType(),
                        ActionExecutionException.ErrorCategory.VALIDATION, false);
                }
            }

            // State-invariant check after action completion (gated by @InvariantCheck)
            if (invariantChecker != null) {
                try {
                    invariantChecker.checkStateInvariants();
                } catch (InvariantViolationException ive) {
                    logger.warn("Invariant violation after action '{}': {}", action.getName(), ive.getClass().getName());
                    throw new ActionExecutionException(
                        ive.getMessage(), ive, action.getName(), action.getType(),
                        ActionExecutionException.ErrorCategory.VALIDATION, false);
                }
            }

            // Check for @AfterAction hook after successful execution
            Method afterActionMethod = findAfterActionForAction(role.getClass(), action.getName());
            if (afterActionMethod != null) {
                result = invokeAfterAction(action, role, finalWorkingParams, result, afterActionMethod);
            }

            // SecurityEnforcer processes result after execution
            result = securityEnforcer.processResult(action, role, result);

            // SecurityEnforcer audits the execution
            final long durationMs = System.currentTimeMillis() - startTime;
            securityEnforcer.audit(action, role, finalCallerAgentId, finalWorkingParams, result, durationMs);

            metered.recordSuccess();
            tracedSpan.recordSuccess(result);
            return result;

        } catch (com.zalsavan.security.SecurityException se) {
            metered.recordFailure();
            tracedSpan.recordFailure(se);
            throw se;
        } catch (ValidationException ve) {
            metered.recordFailure();
            tracedSpan.recordFailure(ve);
            throw new ActionExecutionException(
                ve.getMessage(), ve, action.getName(), action.getType(),
                ActionExecutionException.ErrorCategory.VALIDATION, false);
        } catch (ActionExecutionException e) {
            metered.recordFailure();
            tracedSpan.recordFailure(e);
            throw e;
        } catch (ApprovalRequiredException e) {
            metered.recordFailure();
            tracedSpan.recordFailure(e);
            throw e;
        } catch (IllegalArgumentException e) {
            logger.error("Parameter error executing action '{}': errorType={}",
                        action.getName(), e.getClass().getName());
            metered.recordFailure();
            tracedSpan.recordFailure(e);
            throw new ActionExecutionException(
                "Parameter error: " + e.getMessage(), e,
                action.getName(), action.getType(),
                ActionExecutionException.ErrorCategory.PARAMETER);
        } catch (RuntimeException e) {
            // Reflection failures arriving wrapped in a RuntimeException are unwrapped so the
            // reported cause is the action body's exception.
            if (e.getCause() instanceof InvocationTargetException) {
                InvocationTargetException ite = (InvocationTargetException) e.getCause();
                logger.error("Invocation error executing action '{}': errorType={}",
                            action.getName(), ite.getClass().getName());
                metered.recordFailure();
                tracedSpan.recordFailure(ite);
                throw invocationFailure(action, ite);
            }
            metered.recordFailure();
            tracedSpan.recordFailure(e);
            throw e;
        } catch (InvocationTargetException ite) {
            logger.error("Invocation error executing action '{}': errorType={}",
                        action.getName(), ite.getClass().getName());
            metered.recordFailure();
            tracedSpan.recordFailure(ite);
            throw invocationFailure(action, ite);
        } catch (Exception e) {
            logger.error("Error executing action '{}': errorType={}",
                        action.getName(), e.getClass().getName());
            metered.recordFailure();
            tracedSpan.recordFailure(e);
            throw new ActionExecutionException(
                "Failed to execute action: " + action.getName(), e,
                action.getName(), action.getType(),
                ActionExecutionException.ErrorCategory.UNKNOWN);
        } finally {
            metered.close();
            tracedSpan.close();
        }
    }

    private Map<String, Object> enforceInputGuardrail(
            ActionMetadata action,
            Role role,
            Map<String, Object> parameters,
            AuditCapture audit) {
        try {
            Map<String, Object> guarded = InputGuardrailEnforcer.enforce(action, role, parameters);
            audit.parameters(auditSafeParameters(guarded));
            return guarded;
        } catch (com.zalsavan.guardrails.GuardrailViolationException gve) {
            throw new ActionExecutionException(
                    gve.getMessage(), gve, action.getName(), action.getType(),
                    ActionExecutionException.ErrorCategory.VALIDATION, false);
        }
    }

    /**
     * Keep the framework's reserved token key out of ordinary reflective action calls while
     * preserving it for declared parameters that intentionally model approval data. Only a
     * concrete approval token is removed; any other value remains visible for normal parameter
     * validation.
     */
    private static Map<String, Object> withoutFrameworkApprovalToken(
            ActionMetadata action, Map<String, Object> parameters) {
        // Only a real ApprovalToken under the reserved key is stripped, and only for
        // @ApprovalRequired actions without a declared parameter of that name; any other value
        // flows on to parameter validation.
        Object token = parameters.get(APPROVAL_TOKEN_KEY);
        Method method = action.getMethod();
        boolean approvalRequired = method != null
                && method.isAnnotationPresent(ApprovalRequired.class);
        boolean declaredParameter = action.getParameters().stream()
                .anyMatch(parameter -> APPROVAL_TOKEN_KEY.equals(parameter.getName()));
        if (!approvalRequired || !(token instanceof ApprovalToken) || declaredParameter) {
            return parameters;
        }
        var dispatchParameters = new LinkedHashMap<>(parameters);
        dispatchParameters.remove(APPROVAL_TOKEN_KEY);
        return dispatchParameters;
    }

    /**
     * Snapshot post-security parameters so a later step cannot rewrite an earlier
     * authorization binding.
     */
    private static Map<String, Object> immutableParameters(Map<String, Object> parameters) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
    }

    /**
     * Validate that an action requiring approval has been approved.
     * Checks for @ApprovalRequired annotation and validates approval token.
     *
     * @param action The action being executed
     * @param parameters The input parameters
     * @param consume Whether to consume the token (single-use enforcement)
     * @throws ApprovalRequiredException if approval is required but not granted
     */
    private void checkApproval(ActionMetadata action, Map<String, Object> parameters, boolean consume) {
        Method method = action.getMethod();
        if (method == null || !method.isAnnotationPresent(ApprovalRequired.class)) {
            return;
        }

        ApprovalRequired annotation = method.getAnnotation(ApprovalRequired.class);
        String actionName = action.getName();

        // Look for approval token in parameters under the reserved key
        if (!parameters.containsKey(APPROVAL_TOKEN_KEY)) {
            logger.warn("Action '{}' requires approval but no token provided. Reason: {}",
                actionName, annotation.reason());
            throw new ApprovalRequiredException(actionName, annotation.reason());
        }

        Object tokenObj = parameters.get(APPROVAL_TOKEN_KEY);

        if (!(tokenObj instanceof ApprovalToken)) {
            logger.warn("Action '{}' requires ApprovalToken but received: {}",
                actionName, tokenObj != null ? tokenObj.getClass().getSimpleName() : "null");
            throw new ApprovalRequiredException(actionName,
                "Invalid token type - expected ApprovalToken");
        }

        ApprovalToken token = (ApprovalToken) tokenObj;
        AgentPrincipal principal = InvocationContext.dispatchPrincipal(this.principal);
        if (principal == null) {
            logger.warn("Action '{}' requires approval but executor principal is not wired", actionName);
            throw new ApprovalRequiredException(actionName,
                    "Approval token cannot be bound: executor principal is not wired");
        }
        // Tokens are bound to one principal id and action name; a token issued for another agent
        // or action is rejected before its status is read.
        if (!token.matches(principal.id(), actionName)) {
            logger.warn("Action '{}' approval token binding rejected", actionName);
            throw new ApprovalRequiredException(actionName,
                    "Approval token is not bound to this agent and action");
        }
        // consume=false only peeks via isApproved; consume=true is the single-use step.
        boolean accepted = consume ? token.consume() : token.isApproved();

        if (!accepted) {
            // Expiry is reported before consumption, so an expired token that was also consumed
            // reports "expired".
            if (token.isExpired() || token.getStatus() == ApprovalToken.Status.EXPIRED) {
                logger.warn("Action '{}' approval token expired", actionName);
                throw new ApprovalRequiredException(actionName, "Approval token expired");
            }
            if (token.isConsumed()) {
                logger.warn("Action '{}' approval token already consumed", actionName);
                throw new ApprovalRequiredException(actionName, "Approval token already consumed");
            }
            logger.warn("Action '{}' approval token not authorized. Status: {}",
                actionName, token.getStatus());
            throw new ApprovalRequiredException(actionName, "Approval token not approved. Status: " + token.getStatus());
        }

        logger.info("Action '{}' approval validated", actionName);
    }

    /**
     * Invokes a @BeforeAction hook method before the action executes.
     * The BeforeAction method receives the ActionParams object, allowing the developer
     * to transform parameters before action execution.
     *
     * @param action The action being executed
     * @param role The role instance containing the hook method
     * @param parameters Original input parameters
     * @param beforeActionMethod The @BeforeAction hook method
     * @return Transformed parameters (may be the same as original)
     */
    private Map<String, Object> invokeBeforeAction(
            ActionMetadata action, Role role, Map<String, Object> parameters, Method beforeActionMethod) {

        logger.debug("Invoking BeforeAction '{}' for action '{}'",
                    beforeActionMethod.getName(), action.getName());

        try {
            beforeActionMethod.setAccessible(true);

            // Create ActionParams with original parameters
            ActionParams actionParams = new ActionParams(parameters, action.getName());

            // Invoke the BeforeAction hook with ActionParams
            beforeActionMethod.invoke(role, actionParams);

            // Return the potentially modified ActionParams
            Map<String, Object> transformedParams = actionParams.toMap();
            logger.debug("BeforeAction '{}' transformed {} parameter(s)",
                        beforeActionMethod.getName(), transformedParams.size());

            // Returns the live mutable map rather than the toMap() copy used for logging, so edits
            // the hook made after invoke are kept.
            return actionParams.getMutableMap();

        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            logger.error("BeforeAction '{}' failed for action '{}' with {}",
                        beforeActionMethod.getName(), action.getName(), cause.getClass().getSimpleName());
            throw new ActionExecutionException(
                "BeforeAction failed with " + cause.getClass().getSimpleName(),
                safeHookCause(cause),
                action.getName(), action.getType(),
                ActionExecutionException.ErrorCategory.INVOCATION, false);
        } catch (IllegalAccessException e) {
            logger.error("Cannot access BeforeAction '{}': {}",
                        beforeActionMethod.getName(), e.getClass().getName());
            throw new ActionExecutionException(
                "Cannot access BeforeAction method: " + beforeActionMethod.getName(),
                e, action.getName(), action.getType(),
                ActionExecutionException.ErrorCategory.INVOCATION, false);
        }
    }

    /**
     * Finds an @BeforeAction hook method for the given action.
     * Uses caching for performance.
     *
     * @param clazz The role class to search
     * @param actionName The action name to match
     * @return The @BeforeAction method, or null if not found
     */
    private Method findBeforeActionForAction(Class<?> clazz, String actionName) {
        // Key is class name plus action name; two classes with the same name in different class
        // loaders share one entry.
        String cacheKey = clazz.getName() + "#" + actionName;
        return beforeActionCache.computeIfAbsent(
                cacheKey, key -> scanBeforeAction(clazz, actionName))
                .orElse(null);
    }

    private Optional<Method> scanBeforeAction(Class<?> clazz, String actionName) {
        for (Class<?> current = clazz;
                current != null && current != Object.class;
                current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                BeforeActionSpec annotation = method.getAnnotation(BeforeActionSpec.class);
                if (annotation != null && annotation.value().equals(actionName)) {
                    Class<?>[] paramTypes = method.getParameterTypes();
                    // Only a one-argument hook taking exactly ActionParams matches; an annotated
                    // method with another signature is skipped silently and the scan continues
                    // upward.
                    if (paramTypes.length == 1 && paramTypes[0] == ActionParams.class) {
                        return Optional.of(method);
                    }
                }
            }
        }
        return NO_METHOD;
    }

    /**
     * Finds an @AfterAction hook method for the given action.
     * Uses caching for performance.
     *
     * @param clazz The role class to search
     * @param actionName The action name to match
     * @return The @AfterAction method, or null if not found
     */
    private Method findAfterActionForAction(Class<?> clazz, String actionName) {
        String cacheKey = clazz.getName() + "#" + actionName;
        return afterActionCache.computeIfAbsent(
                cacheKey, key -> scanAfterAction(clazz, actionName))
                .orElse(null);
    }

    private Optional<Method> scanAfterAction(Class<?> clazz, String actionName) {
        for (Class<?> current = clazz;
                current != null && current != Object.class;
                current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                AfterActionSpec annotation = method.getAnnotation(AfterActionSpec.class);
                if (annotation != null && annotation.value().equals(actionName)) {
                    Class<?>[] paramTypes = method.getParameterTypes();
                    // The two-argument form must declare its second parameter as exactly Object; a
                    // narrower type is not matched.
                    if (paramTypes.length == 2 && paramTypes[0] == ActionParams.class
                            && paramTypes[1] == Object.class) {
                        return Optional.of(method);
                    }
                    if (paramTypes.length == 1 && paramTypes[0] == ActionParams.class) {
                        return Optional.of(method);
                    }
                }
            }
        }
        return NO_METHOD;
    }

    /**
     * Invokes an @AfterAction hook method after the action executes.
     * The AfterAction method can receive ActionParams and optionally the result.
     * If the method returns non-null, that value replaces the action result.
     *
     * @param action The action being executed
     * @param role The role instance containing the hook method
     * @param parameters Original input parameters
     * @param result Action execution result
     * @param afterActionMethod The @AfterAction hook method
     * @return Processed result (either transformed by hook or original result)
     */
    private Object invokeAfterAction(
            ActionMetadata action, Role role, Map<String, Object> parameters,
            Object result, Method afterActionMethod) {

        logger.debug("Invoking AfterAction '{}' for action '{}'",
                    afterActionMethod.getName(), action.getName());

        try {
            afterActionMethod.setAccessible(true);

            // Create ActionParams with original parameters
            ActionParams actionParams = new ActionParams(parameters, action.getName());

            // Support two method signatures:
            // 1. @AfterAction("action") public void method(ActionParams params) -> returns void, uses original result
            // 2. @AfterAction("action") public Object method(ActionParams params, Object result) -> returns new result
            Object afterResult;
            Class<?>[] paramTypes = afterActionMethod.getParameterTypes();

            if (paramTypes.length == 2) {
                // Two-parameter method: (ActionParams, result)
                afterResult = afterActionMethod.invoke(role, actionParams, result);
            } else {
                // Single-parameter method: (ActionParams)
                afterResult = afterActionMethod.invoke(role, actionParams);
            }

            // If method returns non-null, use that as the new result
            if (afterResult != null && afterActionMethod.getReturnType() != void.class) {
                logger.debug("AfterAction '{}' modified result", afterActionMethod.getName());
                return afterResult;
            }

            // Otherwise, return original result
            return result;

        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            logger.error("AfterAction '{}' failed for action '{}': {}",
                        afterActionMethod.getName(), action.getName(), cause.getClass().getName());
            throw new ActionExecutionException(
                "AfterAction failed: " + cause.getMessage(),
                cause instanceof Exception ? (Exception) cause : e,
                action.getName(), action.getType(),
                ActionExecutionException.ErrorCategory.INVOCATION, false);
        } catch (IllegalAccessException e) {
            logger.error("Cannot access AfterAction '{}': {}",
                        afterActionMethod.getName(), e.getClass().getName());
            throw new ActionExecutionException(
                "Cannot access AfterAction method: " + afterActionMethod.getName(),
                e, action.getName(), action.getType(),
                ActionExecutionException.ErrorCategory.INVOCATION, false);
        }
    }

    /**
     * Apply @Resilience (retry / timeout / bulkhead / rate limit / circuit breaker) around the
     * actual execution. Resilience resolution is method-level first, then class-level, then the
     * role's {@link ResilienceConfig}.
     */
    private Object applyResilience(ActionMetadata action, Object target, Callable<Object> primary)
            throws Exception {
        // Method-level @Resilience first, then the class-wide form.
        java.lang.reflect.Method actionMethod = action.getMethod();
        Resilience r = actionMethod != null
            ? actionMethod.getAnnotation(Resilience.class) : null;
        if (r == null) {
            // Class-level @Resilience is read only from the target's own class via getAnnotation;
            // a superclass annotation applies only if @Resilience is @Inherited.
            r = target.getClass().getAnnotation(Resilience.class);
        }
        RetryPolicy policy;
        int timeoutMs;
        if (r != null) {
            // maxAttempts of 0 or less means no retry.
            boolean hasRetry = r.retry().maxAttempts() > 0;
            timeoutMs = r.timeout();
            policy = hasRetry
                ? RetryPolicy.from(r.retry())
                : RetryPolicy.builder().maxAttempts(1).build();
        } else {
            ResilienceConfig cfg =
                (target instanceof Role agent) ? agent.getResilienceConfig() : null;
            if (cfg == null || cfg.isEmpty()) {
                return primary.call();
            }
            timeoutMs = cfg.timeoutMs();
            policy = cfg.retry() != null
                ? cfg.retry()
                : RetryPolicy.builder().maxAttempts(1).build();
        }
        // The breaker of an action outlives the call and counts each failing attempt; an open one
        // refuses the attempt without running the body.
        Resilience.CircuitBreaker cb = r != null ? r.circuitBreaker() : null;
        ResilienceStrategy breaker = cb != null && cb.enabled()
            ? circuitBreakers.computeIfAbsent(action.getName(), name -> ResilienceStrategy
                .builder().circuitBreaker(cb.failureThreshold(), Duration.ofSeconds(30)).build())
            : null;
        ResilienceRequest.Builder<Object> request = ResilienceRequest.<Object>builder()
            .operationId(action.getName())
            .operation(AgentContext.wrap(breaker == null ? primary : () -> breaker.execute(primary)))
            .retryPolicy(policy)
            .timeout(timeoutMs);
        if (r != null && r.maxConcurrent() > 0) {
            request.bulkhead(r.maxConcurrent());
        }
        if (r != null && r.rateLimit().enabled()) {
            request.rateLimit(r.rateLimit().maxRequests(), (int) r.rateLimit().windowMs());
        }
        return resilienceExecutor.execute(request.build());
    }

    /**
     * Invoke a LOCAL action using the {@link ActionHandler} attached to the action;
     * fall back to Java reflection only when no handler is attached.
     */
    private Object invokeDirectly(ActionMetadata action, Role role,
                                  Map<String, Object> parameters)
            throws InvocationTargetException, IllegalAccessException {
        ActionHandler handler = action.getHandler();
        if (handler != null) {
            try {
                return handler.invoke(parameters);
            } catch (VirtualMachineError fatal) {
                throw fatal;
            } catch (Exception | Error e) {
                // Handler exceptions are wrapped as InvocationTargetException so handler and
                // reflective paths share one error path; VirtualMachineError is excluded and
                // propagates as-is.
                throw new InvocationTargetException(e);
            }
        }

        // Reflection fallback (no ActionHandler attached).
        Method method = action.getMethod();
        method.setAccessible(true);

        Object[] args = buildArguments(action, parameters);
        // Reflective fallback assumes getMethod() is non-null when no handler is attached;
        // otherwise this throws NullPointerException.
        return method.invoke(role, args);
    }

    /**
     * Process action execution result with ActionResult parameter support.
     * If the method has an ActionResult parameter, invokes the method again to process the result.
     *
     * @param action The action metadata
     * @param role The role instance
     * @param parameters Original input parameters
     * @param executorResult The result from the executor
     * @return Final processed result
     */
    private Object processWithActionResult(ActionMetadata action, Role role,
                                           Map<String, Object> parameters, Object executorResult)
            throws InvocationTargetException, IllegalAccessException {
        Method method = action.getMethod();

        if (method == null) {
            // No method to reflect on - result feedback processing not possible
            return executorResult;
        }

        // Check if method has an ActionResult parameter
        Parameter[] methodParams = method.getParameters();
        int actionResultIndex = -1;

        for (int i = 0; i < methodParams.length; i++) {
            if (methodParams[i].getType() == ActionResult.class) {
                actionResultIndex = i;
                break;
            }
        }

        // If no ActionResult parameter, return executor result as-is
        if (actionResultIndex == -1) {
            return executorResult;
        }

        // Second pass: invoke method with actual execution result
        logger.debug("Action '{}' has ActionResult parameter, invoking method for result processing",
                    action.getName());

        Object[] args = buildArgumentsWithActionResult(action, parameters, executorResult, actionResultIndex);

        method.setAccessible(true);
        Object processedResult = method.invoke(role, args);

        // If method returns ActionResult, extract value; otherwise return as-is
        if (processedResult instanceof ActionResult) {
            return ((ActionResult) processedResult).getValue();
        }

        return processedResult;
    }

    /**
     * Object-target counterpart of
     * {@link #processWithActionResult(ActionMetadata, Role, Map, Object)}:
     * invokes the method on the supplied {@code target} rather than a {@code Role}.
     */
    private Object processWithActionResultOnObject(ActionMetadata action, Object target,
                                                   Map<String, Object> parameters, Object executorResult)
            throws InvocationTargetException, IllegalAccessException {
        Method method = action.getMethod();

        if (method == null) {
            // No method to reflect on
            return executorResult;
        }

        Parameter[] methodParams = method.getParameters();
        int actionResultIndex = -1;

        for (int i = 0; i < methodParams.length; i++) {
            if (methodParams[i].getType() == ActionResult.class) {
                actionResultIndex = i;
                break;
            }
        }

        if (actionResultIndex == -1) {
            return executorResult;
        }

        logger.debug("Action '{}' has ActionResult parameter, invoking method on target for result processing",
                    action.getName());

        Object[] args = buildArgumentsWithActionResult(action, parameters, executorResult, actionResultIndex);

        method.setAccessible(true);
        Object processedResult = method.invoke(target, args);

        if (processedResult instanceof ActionResult) {
            return ((ActionResult) processedResult).getValue();
        }

        return processedResult;
    }

    /**
     * Build method arguments including synthetic ActionResult parameter.
     *
     * @param action The action metadata
     * @param parameters Original input parameters
     * @param executorResult The result from the executor
     * @param actionResultIndex Index of the ActionResult parameter in the method signature
     * @return Array of method arguments
     */
    private Object[] buildArgumentsWithActionResult(ActionMetadata action, Map<String, Object> parameters,
                                                     Object executorResult, int actionResultIndex) {
        Method method = action.getMethod();
        Parameter[] methodParams = method.getParameters();
        Object[] args = new Object[methodParams.length];

        // Get metadata parameters to map names
        List<ParamSpec> paramSpec = action.getParameters();

        int metadataIndex = 0;
        for (int i = 0; i < methodParams.length; i++) {
            // Metadata parameter specs are consumed in order while skipping the ActionResult slot;
            // e.g. method (a, ActionResult, b) maps spec 0 to index 0 and spec 1 to index 2.
            if (i == actionResultIndex) {
                // Inject synthetic ActionResult parameter
                args[i] = new ActionResult(executorResult);
            } else {
                // Map regular parameter from metadata
                if (metadataIndex < paramSpec.size()) {
                    ParamSpec param = paramSpec.get(metadataIndex);
                    String paramName = param.getName();

                    Object value = parameters.get(paramName);

                    // Handle optional parameters with default values
                    if (value == null && param.isOptional() && param.hasDefaultValue()) {
                        value = parseDefaultValue(param.getDefaultValue(), param.getType());
                    }

                    // Type conversion if needed
                    if (value != null) {
                        value = convertType(value, param.getType());
                    }

                    args[i] = value;
                    metadataIndex++;
                }
            }
        }

        return args;
    }

    /**
     * Builds method arguments from parameters map using metadata.
     *
     * <p>Supports POJO parameter detection: If a method has a single parameter that is a POJO
     * (not a simple type), this method constructs the POJO instance from the flattened
     * parameters map.
     *
     * @param action The action metadata
     * @param parameters Input parameters
     * @return Method arguments
     */
    private Object[] buildArguments(ActionMetadata action, Map<String, Object> parameters) {
        List<ParamSpec> paramSpec = action.getParameters();
        Object[] args = new Object[paramSpec.size()];

        // POJO parameter detection logic
        if (paramSpec.size() == 1) {
            ParamSpec param = paramSpec.get(0);
            Class<?> paramType = param.getType();
            String paramName = param.getName();

            // Same-type direct reuse: when callers pass the POJO instance
            // straight through under the param's own name, inject it verbatim.
            Object singleValue = parameters.get(paramName);
            // A value already of the parameter's type under its own name is passed through
            // unconverted, which skips the map-to-POJO path.
            if (singleValue != null && paramType.isInstance(singleValue)) {
                args[0] = singleValue;
                return args;
            }

            // If the parameter type is a POJO (not a simple type like String, Integer, etc.),
            // construct it from the flattened parameters map
            if (!TypeConverter.isSimpleType(paramType)) {
                try {
                    Object pojo = TypeConverter.convertMapToPojo(parameters, paramType);
                    args[0] = pojo;
                    return args;
                } catch (IllegalArgumentException e) {
                    // POJO construction failed - report which type and action were involved
                    throw new IllegalArgumentException(
                        "Failed to convert parameters to " + paramType.getSimpleName() +
                        " for action '" + action.getName() + "': " + e.getMessage(), e);
                }
            }
        }

        // Standard per-parameter mapping using metadata names

        for (int i = 0; i < paramSpec.size(); i++) {
            ParamSpec param = paramSpec.get(i);
            String paramName = param.getName();

            Object value = parameters.get(paramName);

            // Handle optional parameters with default values
            if (value == null && param.isOptional()) {
                if (param.hasDefaultValue()) {
                    value = parseDefaultValue(param.getDefaultValue(), param.getType());
                }
            } else if (value == null && !param.isOptional()) {
                throw new IllegalArgumentException(
                    "Required parameter missing: " + paramName);
            }

            // Type conversion if needed
            if (value != null) {
                value = convertType(value, param.getType());
            }

            args[i] = value;
        }

        return args;
    }

    /**
     * Parses default value string to proper type.
     */
    private Object parseDefaultValue(String defaultValue, Class<?> targetType) {
        // Empty default text means no default, not an empty value.
        if (defaultValue == null || defaultValue.isEmpty()) {
            return null;
        }
        // Delegate to TypeConverter for consistent type conversion
        return TypeConverter.convert(defaultValue, targetType);
    }

    /**
     * Converts value to target type if needed.
     * Delegates to {@link TypeConverter}.
     */
    private Object convertType(Object value, Class<?> targetType) {
        return TypeConverter.convert(value, targetType);
    }

    /**
     * Executes an action with an empty execution context.
     *
     * @param action The action to execute
     * @param role The role to execute the action on
     * @param parameters The input parameters
     * @return The execution result
     */
    public Object execute(ActionMetadata action, Role role, Map<String, Object> parameters) {
        return execute(action, role, parameters, new HashMap<>());
    }

    /**
     * Execute an action with parameters and optional execution context.
     *
     * <p>This method supports both Role-based and POJO-based targets. Role targets are
     * delegated to the Role-specific overload. For POJO targets, it runs the lifecycle
     * hooks (if present) and dispatch.
     *
     * @param action The action to execute
     * @param target The target object (Role or POJO)
     * @param parameters The input parameters
     * @param context Execution context (may be null)
     * @return The execution result
     * @throws IllegalArgumentException if action or target is null
     * @throws ActionExecutionException if action execution fails
     */
    public Object execute(ActionMetadata action, Object target, Map<String, Object> parameters,
                          Map<String, Object> context) {
        try {
            return executeObjectDispatch(action, target, parameters, context);
        } finally {
            // The knowledge-scope input applies to one dispatch only.
            consumeKnowledgeScopeInput(context);
        }
    }

    private Object executeObjectDispatch(ActionMetadata action, Object target,
            Map<String, Object> parameters, Map<String, Object> context) {
        // Validate inputs
        if (action == null) {
            throw new IllegalArgumentException("Action cannot be null");
        }
        if (target == null) {
            throw new IllegalArgumentException("Target cannot be null");
        }
        // If target is a Role, delegate to the Role-specific method
        if (target instanceof Role) {
            return execute(action, (Role) target, parameters, context);
        }
        parameters = parameters == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parameters);
        AccessRequest entryAccess = authorizeAction(action, target, parameters);

        Accountability accountability = requireAccountabilityWiring();
        Map<String, Object> input = parameters;

        CallFrame actionKey = new CallFrame(target, action.getName());
        Set<CallFrame> callStack = ACTION_CALL_STACK.get();
        if (callStack.contains(actionKey)) {
            throw new ActionExecutionException(
                "Circular dependency detected: action '" + action.getName() +
                "' is already in the call stack.",
                null, action.getName(), action.getType(),
                ActionExecutionException.ErrorCategory.VALIDATION, false);
        }
        callStack.add(actionKey);
        AuditCapture audit = new AuditCapture(Map.of());
        Object result = null;
        Throwable error = null;
        try {
            audit.parameters(auditSafeParameters(parameters));
            result = AccessGate.call(entryAccess,
                    () -> executeInternalForObject(action, target, input, context, audit));
            return result;
        } catch (RuntimeException | Error failure) {
            error = failure;
            throw failure;
        } catch (Exception failure) {
            var wrapped = new IllegalStateException(failure);
            error = wrapped;
            throw wrapped;
        } finally {
            callStack.remove(actionKey);
            if (callStack.isEmpty()) {
                ACTION_CALL_STACK.remove();
            }
            recordLiability(accountability, action, audit.parameters(), result, error);
        }
    }

    /** The role's {@code @State} values, for contract bindings, with the call's parameters over them. */
    private static Map<String, Object> withRoleState(Role role, Map<String, Object> params) {
        Map<String, Object> bindings = new HashMap<>();
        RoleSpecExtractor.extractStateValues(role).stream().filter(v -> v.value() != null)
            .forEach(v -> bindings.put(v.name(), v.value()));
        bindings.putAll(params);
        return bindings;
    }

    private Object executeInternalForObject(
            ActionMetadata action,
            Object target,
            Map<String, Object> parameters,
            Map<String, Object> context,
            AuditCapture audit) {
        // Snapshot the knowledge scope handed in for this dispatch.
        Object scopeValue = (context == null) ? null : context.get("_rag_knowledge_scope");
        com.zalsavan.rag.KnowledgeScope actionScope =
                (scopeValue instanceof com.zalsavan.rag.KnowledgeScope)
                        ? (com.zalsavan.rag.KnowledgeScope) scopeValue : null;

        AccessRequest initialAccess = authorizeAction(action, target, parameters);

        checkApproval(action, parameters, false);
        String callerAgentId = InvocationContext.current()
                .map(c -> c.actor().id())
                .orElse(null);

        Map<String, Object> workingParams = withoutFrameworkApprovalToken(
                action, parameters);

        // Step 1: @BeforeAction hook
        Method beforeActionMethod = findBeforeActionForAction(target.getClass(), action.getName());
        if (beforeActionMethod != null) {
            workingParams = invokeHookOnObject(action, target, workingParams, beforeActionMethod, "BeforeAction");
        }

        try {
            workingParams = InputGuardrailEnforcer.enforceForTarget(action, target, workingParams);
        } catch (com.zalsavan.guardrails.GuardrailViolationException gve) {
            throw new ActionExecutionException(
                    gve.getMessage(), gve, action.getName(),
                    action.getType(),
                    ActionExecutionException.ErrorCategory.VALIDATION, false);
        }
        // requireHonored runs before the security enforcer rewrites parameters.
        securityEnforcer.requireHonored(action, target);
        workingParams = immutableParameters(
                securityEnforcer.processParameters(action, target, workingParams));
        audit.parameters(auditSafeParameters(workingParams));

        AccessGate.requireSameBinding(initialAccess, authorizeAction(action, target, workingParams));

        // The caller's original reference, possibly null, is kept for retrieval; the local
        // substitute map only serves MCP detection and executors.
        Map<String, Object> callerContext = context;
        if (context == null) {
            context = new HashMap<>();
        }

        // Step 2: parameter and auth-configuration validation
        boolean isMcpToolExecution = action.getType() == ActionType.MCP_TOOL
                && context.get("mcpToolName") != null;
        if (!isMcpToolExecution) {
            ActionValidator.validateParameters(action, workingParams);
        }
        ActionValidator.validateAuthConfiguration(action);

        // Validate Design by Contract annotations (@Requires/@Invariant before action)
        ContractSpec contractSpec = action.getContractSpec();
        Map<String, Object> contractOldValues = Map.of();
        if (!contractSpec.isEmpty()) {
            try {
                contractValidator.validatePreconditions(contractSpec, workingParams);
                contractValidator.validateInvariants(contractSpec, workingParams);
                contractOldValues = contractValidator.snapshotOldValues(contractSpec, workingParams);
            } catch (ContractViolationException cve) {
                logger.warn("Contract {} violation before action '{}': {}",
                        cve.getContractKind(), action.getName(), cve.getClass().getName());
                throw new ActionExecutionException(
                    cve.getMessage(), cve, action.getName(), action.getType(),
                    ActionExecutionException.ErrorCategory.VALIDATION, false);
            }
        }

        AccessGate.requireSameBinding(initialAccess, authorizeAction(action, target, workingParams));

        // Step 3 – Full approval check (consumes token)
        checkApproval(action, parameters, true);

        applyRetrieval(action, target, workingParams, callerContext);

        logger.debug("Executing action '{}' of type {} on target {}",
                    action.getName(), action.getType(), target.getClass().getSimpleName());

        Map<String, Object> finalWorkingParams = workingParams;
        Map<String, Object> finalContractOldValues = contractOldValues;
        final long startTime = System.currentTimeMillis();
        try {
            // Resilience wrapping + dispatch (POJO variant)
            Map<String, Object> invocationContext = context;
            KnowledgeScope.Lease parentKnowledgeLease =
                    KnowledgeScope.current().orElse(null) == actionScope
                            ? KnowledgeScope.currentLease().orElse(null)
                            : null;
            Object result = applyResilience(action, target,
                () -> {
                    try (var workerLease = parentKnowledgeLease == null
                            ? null
                            : parentKnowledgeLease.fork()) {
                        return securityEnforcer.executeWithTimeout(
                            action, target, () -> {
                                try (var invocationLease = workerLease == null
                                        ? null
                                        : workerLease.fork()) {
                                    return invokeCheckedOnObject(
                                        action,
                                        target,
                                        initialAccess,
                                        finalWorkingParams,
                                        invocationContext
                                    );
                                }
                            }
                        );
                    }
                }
            );

            logger.debug("Action '{}' executed successfully on target {}",
                        action.getName(), target.getClass().getSimpleName());

            try {
                result = OutputGuardrailEnforcer.enforceForTarget(
                        action, target, result);
            } catch (com.zalsavan.guardrails.GuardrailViolationException gve) {
                throw new ActionExecutionException(
                        gve.getMessage(), gve, action.getName(),
                        action.getType(),
                        ActionExecutionException.ErrorCategory.VALIDATION, false);
            }

            if (!contractSpec.isEmpty()) {
                try {
                    contractValidator.validatePostconditions(
                        contractSpec, finalWorkingParams, result, finalContractOldValues);
                    Map<String, Object> afterBindings = new HashMap<>(finalWorkingParams);
                    afterBindings.put("result", result);
                    contractValidator.validateInvariants(contractSpec, afterBindings);
                } catch (ContractViolationException cve) {
                    logger.warn("Contract {} violation after action '{}': {}",
                            cve.getContractKind(), action.getName(), cve.getClass().getName());
                    throw new ActionExecutionException(
                        cve.getMessage(), cve, action.getName(), action.getType(),
                        ActionExecutionException.ErrorCategory.VALIDATION, false);
                }
            }

            // Step 5: @AfterAction hook
            Method afterActionMethod = findAfterActionForAction(target.getClass(), action.getName());
            if (afterActionMethod != null) {
                result = invokeAfterHookOnObject(action, target, finalWorkingParams, result, afterActionMethod);
            }

            // Step 6: SecurityEnforcer processes result
            result = securityEnforcer.processResult(action, target, result);

            final long durationMs = System.currentTimeMillis() - startTime;
            // Step 7: SecurityEnforcer audits the execution
            securityEnforcer.audit(action, target, callerAgentId, finalWorkingParams, result, durationMs);

            return result;

        } catch (com.zalsavan.exceptions.ActionExecutionException e) {
            throw e;
        } catch (com.zalsavan.exceptions.ApprovalRequiredException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            logger.error("Parameter error executing action '{}': errorType={}",
                        action.getName(), e.getClass().getName());
            throw new ActionExecutionException(
                "Parameter error: " + e.getMessage(), e,
                action.getName(), action.getType(),
                ActionExecutionException.ErrorCategory.PARAMETER);
        } catch (RuntimeException e) {
            if (e.getCause() instanceof InvocationTargetException) {
                InvocationTargetException ite = (InvocationTargetException) e.getCause();
                logger.error("Invocation error executing action '{}': errorType={}",
                            action.getName(), ite.getClass().getName());
                throw invocationFailure(action, ite);
            }
            throw e;
        } catch (InvocationTargetException ite) {
            logger.error("Invocation error executing action '{}': errorType={}",
                        action.getName(), ite.getClass().getName());
            throw invocationFailure(action, ite);
        } catch (Exception e) {
            logger.error("Error executing action '{}': errorType={}",
                        action.getName(), e.getClass().getName());
            throw new ActionExecutionException(
                "Failed to execute action: " + action.getName(), e,
                action.getName(), action.getType(),
                ActionExecutionException.ErrorCategory.UNKNOWN);
        }
    }

    /**
     * Enforce the retrieval security policy on the POJO/object path, matching the
     * Role-typed dispatch.
     *
     * <p>The SPI lookup short-circuits to a no-op when no provider is present.
     *
     * <p>Fail-closed: when the provider IS present but the policy denies,
     * the {@code IllegalArgumentException} from {@code enforce(...)} is converted to
     * an {@link ActionExecutionException} with category VALIDATION.
     */
    private void applyRetrieval(
            ActionMetadata action, Object target,
            Map<String, Object> workingParams, Map<String, Object> context) {
        Optional<RetrievalSpi> retrievalSpi = RetrievalSpi.find();
        if (retrievalSpi.isEmpty() || context == null) {
            return;
        }
        // Remove reserved retrieval output keys so only the provider can populate them.
        scrubRetrievalOutputKeys(context);
        try {
            retrievalSpi.get().enforce(action, target, workingParams, context);
        } catch (IllegalArgumentException e) {
            throw new ActionExecutionException(
                    e.getMessage(), e, action.getName(), action.getType(),
                    ActionExecutionException.ErrorCategory.VALIDATION, false);
        } finally {
            consumeRetrievalInputKeys(context);
        }
    }

    /**
     * Scrub the reserved retrieval OUTPUT keys from a (possibly stateful) context map:
     *   - {@code _rag_context}            : injected context.
     *   - {@code _rag_document_count}     : document count.
     *   - {@code _rag_stale_fallback}     : stale-fallback indicator.
     *   - {@code _rag_context_truncated}  : truncation indicator.
     *   - {@code _rag_knowledge_usage}    : knowledge usage.
     * The scope INPUT key is not removed here.
     */
    private static void scrubRetrievalOutputKeys(Map<String, Object> context) {
        context.remove("_rag_context");
        context.remove("_rag_document_count");
        context.remove("_rag_stale_fallback");
        context.remove("_rag_context_truncated");
        context.remove("_rag_knowledge_usage");
    }

    /**
     * Clear the retrieval INPUT keys from the shared context after the retrieval SPI
     * saw them for one dispatch.
     */
    private static void consumeRetrievalInputKeys(Map<String, Object> context) {
        context.remove("_rag_resolved_source_paths");
        context.remove("_rag_knowledge_scope");
    }

    private static void consumeKnowledgeScopeInput(Map<String, Object> context) {
        if (context == null) {
            return;
        }
        if (context.containsKey("_rag_knowledge_scope")) {
            context.remove("_rag_knowledge_scope");
        }
    }

    private Object invokeCheckedOnObject(
            ActionMetadata action,
            Object target,
            AccessRequest initialAccess,
            Map<String, Object> workingParams,
            Map<String, Object> invocationContext) throws Exception {
        AccessRequest checked = authorizeAction(action, target, workingParams);
        AccessGate.requireSameBinding(initialAccess, checked);
        return AccessGate.call(checked, () -> {
            if (action.getType() == ActionType.LOCAL) {
                return invokeDirectlyOnObject(action, target, workingParams);
            }
            if (action.getType() == ActionType.LLM) {
                logger.debug("LLM action '{}' — routing to LLMRoleExecutor "
                        + "(framework-orchestrated)", action.getName());
                TypedActionExecutor llmExecutor = executors.getOrDefault(
                        ActionType.LLM, new LLMRoleExecutor());
                Object executorResult = llmExecutor.execute(
                        action, null, workingParams, invocationContext);
                return processWithActionResultOnObject(
                    action, target, workingParams, executorResult);
            }
            TypedActionExecutor executor = executors.get(action.getType());
            if (executor == null) {
                throw new IllegalStateException(
                    "No executor registered for action type: " + action.getType());
            }
            // Unlike the Role path, non-LLM executor results are returned without ActionResult
            // feedback processing.
            return executor.execute(action, null, workingParams, invocationContext);
        });
    }

    /**
     * Invoke a LOCAL action on the POJO target — handler-first, reflection
     * fallback parallel to {@link #invokeDirectly(ActionMetadata, Role, Map)}.
     */
    private Object invokeDirectlyOnObject(ActionMetadata action, Object target,
                                           Map<String, Object> parameters)
            throws InvocationTargetException, IllegalAccessException {
        ActionHandler handler = action.getHandler();
        if (handler != null) {
            try {
                return handler.invoke(parameters);
            } catch (VirtualMachineError fatal) {
                throw fatal;
            } catch (Exception | Error e) {
                throw new InvocationTargetException(e);
            }
        }
        Method method = action.getMethod();
        method.setAccessible(true);
        Object[] args = buildArguments(action, parameters);
        return method.invoke(target, args);
    }

    /**
     * Invokes a single-parameter (ActionParams) hook on a POJO target and returns the
     * parameters map, possibly modified by the hook.
     *
     * @param action The action being executed
     * @param target The POJO target instance
     * @param parameters Current working parameters
     * @param hookMethod The hook method to invoke
     * @param hookType hook name used in error messages
     * @return potentially modified parameters
     */
    private Map<String, Object> invokeHookOnObject(
            ActionMetadata action, Object target, Map<String, Object> parameters,
            Method hookMethod, String hookType) {

        logger.debug("Invoking {} '{}' for action '{}'", hookType, hookMethod.getName(), action.getName());

        try {
            hookMethod.setAccessible(true);

            // Create ActionParams with current parameters
            ActionParams actionParams = new ActionParams(parameters, action.getName());

            // Single-parameter: BeforeAction (ActionParams) → returns transformed parameters
            hookMethod.invoke(target, actionParams);
            return actionParams.getMutableMap();

        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw new ActionExecutionException(
                hookType + " failed with " + cause.getClass().getSimpleName(),
                safeHookCause(cause),
                action.getName(), action.getType(),
                ActionExecutionException.ErrorCategory.INVOCATION, false);
        } catch (IllegalAccessException e) {
            throw new ActionExecutionException(
                "Cannot access " + hookType + " method: " + hookMethod.getName(),
                e, action.getName(), action.getType(),
                ActionExecutionException.ErrorCategory.INVOCATION, false);
        }
    }

    private static ActionExecutionException invocationFailure(
            ActionMetadata action, InvocationTargetException failure) {
        Throwable body = failure.getCause() != null ? failure.getCause() : failure;
        if (body instanceof VirtualMachineError fatal) {
            throw fatal;
        }
        return new ActionExecutionException(invocationMessage(action, body), body,
                action.getName(), action.getType(),
                ActionExecutionException.ErrorCategory.INVOCATION);
    }

    private static String invocationMessage(ActionMetadata action, Throwable body) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable root = body;
        // The identity set stops on cyclic cause chains; the last distinct cause supplies the
        // message.
        for (Throwable cause = body; cause != null && seen.add(cause); cause = cause.getCause()) {
            // A Java or framework SecurityException anywhere in the chain yields only a generic
            // message so denial detail is not exposed.
            if (cause instanceof SecurityException
                    || cause instanceof com.zalsavan.security.SecurityException) {
                return "Failed to execute action: " + action.getName();
            }
            root = cause;
        }
        var type = root.getClass().getSimpleName().isEmpty()
                ? root.getClass().getName() : root.getClass().getSimpleName();
        var message = root.getMessage() == null ? ""
                : PII_AUDIT_SANITIZER.sanitize(root.getMessage()
                        .replaceAll("\\p{Cf}+", "")
                        .replaceAll("[\\p{IsWhite_Space}\\p{Cc}]+", " ")
                        .strip());
        if (message.length() > FAILURE_MESSAGE_LIMIT) {
            // Truncation avoids splitting a surrogate pair: if char 199 is a high surrogate the
            // cut is at 199, else at 200, then "..." is appended.
            var end = Character.isHighSurrogate(message.charAt(FAILURE_MESSAGE_LIMIT - 1))
                    ? FAILURE_MESSAGE_LIMIT - 1 : FAILURE_MESSAGE_LIMIT;
            message = message.substring(0, end) + "...";
        }
        return message.isEmpty() ? type : type + ": " + message;
    }

    private static final int FAILURE_MESSAGE_LIMIT = 200;

    private static Exception safeHookCause(Throwable cause) {
        // Hook failures surface only as their class name; unauthorized causes become a fresh
        // generic denial so no hook message text escapes.
        if (com.zalsavan.security.SecurityException.unauthorizedCause(cause).isPresent()) {
            return new com.zalsavan.security.SecurityException(
                    com.zalsavan.security.SecurityException.ViolationType.UNAUTHORIZED,
                    "Hook action execution denied");
        }
        return new IllegalStateException("Hook failed with " + (cause == null
                ? "unknown error" : cause.getClass().getSimpleName()));
    }

    /**
     * Invokes an @AfterAction hook on a POJO target.
     * If the hook returns a non-null value, that value replaces the action result.
     * If the hook returns null or void, the original result is preserved.
     *
     * @param action The action being executed
     * @param target The POJO target instance
     * @param parameters Input parameters
     * @param result Action execution result
     * @param afterMethod The @AfterAction hook method
     * @return Hook's non-null return value, or the original result if hook returns void/null
     */
    private Object invokeAfterHookOnObject(
            ActionMetadata action, Object target, Map<String, Object> parameters,
            Object result, Method afterMethod) {

        logger.debug("Invoking AfterAction '{}' for action '{}'", afterMethod.getName(), action.getName());

        try {
            afterMethod.setAccessible(true);

            ActionParams actionParams = new ActionParams(parameters, action.getName());
            Class<?>[] paramTypes = afterMethod.getParameterTypes();
            Object afterResult;

            if (paramTypes.length == 2) {
                // Two-parameter: (ActionParams, result)
                afterResult = afterMethod.invoke(target, actionParams, result);
            } else {
                // Single-parameter: (ActionParams)
                afterResult = afterMethod.invoke(target, actionParams);
            }

            if (afterResult == null || afterMethod.getReturnType() == void.class) {
                return result;
            }

            return afterResult;

        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw new ActionExecutionException(
                "AfterAction failed: " + cause.getMessage(),
                cause instanceof Exception ? (Exception) cause : e,
                action.getName(), action.getType(),
                ActionExecutionException.ErrorCategory.INVOCATION, false);
        } catch (IllegalAccessException e) {
            throw new ActionExecutionException(
                "Cannot access AfterAction method: " + afterMethod.getName(),
                e, action.getName(), action.getType(),
                ActionExecutionException.ErrorCategory.INVOCATION, false);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // External tool dispatch
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Exposes the configured tool dispatcher.
     */
    public ToolMethodDispatcher getToolDispatcher() {
        return toolDispatcher;
    }

    public Object executeExternalTool(String toolName, Map<String, Object> args) {
        try {
            logger.debug("Executing external tool '{}' with {} arg(s)", toolName, args == null ? 0 : args.size());
            return toolDispatcher.dispatch(toolName, args);
        } catch (GuardrailViolationException e) {
            throw new ActionExecutionException(
                e.getMessage(), e, toolName, ActionType.LOCAL,
                ActionExecutionException.ErrorCategory.VALIDATION, false
            );
        } catch (ActionExecutionException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (ToolTimeoutException e) {
            logger.warn("External tool '{}' timed out{}",
                toolName,
                e.getDeadline() != null ? " after " + e.getDeadline().toMillis() + "ms" : "");
            throw e;
        } catch (IdempotencyException e) {
            throw e;
        } catch (Exception e) {
            logger.error("External tool '{}' failed: {}", toolName, e.getClass().getName());
            throw new ActionExecutionException("External tool execution failed: " + toolName, e);
        }
    }

    private static Map<String, Object> auditSafeParameters(Map<String, Object> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return Map.of();
        }
        var safe = new LinkedHashMap<String, Object>();
        int unnamed = 0;
        for (var entry : parameters.entrySet()) {
            var key = entry.getKey();
            // Keys that fail the name pattern (up to 128 characters) or that the PII sanitizer
            // would alter are replaced by "parameter-0", "parameter-1" and so on, in iteration
            // order.
            if (key == null || !AUDIT_PARAMETER_NAME.matcher(key).matches()
                    || !PII_AUDIT_SANITIZER.sanitize(key).equals(key)) {
                key = "parameter-" + unnamed++;
            }
            Object value = entry.getValue();
            if (value instanceof String text) {
                safe.put(key, PII_AUDIT_SANITIZER.sanitize(text));
            } else if (isStableAuditNumber(value)) {
                var number = (Number) value;
                var rendered = number.toString();
                var sanitized = PII_AUDIT_SANITIZER.sanitize(rendered);
                // A number is kept as a Number only if sanitizing its text changes nothing;
                // otherwise the sanitized string is stored.
                safe.put(key, sanitized.equals(rendered) ? number : sanitized);
            } else if (value instanceof Enum<?> enumValue) {
                safe.put(key, PII_AUDIT_SANITIZER.sanitize(enumValue.name()));
            } else if (value instanceof Boolean) {
                safe.put(key, value);
            } else {
                // Any other value type, including null, collections and POJOs, is recorded as the
                // redaction marker rather than rendered.
                safe.put(key, REDACTED_AUDIT_VALUE);
            }
        }
        // Map.copyOf gives an immutable map for the record; all values here are non-null, which
        // copyOf requires.
        return Map.copyOf(safe);
    }

    private static boolean isStableAuditNumber(Object value) {
        var type = value == null ? null : value.getClass();
        // Exact class checks, not instanceof, so Number subclasses with custom toString are
        // redacted instead of rendered.
        return type == Byte.class
                || type == Short.class
                || type == Integer.class
                || type == Long.class
                || type == Float.class
                || type == Double.class
                || type == BigInteger.class
                || type == BigDecimal.class;
    }

    /**
     * Mutable holder so the dispatch finally block sees the most recent audit-safe parameters from
     * whichever step ran last.
     */
    private static final class AuditCapture {
        private Map<String, Object> parameters;

        private AuditCapture(Map<String, Object> parameters) {
            this.parameters = parameters;
        }

        private Map<String, Object> parameters() {
            return parameters;
        }

        private void parameters(Map<String, Object> parameters) {
            this.parameters = parameters;
        }
    }

    /**
     * Returns the {@link ToolMethod} bound to the named external tool, or empty.
     */
    public Optional<ToolMethod> findExternalTool(String toolName) {
        return Optional.ofNullable(toolDispatcher.lookup(toolName));
    }

    /**
     * Returns true if {@code toolName} has a registered external tool method.
     */
    public boolean hasExternalTool(String toolName) {
        return toolDispatcher.lookup(toolName) != null;
    }

    /**
     * Resolve the @InvariantCheck annotation for the given role + method.
     * Checks method-level first, then class-level, then superclasses.
     *
     * @param role The role instance
     * @param method The action method
     * @return @InvariantCheck annotation if found, null otherwise
     */
    private InvariantCheck getInvariantCheckAnnotation(Role role, Method method) {
        // Check method-level annotation first
        if (method != null) {
            InvariantCheck methodAnnotation = method.getAnnotation(InvariantCheck.class);
            if (methodAnnotation != null) {
                return methodAnnotation;
            }
        }

        // Check class-level annotation
        Class<?> roleClass = role.getClass();
        InvariantCheck classAnnotation = roleClass.getAnnotation(InvariantCheck.class);
        if (classAnnotation != null) {
            return classAnnotation;
        }

        // Check superclasses
        Class<?> superClass = roleClass.getSuperclass();
        while (superClass != null && superClass != Object.class) {
            classAnnotation = superClass.getAnnotation(InvariantCheck.class);
            if (classAnnotation != null) {
                return classAnnotation;
            }
            superClass = superClass.getSuperclass();
        }

        return null;
    }

}
