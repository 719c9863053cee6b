/*
 * Runs the tools an LLM asks for on behalf of one agent, and feeds the results back to the LLM
 * until it answers in plain text. A tool name is resolved to a role action, an MCP tool or an
 * external Java tool method. executeToolCalls runs each batch through executeToolCallBatch, where
 * every call passes the optional filter, an authorization preflight and the hooks before
 * executeAction routes it. Role and MCP actions go through runWithResilience, which uses retry,
 * fallback, memory snapshots and recovery decisions only after configureResilience has supplied a
 * ResilienceExecutor. getToolsForLLM builds the advertised schema list with the same authorization
 * preflight, so tools the agent may not call are not offered. Everything agent-specific comes from
 * the AgentContext; the volatile fields hold configuration that setters may swap while calls are
 * running.
 */
package com.zalsavan.agents.execution;

import com.zalsavan.accountability.AccountabilityWiringException;
import com.zalsavan.actions.ActionExecutor;
import com.zalsavan.actions.executors.McpToolExecutor;
import com.zalsavan.agents.resilience.AgentResilienceManager;
import com.zalsavan.cancellation.CancellationException;
import com.zalsavan.enums.ActionType;
import com.zalsavan.eval.hooks.EvalContext;
import com.zalsavan.exceptions.ActionExecutionException;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.memory.MemoryStore;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.models.agent.ErrorRecoveryScenario;
import com.zalsavan.rag.ChatRetrievalContext;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.rag.KnowledgeScope;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.KnowledgeUsage;
import com.zalsavan.rag.RetrievalException;
import com.zalsavan.resilience.FallbackStrategy;
import com.zalsavan.resilience.ResilienceExecutor;
import com.zalsavan.resilience.ResilienceRequest;
import com.zalsavan.resilience.RetryPolicy;
import com.zalsavan.resilience.recovery.AgentHealthState;
import com.zalsavan.resilience.recovery.AgentRecoveryManager;
import com.zalsavan.resilience.recovery.AgentStateRecoveryManager;
import com.zalsavan.resilience.recovery.RecoveryDecision;
import com.zalsavan.roles.Role;
import com.zalsavan.schema.ToolSchemaGenerator;
import com.zalsavan.tools.method.ToolMethod;
import com.zalsavan.tools.method.ToolMethodDispatcher;
import com.zalsavan.utils.ConversationTracer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles tool call execution for an Agent.
 * Supports role actions, inline LLM actions, MCP tool dispatch, and discovery.
 *
 */
public class AgentToolExecutor {

    private static final Logger logger = LoggerFactory.getLogger(AgentToolExecutor.class);

    /**
     * One shared tracer records every tool call and every non-terminal tool failure, tagged with
     * the agent name.
     */
    private static final ConversationTracer tracer = ConversationTracer.getInstance();

    // ── Injectable context ────────────────────────────────────────────────────

    private final AgentContext context;

    // ── Optional resilience components (set via configureResilience) ──────────

    private volatile ResilienceExecutor resilienceExecutor;
    /**
     * The same policy serves every resilient action; while this is null,
     * RetryPolicy.defaultPolicy() is used.
     */
    private volatile RetryPolicy defaultRetryPolicy;
    /**
     * Only tested for null: when set, failures are passed to the context's resilience manager for
     * a RecoveryDecision, and this object is never called directly.
     */
    private volatile AgentRecoveryManager agentRecoveryManager;
    /**
     * Captures the agent memory before each resilient run and restores the latest capture after a
     * non-terminal failure.
     */
    private volatile AgentStateRecoveryManager stateRecoveryManager;
    /**
     * Keyed by lower-cased error type; an entry keyed "*" is the catch-all, and an empty map means
     * no fallback strategy is built.
     */
    private volatile Map<String, ErrorRecoveryScenario> errorRecoveryScenarioMap = Map.of();
    /**
     * Read into a local once per tool call, so a concurrent setFilter cannot switch filters
     * halfway through one evaluation.
     */
    private volatile ToolCallFilter toolCallFilter;
    /**
     * Also read once per tool call, so the start and complete callbacks of one call reach the same
     * listener.
     */
    private volatile ToolCallListener toolCallListener;

    // ── Context interface ─────────────────────────────────────────────────────

    public interface AgentContext {
        /**
         * Forms the first half of each resilience operation id, "agentId:actionName", and is
         * attached as request metadata.
         */
        String                 getAgentId();
        String                 getAgentName();
        /**
         * List order matters: in executeAction, authorizeAction and the schema filter, the first
         * role that declares a name decides.
         */
        List<Role>             getAgentRoles();
        /**
         * Used only when the executing role has no LLM of its own.
         */
        LLMClient              getAgentLLM();
        MemoryStore            getAgentMemoryStore();
        /**
         * Supplies authorization checks, execution, the MCP executor and the Java tool dispatcher
         * used by every path here.
         */
        ActionExecutor         getAgentActionExecutor();
        ToolSchemaGenerator    getAgentSchemaGenerator();

        /**
         * Additional RAG knowledge sources configured on the agent. Defaults to
         * an empty list.
         */
        default List<KnowledgeSourceConfig> getAgentKnowledgeSources() {
            // With no sources, getAgentKnowledgeEntries also yields an empty list.
            return List.of();
        }

        /**
         * RAG knowledge entries derived from {@link #getAgentKnowledgeSources()}.
         *
         * @return immutable list of RAG entries, or empty if none
         */
        default List<KnowledgeEntry> getAgentKnowledgeEntries() {
            // Each source is mapped through KnowledgeEntry::search, in order; Stream.toList
            // returns an unmodifiable list.
            return getAgentKnowledgeSources().stream().map(KnowledgeEntry::search).toList();
        }

        /**
         * Per-action knowledge file paths keyed by action name.
         *
         * @return immutable map of action name to knowledge file paths, or empty
         *         if none are configured
         */
        default Map<String, List<String>> getAgentActionKnowledge() {
            // The default declares no per-action knowledge files.
            return Map.of();
        }

        /**
         * The retrieval scope of the agent.
         *
         * @return the scope when RAG is configured, otherwise empty
         */
        default Optional<KnowledgeScope> getAgentKnowledgeScope() {
            // When empty, executeActionWithContext acquires no lease and no scope key is added to
            // the execution context.
            return Optional.empty();
        }

        /**
         * Publish the usage facts that were selected for an operation. Default no-op.
         *
         * @param operationId caller-scoped operation identity
         * @param usage usage events
         */
        default void reportKnowledgeUsage(String operationId, List<KnowledgeUsage> usage) {
        }
        /** Runs action with CLI spinner / interruption handling. */
        <T> T executeWithSpinner(Supplier<T> action);
        /** Calls back into the LLM after tool results are collected. */
        String chatInternal(String userMessage, boolean useHistory);
        /**
         * Issues an internal chat call and returns the LLM's raw response,
         * whether plain text or a further tool-call response. Used by the
         * multi-round tool loop (mirrors {@link #chatInternal} but
         * surfaces tool calls instead of just the text).
         * Defaults to {@code chatInternal(...)}.
         */
        default Object chatInternalWithTools(String userMessage, boolean useHistory) {
            // The default returns a String, which executeToolCalls treats as a final answer, so an
            // agent that keeps the default never gets a second round of tools.
            return chatInternal(userMessage, useHistory);
        }

        /**
         * Multi-round tool follow-up carrying the caller's retrieval query and
         * context. Defaults to the two-argument variant.
         */
        default Object chatInternalWithTools(String userMessage, boolean useHistory, String sourceQuery,
                                             ChatRetrievalContext retrievalContext) {
            // The default drops sourceQuery and retrievalContext, so retrieval scoping is lost
            // unless an implementation overrides this.
            return chatInternalWithTools(userMessage, useHistory);
        }

        /** Text follow-up carrying the caller's retrieval query and context. Defaults to the two-argument variant. */
        default String chatInternal(String userMessage, boolean useHistory, String sourceQuery,
                                    ChatRetrievalContext retrievalContext) {
            // Same as above: the default discards the retrieval arguments, and the grace call
            // depends on this overload.
            return chatInternal(userMessage, useHistory);
        }
        /** Hook: restarts agent if policy triggers. */
        void restartAgent(String reason);
        /** The agent's resilience manager, which keeps its recovery decisions and health state. */
        AgentResilienceManager getAgentResilienceManager();
        /** Hook: returns the internal evaluation context, or null if not active. */
        default EvalContext getEvalContext() { return null; }
        /** Hook: fired before a tool call executes. Default no-op. */
        default void fireOnBeforeToolCall(String toolName, Map<String, Object> arguments) {}
        /** Hook: fired after a tool call completes. Default no-op. */
        default void fireOnAfterToolCall(String toolName, Object result, boolean success, long latencyMs) {}
    }

    // ── Constructor ───────────────────────────────────────────────────────────

    public AgentToolExecutor(AgentContext context) {
        // Not checked for null; almost every method here dereferences the context right away.
        this.context = context;
    }

    // ── Max iterations (external LLM call cap) ────────────────────────────────

    /** Default maximum number of tool-call → LLM → tool-call loop iterations. */
    private static final int DEFAULT_MAX_TOOL_ITERATIONS = 10;

    /**
     * Maximum number of tool-call iterations the external LLM is allowed to issue.
     */
    private volatile int maxToolIterations = DEFAULT_MAX_TOOL_ITERATIONS;

    /**
     * Sets the maximum number of tool-call → LLM → tool-call iterations.
     *
     * <p>When the limit is reached, {@link #executeToolCalls} stops looping and either
     * issues a grace call or returns a diagnostic message.
     *
     * @param maxIterations the maximum allowed iterations; must be &gt;= 1
     */
    public void setMaxToolIterations(int maxIterations) {
        // Zero and negative values are refused, so the loop always runs at least one batch before
        // the cap is checked.
        if (maxIterations < 1) {
            throw new IllegalArgumentException("maxToolIterations must be >= 1, got: " + maxIterations);
        }
        this.maxToolIterations = maxIterations;
    }

    /**
     * Gets the maximum number of tool-call iterations.
     * @return the max iteration cap
     */
    public int getMaxToolIterations() {
        return maxToolIterations;
    }

    // ── Resilience configuration ──────────────────────────────────────────────

    public void configureResilience(
            ResilienceExecutor resilienceExecutor,
            RetryPolicy defaultRetryPolicy,
            AgentRecoveryManager agentRecoveryManager,
            AgentStateRecoveryManager stateRecoveryManager,
            List<ErrorRecoveryScenario> errorRecoveryScenarios) {
        // These four are replaced on every call, so passing null for resilienceExecutor turns the
        // resilience path off again.
        this.resilienceExecutor      = resilienceExecutor;
        this.defaultRetryPolicy      = defaultRetryPolicy;
        this.agentRecoveryManager    = agentRecoveryManager;
        this.stateRecoveryManager    = stateRecoveryManager;
        // A null or empty list keeps the scenario map that was set before rather than replacing
        // it.
        if (errorRecoveryScenarios != null && !errorRecoveryScenarios.isEmpty()) {
            // Keys are case-insensitive and the later entry wins: scenarios typed "Timeout" and
            // "TIMEOUT" both map to "timeout", and the second one is kept.
            this.errorRecoveryScenarioMap = errorRecoveryScenarios.stream()
                    .collect(Collectors.toMap(
                            s -> s.getErrorType().toLowerCase(Locale.ROOT),
                            s -> s,
                            (a, b) -> b));
        }
    }

    // ── Accessors used by agent wrappers ─────────────────────────────────────

    public AgentHealthState getHealthState() { return context.getAgentResilienceManager().getHealthState(); }

    /**
     * Health state lives in the context's resilience manager; this class keeps no copy.
     */
    public void setHealthState(AgentHealthState state) { context.getAgentResilienceManager().setHealthState(state); }

    /**
     * Sets the tool call filter for permission-driven self-healing.
     */
    public void setToolCallFilter(ToolCallFilter filter) { this.toolCallFilter = filter; }

    /**
     * Sets the programmatic tool call callback (actionable callback).
     */
    public void setToolCallListener(ToolCallListener listener) { this.toolCallListener = listener; }

    // ── LLM tool schema generation ────────────────────────────────────────────

    /**
     * Returns all tools in OpenAI API format for LLM consumption.
     * Includes role actions, MCP tool schemas, and Java ToolMethods.
     */
    public List<Map<String, Object>> getToolsForLLM() {
        // The tool list is rebuilt from scratch on every call, including the MCP discovery calls
        // below.
        List<Role>                roles              = context.getAgentRoles();
        ToolSchemaGenerator       schemaGenerator    = context.getAgentSchemaGenerator();
        ActionExecutor            actionExecutor     = context.getAgentActionExecutor();

        // Copied into an ArrayList because the generated list is filtered with removeIf and then
        // extended.
        List<Map<String, Object>> tools = new ArrayList<>(schemaGenerator.generateToolSchemas(roles));
        // Drops a role-action schema when the preflight for its action reports an UNAUTHORIZED
        // violation; schemas that match no role action are kept.
        tools.removeIf(schema -> {
            Object function = schema.get("function");
            // A schema without a function map yields a null name, which matches no action and so
            // is never removed.
            Object name = function instanceof Map<?, ?> fields ? fields.get("name") : null;
            for (Role role : roles) {
                for (ActionMetadata action : role.getActions()) {
                    // Only the first role and action with this name decide; a later role that
                    // declares the same name is not checked.
                    if (action.getName().equals(name)) {
                        return !executionAvailable(() -> actionExecutor.authorizeAction(action, role, Map.of()));
                    }
                }
            }
            return false;
        });
        logger.info("Generated {} tools from role schemas", tools.size());

        // Without an MCP executor, no MCP schemas are added, and role-action and Java tool schemas
        // are still returned.
        McpToolExecutor mcpToolExecutor = actionExecutor.getMcpToolExecutor();
        logger.debug("McpToolExecutor available: {}", mcpToolExecutor != null);

        if (mcpToolExecutor != null) {
            for (Role role : roles) {
                logger.debug("Checking role {} for MCP_TOOL actions, actions count: {}",
                        role.getIdentity().getName(), role.getActions().size());

                for (ActionMetadata action : role.getActions()) {
                    logger.debug("Action: {} type={} mcpServerUrl={}",
                            action.getName(), action.getType(), action.getMcpServerUrl());

                    // Only MCP actions with a non-blank server URL take part in discovery.
                    if (action.isMcpTool()
                            && action.getMcpServerUrl() != null
                            && !action.getMcpServerUrl().isBlank()) {
                        try {
                            // An action-level denial skips that whole endpoint before any
                            // discovery request is made.
                            if (!executionAvailable(() -> actionExecutor.authorizeAction(action, role, Map.of()))) {
                                continue;
                            }
                            logger.info("Discovering MCP tools from: {}", action.getMcpServerUrl());
                            List<Map<String, Object>> mcpToolMaps =
                                mcpToolExecutor.discoverTools(action.getMcpServerUrl(), action.getMcpApiKeyEnv());
                            for (Map<String, Object> schema : mcpToolMaps) {
                                Object function = schema.get("function");
                                Object name = function instanceof Map<?, ?> fields ? fields.get("name") : null;
                                // Several actions on one endpoint offer its tools once.
                                if (name instanceof String alias && !tools.contains(schema)
                                        && executionAvailable(() -> actionExecutor
                                                .authorizeMcpAlias(action, role, alias, Map.of()))) {
                                    // tools.contains uses Map equality, so an identical schema
                                    // from a second action on the same endpoint is added once,
                                    // while a schema that differs in any field is added again.
                                    tools.add(schema);
                                }
                            }
                            logger.info("Discovered {} MCP tools from endpoint: {}",
                                mcpToolMaps.size(), action.getMcpServerUrl());
                        } catch (Exception e) {
                            logger.error("Failed to discover MCP tools from {}: {}",
                                action.getMcpServerUrl(), e.getMessage(), e);
                        }
                    }
                }
            }
        }

        // Add external Java ToolMethods.
        ToolMethodDispatcher dispatcher = actionExecutor.getToolDispatcher();
        // A null dispatcher means no Java tool methods are offered.
        Collection<ToolMethod> externalToolMethods = dispatcher == null
                ? Collections.emptyList()
                : dispatcher.registry().all();
        if (!externalToolMethods.isEmpty()) {
            for (ToolMethod toolMethod : externalToolMethods) {
                // Each Java tool is checked by name with empty arguments; an unauthorized tool is
                // left out of the list.
                if (!executionAvailable(() -> dispatcher.authorizeTool(toolMethod.name(), Map.of()))) {
                    continue;
                }
                // Builds the OpenAI-style {type, function:{name, description, parameters}} shape;
                // LinkedHashMap keeps the keys in that order when serialized.
                Map<String, Object> schema = new LinkedHashMap<>();
                schema.put("type", "function");
                Map<String, Object> function = new LinkedHashMap<>();
                function.put("name",        toolMethod.name());
                function.put("description", toolMethod.description());
                function.put("parameters",  toolMethod.parametersSchema());
                schema.put("function", function);
                tools.add(schema);
            }
            // The logged count is the registry size, which also includes tools the preflight
            // skipped.
            logger.info("Added {} external tool method(s)", externalToolMethods.size());
        }

        logger.info("Total tools for LLM: {}", tools.size());
        return tools;
    }

    /**
     * Runs an authorization check with empty parameters: it returns true when the check completes,
     * false only for an UNAUTHORIZED violation, and rethrows any other SecurityException.
     * Exceptions of other types are not caught here.
     */
    private static boolean executionAvailable(Runnable preflight) {
        try {
            preflight.run();
            return true;
        } catch (com.zalsavan.security.SecurityException denial) {
            if (denial.getViolationType() == com.zalsavan.security.SecurityException.ViolationType.UNAUTHORIZED) {
                return false;
            }
            throw denial;
        }
    }

    /**
     * Builds a text description from the role schemas only; MCP and Java tools are not part of it.
     */
    public String getToolsDescription() {
        return context.getAgentSchemaGenerator().generateToolsDescription(context.getAgentRoles());
    }

    // ── Startup MCP discovery ─────────────────────────────────────────────────

    /**
     * Discovers MCP tools at agent startup so they are ready before the first
     * call.
     */
    public void discoverMcpToolsAtStartup() {
        // Unlike getToolsForLLM, startup discovery runs no authorization preflight and only logs
        // what it finds; the tool list itself is built later.
        ActionExecutor     actionExecutor  = context.getAgentActionExecutor();
        McpToolExecutor    mcpToolExecutor = actionExecutor.getMcpToolExecutor();

        if (mcpToolExecutor == null) {
            logger.debug("McpToolExecutor not available, skipping MCP tool discovery");
            return;
        }

        // Counted per action, so two actions sharing one URL count that endpoint's tools twice.
        int totalMcpTools = 0;
        for (Role role : context.getAgentRoles()) {
            for (ActionMetadata action : role.getActions()) {
                if (action.isMcpTool()
                        && action.getMcpServerUrl() != null
                        && !action.getMcpServerUrl().isBlank()) {
                    try {
                        logger.info("Discovering MCP tools from endpoint: {}", action.getMcpServerUrl());
                        List<Map<String, Object>> mcpTools =
                            mcpToolExecutor.discoverTools(action.getMcpServerUrl(), action.getMcpApiKeyEnv());
                        totalMcpTools += mcpTools.size();
                        logger.info("Discovered {} MCP tools from: {}", mcpTools.size(), action.getMcpServerUrl());

                        if (logger.isDebugEnabled() && !mcpTools.isEmpty()) {
                            mcpTools.stream().limit(5).forEach(tool -> {
                                // Unchecked cast: schemas are assumed to hold a map under
                                // "function", and entries without one are skipped.
                                Map<String, Object> fn = (Map<String, Object>) tool.get("function");
                                if (fn != null) logger.debug("  - MCP Tool: {}", fn.get("name"));
                            });
                            // Only the first five names are logged; with 8 tools the log shows
                            // five names and then "... and 3 more".
                            if (mcpTools.size() > 5) {
                                logger.debug("  ... and {} more", mcpTools.size() - 5);
                            }
                        }
                    } catch (Exception e) {
                        // Failures are logged at warn without a stack trace, and discovery goes on
                        // with the next action.
                        logger.warn("Failed to discover MCP tools from {}: {}",
                            action.getMcpServerUrl(), e.getMessage());
                    }
                }
            }
        }

        if (totalMcpTools > 0) {
            logger.info("MCP tool discovery complete. Total MCP tools: {}", totalMcpTools);
        }
    }

    /**
     * Resolves a name in this order: role actions, then external tools, then the MCP endpoint that
     * owns the name. A name that matches none of these passes with no check, and executeAction
     * then rejects it as not found.
     */
    private void authorizeAction(String name, Map<String, Object> parameters) {
        ActionExecutor executor = context.getAgentActionExecutor();
        for (Role role : context.getAgentRoles()) {
            Optional<ActionMetadata> action = role.getAction(name);
            if (action.isPresent()) {
                executor.authorizeAction(action.get(), role, parameters);
                return;
            }
        }
        if (executor.hasExternalTool(name)) {
            executor.authorizeExternalTool(name, parameters);
            return;
        }
        String endpoint = getMcpEndpointForTool(name);
        if (endpoint != null) {
            for (Role role : context.getAgentRoles()) {
                for (ActionMetadata action : role.getActions()) {
                    if (action.isMcpTool() && endpoint.equals(action.getMcpServerUrl())) {
                        // Authorizes the alias against the first MCP action bound to the endpoint,
                        // which is the same action executeMcpTool will run.
                        executor.authorizeMcpAlias(action, role, name, parameters);
                        return;
                    }
                }
            }
        }
    }

    // ── Tool call execution ───────────────────────────────────────────────────

    /** Executes a named action with the given parameters. */
    public Object executeAction(String actionName, Map<String, Object> parameters) {
        // Each call gets a fresh, empty retrieval context.
        return executeAction(actionName, parameters, ChatRetrievalContext.builder().build());
    }

    /** Executes a named action with caller-scoped continuation retrieval context. */
    public Object executeAction(String actionName, Map<String, Object> parameters,
                                ChatRetrievalContext retrievalContext) {
        // Authorization sees the caller's original map, which may be null; only the execution
        // below gets the copy.
        authorizeAction(actionName, parameters);
        logger.debug("Executing action: {}", actionName);

        // Copied so that executors can change parameters without touching the caller's map; null
        // becomes an empty map.
        Map<String, Object> safeParams = parameters == null
                ? new HashMap<>() : new HashMap<>(parameters);

        // 1. Role actions
        for (Role role : context.getAgentRoles()) {
            Optional<ActionMetadata> actionOpt = role.getAction(actionName);
            if (actionOpt.isPresent()) {
                ActionMetadata            action = actionOpt.get();
                Map<String, Object>       ctx    = buildExecutionContext(role, retrievalContext);
                // Role actions always go through the resilience wrapper, which falls back to
                // direct execution when resilience is not configured.
                return runWithResilience(action, role, safeParams, ctx);
            }
        }

        // 2. MCP server prefix fallback
        String mcpEndpoint = getMcpEndpointForTool(actionName);
        // When a name is both an external tool and owned by an MCP endpoint, the external tool
        // wins.
        if (mcpEndpoint != null && !context.getAgentActionExecutor().hasExternalTool(actionName)) {
            Object result = executeMcpTool(actionName, safeParams, mcpEndpoint, retrievalContext);
            // A null result from the MCP route falls through to the external-tool lookup below.
            if (result != null) return result;
        }

        ActionExecutor actionExec = context.getAgentActionExecutor();
        if (actionExec.hasExternalTool(actionName)) {
            // External tools run directly, with no execution context, knowledge lease or
            // resilience wrapper.
            return actionExec.executeExternalTool(actionName, safeParams);
        }

        throw new IllegalArgumentException("Action not found: " + actionName);
    }

    /** Executes an action on a specific role by name. */
    public Object executeActionOnRole(String roleId, String actionName, Map<String, Object> parameters) {
        return executeActionOnRole(roleId, actionName, parameters, ChatRetrievalContext.builder().build());
    }

    /** Executes an action on a specific role using caller-scoped continuation retrieval context. */
    public Object executeActionOnRole(String roleId, String actionName, Map<String, Object> parameters,
                                      ChatRetrievalContext retrievalContext) {
        // Roles are matched by identity name, and the first match is used.
        Role targetRole = context.getAgentRoles().stream()
            .filter(r -> r.getIdentity().getName().equals(roleId))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Role not found: " + roleId));

        ActionMetadata action = targetRole.getAction(actionName)
            .orElseThrow(() -> new IllegalArgumentException("Action not found: " + actionName));

        Map<String, Object> ctx = buildExecutionContext(targetRole, retrievalContext);
        // Goes straight to executeActionWithContext, without the resilience wrapper or the
        // parameter copy that executeAction makes.
        return executeActionWithContext(action, targetRole, parameters, ctx);
    }

    /** Routes a tool name that matches an MCP server prefix to the correct action. */
    private Object executeMcpTool(String toolName, Map<String, Object> parameters,
                                   String endpoint, ChatRetrievalContext retrievalContext) {
        // The first MCP action bound to the endpoint runs every tool on that endpoint;
        // "mcpToolName" tells it which remote tool was called.
        for (Role role : context.getAgentRoles()) {
            for (ActionMetadata action : role.getActions()) {
                if (action.isMcpTool() && endpoint.equals(action.getMcpServerUrl())) {
                    Map<String, Object> ctx = buildExecutionContext(role, retrievalContext);
                    ctx.put("mcpToolName", toolName);
                    return runWithResilience(action, role, parameters, ctx);
                }
            }
        }
        // Reached when the MCP executor maps the tool to an endpoint that no role action declares.
        throw new ActionExecutionException("No MCP_TOOL action found for endpoint: " + endpoint);
    }

    /** Returns the MCP server URL that owns the given tool name, or null. */
    private String getMcpEndpointForTool(String toolName) {
        // Returns null when no MCP executor is configured, so the MCP route is skipped.
        McpToolExecutor mcpToolExecutor = context.getAgentActionExecutor().getMcpToolExecutor();
        if (mcpToolExecutor != null) {
            return mcpToolExecutor.getEndpointForTool(toolName);
        }
        return null;
    }

    // ── Tool call handling and iteration ─────────────────────────────────────

    /** Flag controlling whether a grace call is issued when max iterations is exceeded. */
    private volatile boolean graceCallEnabled = true;

    public void setGraceCallEnabled(boolean enabled) {
        this.graceCallEnabled = enabled;
    }

    public boolean isGraceCallEnabled() {
        return graceCallEnabled;
    }

    /**
     * Executes tool calls and manages the iteration loop.
     * Checks if the external LLM needs more tools and executes them iteratively,
     * up to {@link #maxToolIterations}. If the cap is reached and
     * {@link #graceCallEnabled} is true, issues a grace call so the agent can
     * return a final answer with what it already has.
     */
    public String executeToolCalls(ChatResponse chatResponse, boolean useHistory) {
        return executeToolCalls(chatResponse, useHistory, null, ChatRetrievalContext.builder().build());
    }

    /** Executes chained tool calls while preserving caller-scoped retrieval fields. */
    public String executeToolCalls(ChatResponse chatResponse, boolean useHistory,
                                   String sourceQuery, ChatRetrievalContext retrievalContext) {
        // iteration counts only the follow-ups that asked for more tools. With the cap at 1, the
        // first batch runs, and if the follow-up asks for more tools, iteration becomes 1 and the
        // loop exits to the grace call without running that second batch.
        ChatResponse currentResponse = chatResponse;
        int          iteration       = 0;

        while (iteration < maxToolIterations) {
            // Calls in a batch run one after another, and the results keep the order in which the
            // LLM asked for them.
            List<ToolCallResult> results = executeToolCallBatch(currentResponse, retrievalContext);

            // Search-style results skip the follow-up: they go back to the caller verbatim and end
            // the loop in the same round.
            String searchResults = collectSearchResults(results);
            if (searchResults != null) return searchResults;

            String resultsText = results.stream()
                .map(ToolCallResult::formatForLLM)
                .collect(Collectors.joining("\n"));

            // One formatted entry per tool call, joined with newlines; a failure entry spans
            // several lines.
            String followUpMessage = "Tool execution results:\n" + resultsText;
            // Without a caller query, the follow-up text itself becomes the retrieval query.
            String followUpQuery = sourceQuery == null ? followUpMessage : sourceQuery;
            Object nextResponse = context.chatInternalWithTools(followUpMessage, useHistory,
                    followUpQuery, retrievalContext);

            // Only a ChatResponse with tool calls keeps the loop going; anything else ends it.
            if (nextResponse instanceof ChatResponse cr && cr.hasToolCalls()) {
                logger.debug("Agent {} requesting more tool calls (iteration {})",
                    context.getAgentName(), iteration + 1);
                currentResponse = cr;
                iteration++;
            } else if (nextResponse instanceof ChatResponse plainResponse) {
                return plainResponse.getContent();
            } else if (nextResponse instanceof String text) {
                return text;
            } else {
                // null or any type other than ChatResponse or String ends the loop with an empty
                // answer.
                return "";
            }
        }

        logger.warn("Agent {} reached max tool call iterations ({})",
            context.getAgentName(), maxToolIterations);
        // With the grace call turned off, the caller gets the fixed limit message and the LLM is
        // not called again.
        return graceCallEnabled ? issueGraceCall(useHistory, sourceQuery, retrievalContext)
                                : "Maximum tool call iterations (" + maxToolIterations + ") reached.";
    }

    /**
     * Makes one final LLM call to give the agent a chance to produce a coherent
     * response with whatever it has already gathered. Falls back to the limit
     * message when the response is empty or the call fails.
     */
    private String issueGraceCall(boolean useHistory, String sourceQuery,
                                  ChatRetrievalContext retrievalContext) {
        // The note repeats the cap value so the model knows why it is being asked to stop.
        String graceNote = "You have reached the tool iteration limit ("
                         + maxToolIterations + "). Summarise what you accomplished with "
                         + "the tool calls so far and close out without requesting any "
                         + "more tool calls.";
        try {
            // Uses the text-only chatInternal, so even if the model asks for more tools, only text
            // comes back here.
            String response = context.chatInternal(graceNote, useHistory,
                    sourceQuery == null ? graceNote : sourceQuery, retrievalContext);
            logger.info("Agent {} grace-call completed (response length={})",
                context.getAgentName(), response == null ? 0 : response.length());
            // A null or empty reply is replaced by the same limit message that is used when the
            // grace call is off.
            return response == null || response.isEmpty()
                ? "Maximum tool call iterations (" + maxToolIterations + ") reached."
                : response;
        } catch (RuntimeException e) {
            logger.warn("Agent {} grace-call failed; returning legacy message: {}",
                context.getAgentName(), e.getClass().getName());
            // Only RuntimeExceptions are turned into the limit message; an Error still propagates.
            return "Maximum tool call iterations (" + maxToolIterations + ") reached.";
        }
    }

    public ToolCallResult executeToolCallSingle(ChatResponse.ToolCall toolCall) {
        // Same as the batch path, but for one call and with an empty retrieval context.
        return executeToolCallSingle(toolCall, ChatRetrievalContext.builder().build());
    }

    public ToolCallResult executeToolCallSingle(ChatResponse.ToolCall toolCall,
                                                ChatRetrievalContext retrievalContext) {
        // Repeats the per-call steps of executeToolCallBatch, including filter, preflight, hooks
        // and terminal rethrow, for one call, returning its result instead of adding it to a list.
        ToolCallFilter filter = toolCallFilter;
        if (filter != null) {
            ToolCallAction filterAction = filter.evaluate(toolCall.getName(), toolCall.getArguments());
            // A filter verdict that does not proceed is turned into a synthetic result, so the
            // tool never runs and no hooks fire.
            if (!filterAction.shouldProceed()) {
                ToolCallResult result;
                switch (filterAction) {
                    case ToolCallAction.Block ignored -> {
                        logger.info("Tool call blocked by filter: {}", toolCall.getName());
                        result = ToolCallResult.denied(toolCall.getName());
                    }
                    case ToolCallAction.Guide guide -> {
                        logger.info("Tool call guided by filter: {}", toolCall.getName());
                        result = ToolCallResult.guided(toolCall.getName(), guide.feedback());
                    }
                    case ToolCallAction.Fallback fallbackAction -> {
                        logger.info("Tool call redirected by filter: {}", toolCall.getName());
                        result = ToolCallResult.redirected(toolCall.getName(), fallbackAction.suggestion());
                    }
                    // Any other ToolCallAction subtype that refuses to proceed is treated as a
                    // denial.
                    default -> result = ToolCallResult.denied(toolCall.getName());
                }
                return result;
            }
        }
        try {
            // A denial at this point becomes a tool result. executeAction repeats the check, and a
            // denial raised there is caught below and rethrown by rethrowTerminalToolFailure when
            // it is an unauthorized violation.
            authorizeAction(toolCall.getName(), toolCall.getArguments());
        } catch (com.zalsavan.security.SecurityException denied) {
            return ToolCallResult.denied(toolCall.getName());
        }
        // Taken before the before-hook and listener start, so the reported latency includes them.
        long startTime = System.currentTimeMillis();
        context.fireOnBeforeToolCall(toolCall.getName(), toolCall.getArguments());
        ToolCallListener listener = toolCallListener;
        if (listener != null) {
            listener.onToolCallStart(toolCall.getName(), toolCall.getArguments());
        }
        try {
            // Role and MCP actions are traced with whatever the resilience path returned, which
            // may be a fallback value.
            Object result = executeAction(toolCall.getName(), toolCall.getArguments(), retrievalContext);
            tracer.traceToolCall(context.getAgentName(), toolCall.getName(),
                                 toolCall.getArguments(), result);
            long latencyMs = System.currentTimeMillis() - startTime;
            context.fireOnAfterToolCall(toolCall.getName(), result, true, latencyMs);
            if (listener != null) {
                listener.onToolCallComplete(toolCall.getName(), result, true, latencyMs);
            }
            return ToolCallResult.success(toolCall.getName(), result);
        } catch (Exception e) {
            // Terminal failures (unauthorized, cancellation, retrieval, accountability wiring,
            // interruption) escape from here, before tracing, the after-hook or the listener.
            rethrowTerminalToolFailure(e);
            tracer.traceError(context.getAgentName(),
                              "Tool " + toolCall.getName() + " failed: " + e.getMessage());
            long latencyMs = System.currentTimeMillis() - startTime;
            // For failures, hooks and the listener get the exception message as the result, with
            // success set to false.
            context.fireOnAfterToolCall(toolCall.getName(), e.getMessage(), false, latencyMs);
            if (listener != null) {
                listener.onToolCallComplete(toolCall.getName(), e.getMessage(), false, latencyMs);
            }
            return ToolCallResult.failure(toolCall.getName(), e);
        }
    }

    /**
     * One ToolCallResult per tool call, in request order, including filtered and denied calls.
     */
    private List<ToolCallResult> executeToolCallBatch(ChatResponse chatResponse,
                                                      ChatRetrievalContext retrievalContext) {
        List<ToolCallResult> results = new ArrayList<>();

        // The filter field is read again for each call, so a filter swapped in mid-batch applies
        // to the calls that follow.
        for (ChatResponse.ToolCall toolCall : chatResponse.getToolCalls()) {
            // Check filter for permission-driven steering
            ToolCallFilter filter = toolCallFilter;
            if (filter != null) {
                ToolCallAction action = filter.evaluate(toolCall.getName(), toolCall.getArguments());
                if (!action.shouldProceed()) {
                    ToolCallResult result;
                    switch (action) {
                        case ToolCallAction.Block ignored -> {
                            logger.info("Tool call blocked by filter: {}", toolCall.getName());
                            result = ToolCallResult.denied(toolCall.getName());
                        }
                        case ToolCallAction.Guide guide -> {
                            logger.info("Tool call guided by filter: {}", toolCall.getName());
                            result = ToolCallResult.guided(toolCall.getName(), guide.feedback());
                        }
                        case ToolCallAction.Fallback fallbackAction -> {
                            logger.info("Tool call redirected by filter: {}", toolCall.getName());
                            result = ToolCallResult.redirected(toolCall.getName(), fallbackAction.suggestion());
                        }
                        default -> result = ToolCallResult.denied(toolCall.getName());
                    }
                    results.add(result);
                    // Filtered calls get no preflight, no hooks and no tracing.
                    continue; // skip execution
                }
            }
            // Authorization preflight; a denial becomes a tool result.
            try {
                authorizeAction(toolCall.getName(), toolCall.getArguments());
            } catch (com.zalsavan.security.SecurityException denied) {
                results.add(ToolCallResult.denied(toolCall.getName()));
                // A denial from the preflight is recorded like a filter block, and the rest of the
                // batch continues.
                continue;
            }
            // The timing and hook order match executeToolCallSingle.
            long startTime = System.currentTimeMillis();
            // Pre-execution hook
            context.fireOnBeforeToolCall(toolCall.getName(), toolCall.getArguments());
            // Programmatic callback
            ToolCallListener listener = toolCallListener;
            if (listener != null) {
                listener.onToolCallStart(toolCall.getName(), toolCall.getArguments());
            }
            try {
                // Any exception from executeAction, including "Action not found" for unknown
                // names, is turned into a failure result unless it is terminal.
                Object result = executeAction(toolCall.getName(), toolCall.getArguments(), retrievalContext);
                tracer.traceToolCall(context.getAgentName(), toolCall.getName(),
                                     toolCall.getArguments(), result);
                // Here the result is recorded before the after-hook fires, so a hook that throws
                // does not remove it from the list.
                results.add(ToolCallResult.success(toolCall.getName(), result));
                long latencyMs = System.currentTimeMillis() - startTime;
                context.fireOnAfterToolCall(toolCall.getName(), result, true, latencyMs);
                if (listener != null) listener.onToolCallComplete(
                        toolCall.getName(), result, true, latencyMs);
            } catch (Exception e) {
                // A terminal failure abandons the whole batch, and the results of earlier calls in
                // it are lost.
                rethrowTerminalToolFailure(e);
                tracer.traceError(context.getAgentName(),
                                  "Tool " + toolCall.getName() + " failed: " + e.getMessage());
                results.add(ToolCallResult.failure(toolCall.getName(), e));
                long latencyMs = System.currentTimeMillis() - startTime;
                context.fireOnAfterToolCall(toolCall.getName(), e.getMessage(), false, latencyMs);
                if (listener != null) listener.onToolCallComplete(
                        toolCall.getName(), e.getMessage(), false, latencyMs);
            }
        }

        return results;
    }

    /**
     * Collects successful results whose text starts with one of the two marker characters or
     * contains one of the fixed search headings. A null return means nothing matched and the loop
     * sends the normal follow-up.
     */
    private String collectSearchResults(List<ToolCallResult> results) {
        StringBuilder combinedSearchResults = new StringBuilder();

        for (ToolCallResult toolResult : results) {
            if (toolResult.isSuccess() && toolResult.getResult() != null) {
                String resultStr = toolResult.getResult().toString();
                // Matching uses the result's toString(), so any object whose text carries a marker
                // counts, not only strings.
                if (resultStr.startsWith("📚") || resultStr.startsWith("🔍") ||
                        resultStr.contains("**Academic Search Results**") ||
                        resultStr.contains("**Search Results**") ||
                        resultStr.contains("**Akademik Arama Sonuçları**") ||
                        resultStr.contains("**Arama Sonuçları**")) {
                    // Entries are joined with a rule line: two matching results A and B become A,
                    // a blank line, ---, a blank line, then B.
                    if (combinedSearchResults.length() > 0) {
                        combinedSearchResults.append("\n\n---\n\n");
                    }
                    combinedSearchResults.append(resultStr);
                }
            }
        }

        return combinedSearchResults.length() > 0 ? combinedSearchResults.toString() : null;
    }

    // ── Execution context helpers ─────────────────────────────────────────────

    private Map<String, Object> buildExecutionContext(Role role) {
        // Convenience overload that uses an empty retrieval context.
        return buildExecutionContext(role, ChatRetrievalContext.builder().build());
    }

    private Map<String, Object> buildExecutionContext(Role role,
                                                      ChatRetrievalContext retrievalContext) {
        // A new mutable map for each execution, so executeMcpTool can add "mcpToolName" without
        // affecting other calls.
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("agent", context);
        ctx.put("role",  role);
        // Stored under the class's full name; a null retrievalContext fails here with a
        // NullPointerException, before anything runs.
        ctx.put(ChatRetrievalContext.class.getName(),
                Objects.requireNonNull(retrievalContext, "retrievalContext"));
        // Executors find the scope under "_rag_knowledge_scope"; nothing is added when the agent
        // has no scope.
        context.getAgentKnowledgeScope().ifPresent(scope ->
                ctx.put("_rag_knowledge_scope", scope));
        // Provide the role's LLM for LLM-type actions
        LLMClient resolvedLLM = role.hasLLM() ? role.getLLM() : context.getAgentLLM();
        ctx.put("llm", resolvedLLM);
        return ctx;
    }

    private boolean isLLMAction(ActionMetadata action) {
        // Only ActionType.LLM counts; every other type runs inside the spinner.
        return action.getType() == ActionType.LLM;
    }

    private Object executeActionWithContext(ActionMetadata action, Role role,
                                             Map<String, Object> parameters,
                                             Map<String, Object> ctx) {
        // Puts the scope in again for contexts that were built elsewhere, so executors always find
        // it when the agent has one.
        KnowledgeScope scope = context.getAgentKnowledgeScope().orElse(null);
        if (scope != null) {
            ctx.put("_rag_knowledge_scope", scope);
        }
        // A null resource is allowed in try-with-resources and is simply not closed; the lease is
        // held while the action runs and is released even if it throws.
        try (KnowledgeScope.Lease ignored = scope == null ? null : scope.acquire()) {
            // LLM actions run without the spinner wrapper; all other types go through
            // executeWithSpinner.
            if (isLLMAction(action)) {
                return context.getAgentActionExecutor().execute(action, role, parameters, ctx);
            }
            return context.executeWithSpinner(
                () -> context.getAgentActionExecutor().execute(action, role, parameters, ctx));
        }
    }

    // ── Resilience execution ──────────────────────────────────────────────────

    private Object runWithResilience(ActionMetadata action, Role role,
                                      Map<String, Object> parameters,
                                      Map<String, Object> ctx) {
        // Without an executor, there is no snapshot, retry, fallback or recovery, and exceptions
        // reach the caller unchanged.
        if (resilienceExecutor == null) {
            return executeActionWithContext(action, role, parameters, ctx);
        }

        if (stateRecoveryManager != null) {
            // Memory is captured before the first attempt, so restoreLatest can roll back what
            // failed attempts wrote.
            stateRecoveryManager.capture(context.getAgentMemoryStore());
        }

        KnowledgeScope scope = context.getAgentKnowledgeScope().orElse(null);
        // The caller's lease is reused only when the thread's current scope is the same object as
        // the agent's scope; otherwise the attempts get no forked lease.
        KnowledgeScope.Lease parentLease = KnowledgeScope.current().orElse(null) == scope
                ? KnowledgeScope.currentLease().orElse(null) : null;
        ResilienceRequest<Object> request =
                ResilienceRequest.<Object>builder()
                        .operationId(context.getAgentId() + ":" + action.getName())
                        .operation(() -> {
                            // Each attempt forks and closes its own lease, so retries never share
                            // the parent's lease directly.
                            try (KnowledgeScope.Lease workerLease =
                                         parentLease == null ? null : parentLease.fork()) {
                                return executeActionWithContext(action, role, parameters, ctx);
                            }
                        })
                        .retryPolicy(selectRetryPolicy(action))
                        .fallbackStrategy(buildFallbackStrategy(action))
                        .metadata("agentId",    context.getAgentId())
                        .metadata("actionType", action.getType().name())
                        .metadata("role",       role.getClass().getSimpleName())
                        .build();

        try {
            Object result = resilienceExecutor.execute(request);
            // Only a fully successful request reports success to the resilience manager; a
            // fallback value returned by the executor counts as success too.
            context.getAgentResilienceManager().onSuccess();
            return result;
        } catch (Exception ex) {
            // Terminal failures skip the memory restore and recovery handling and reach the caller
            // directly.
            rethrowTerminalToolFailure(ex);
            if (stateRecoveryManager != null) {
                stateRecoveryManager.restoreLatest(context.getAgentMemoryStore());
            }
            // The recovery manager field acts only as a switch; the decision itself comes from the
            // context's resilience manager.
            RecoveryDecision decision = agentRecoveryManager != null
                ? context.getAgentResilienceManager().handleFailure(action.getName(), ex)
                : RecoveryDecision.none();

            // Side effects such as an agent restart happen here even when the exception is
            // rethrown afterwards.
            Object fallback = applyRecoveryDecision(decision, action);
            // Only a FALLBACK decision with a non-null response replaces the failure; RESTART and
            // DEGRADE still rethrow after their side effect.
            if (decision.action() == RecoveryDecision.Action.FALLBACK && fallback != null) {
                return fallback;
            }
            // Unchecked exceptions are rethrown as they are; checked ones are wrapped so the
            // method signature stays unchecked.
            if (ex instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new ActionExecutionException("Action execution failed", ex);
        }
    }

    private static void rethrowTerminalToolFailure(Throwable failure) {
        // An unauthorized violation anywhere in the chain, as found by unauthorizedCause, takes
        // priority over every other terminal type.
        com.zalsavan.security.SecurityException.unauthorizedCause(failure).ifPresent(denied -> {
            throw denied;
        });
        // An identity set stops the walk on cyclic cause chains; the first terminal type found
        // from the outermost exception inward is the one thrown.
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable current = failure; current != null && visited.add(current);
                current = current.getCause()) {
            if (current instanceof CancellationException cancelled) {
                throw cancelled;
            }
            if (current instanceof java.util.concurrent.CancellationException javaCancelled) {
                throw javaCancelled;
            }
            if (current instanceof RetrievalException retrievalFailure) {
                throw retrievalFailure;
            }
            if (current instanceof AccountabilityWiringException unwired) {
                throw unwired;
            }
            if (current instanceof InterruptedException interrupted) {
                // The interrupt flag is restored before the interruption is turned into the
                // framework's CancellationException.
                Thread.currentThread().interrupt();
                throw new CancellationException("thread interrupted", interrupted);
            }
        }
    }

    /**
     * Uses the same classification as rethrowTerminalToolFailure but returns it as a boolean, so
     * the fallback strategy can refuse terminal failures.
     */
    private static boolean isTerminalToolFailure(Throwable failure) {
        if (com.zalsavan.security.SecurityException.unauthorizedCause(failure).isPresent()) {
            return true;
        }
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable current = failure; current != null && visited.add(current);
                current = current.getCause()) {
            if (current instanceof CancellationException
                    || current instanceof java.util.concurrent.CancellationException
                    || current instanceof RetrievalException
                    || current instanceof AccountabilityWiringException
                    || current instanceof InterruptedException) {
                return true;
            }
        }
        return false;
    }

    private RetryPolicy selectRetryPolicy(ActionMetadata action) {
        // The policy does not depend on the action; every resilient action gets the same policy.
        return defaultRetryPolicy != null ? defaultRetryPolicy : RetryPolicy.defaultPolicy();
    }

    private FallbackStrategy<Object> buildFallbackStrategy(ActionMetadata action) {
        // A null strategy means the resilience executor has no fallback for this request.
        if (errorRecoveryScenarioMap == null || errorRecoveryScenarioMap.isEmpty()) return null;
        return new FallbackStrategy<>() {
            @Override
            public boolean supports(Exception exception) {
                // Fallback applies only to non-terminal failures that match a scenario by name or
                // through the "*" entry.
                return !isTerminalToolFailure(exception) && lookupScenario(exception) != null;
            }

            @Override
            public Object fallback(Exception exception) {
                ErrorRecoveryScenario scenario = lookupScenario(exception);
                if (scenario == null) {
                    // Reached only if no scenario matches at fallback time, for example when it is
                    // called without supports being checked first.
                    return "Action '" + action.getName() + "' failed: " + exception.getMessage();
                }
                // The scenario's strategy value itself is returned as the action result.
                return scenario.getStrategy();
            }

            private ErrorRecoveryScenario lookupScenario(Exception exception) {
                if (exception == null) return null;
                // The key is the exception's simple class name in lower case; an
                // IllegalStateException looks up "illegalstateexception", so error types must be
                // simple class names, not fully qualified ones.
                String key = exception.getClass().getSimpleName().toLowerCase(Locale.ROOT);
                ErrorRecoveryScenario scenario = errorRecoveryScenarioMap.get(key);
                if (scenario != null) return scenario;
                return errorRecoveryScenarioMap.get("*");
            }
        };
    }

    private Object applyRecoveryDecision(RecoveryDecision decision, ActionMetadata action) {
        // A null decision or NONE yields no value and no side effect.
        if (decision == null || decision.action() == RecoveryDecision.Action.NONE) return null;
        switch (decision.action()) {
            case RESTART -> {
                // The restart is requested through the context hook before the fallback response
                // is handed back.
                context.restartAgent("Policy triggered for action '" + action.getName() + "'");
                return decision.fallbackResponse();
            }
            case DEGRADE -> {
                // DEGRADE only logs here; any change to health state is up to the resilience
                // manager.
                logger.warn("Agent {} degraded", context.getAgentId());
                return decision.fallbackResponse();
            }
            case FALLBACK -> { return decision.fallbackResponse(); }
            default -> { return null; }
        }
    }

    // ── Inner class: ToolCallResult ───────────────────────────────────────────

    public static final class ToolCallResult {
        /**
         * A synthetic outcome is success false, with a null error and a message in result; a real
         * failure has a null result and an error. formatForLLM tells the two apart by these
         * fields.
         */
        private final boolean success;
        private final Object result;
        private final Exception error;
        private final String toolName;

        private ToolCallResult(boolean success, Object result, Exception error, String toolName) {
            this.success = success;
            this.result = result;
            this.error = error;
            this.toolName = toolName;
        }

        public static ToolCallResult success(String toolName, Object result) {
            return new ToolCallResult(true, result, null, toolName);
        }

        public static ToolCallResult failure(String toolName, Exception error) {
            return new ToolCallResult(false, null, error, toolName);
        }

        /** The tool call was blocked by the filter or denied by authorization. */
        public static ToolCallResult denied(String toolName) {
            // The fixed denial text is stored as the result, so formatForLLM shows it after a
            // DENIED label.
            return new ToolCallResult(false, "Tool call denied by permission policy", null, toolName);
        }

        /** ToolCallFilter routed correction guidance through the tool-result path. */
        public static ToolCallResult guided(String toolName, String feedback) {
            // The "GUIDE: " prefix is how formatForLLM recognises guidance; it is removed again
            // when the result is shown to the LLM.
            return new ToolCallResult(
                false, "GUIDE: " + feedback, null, toolName);
        }

        /** ToolCallFilter supplied an alternate execution path. */
        public static ToolCallResult redirected(String toolName, String suggestion) {
            // Same scheme with the "FALLBACK: " prefix, shown to the LLM as REDIRECT.
            return new ToolCallResult(
                false, "FALLBACK: " + suggestion, null, toolName);
        }

        public String formatForLLM() {
            if (success) {
                // String.format's %s prints a null result as "null", for example "[lookup]
                // Success: null".
                return String.format("[%s] Success: %s", toolName, result);
            } else if (error == null && result != null) {
                // Synthetic results (permission denial, guidance, fallback)
                String msg = result.toString();
                // A guided result "GUIDE: use ISO dates" for tool t is shown as "[t] GUIDANCE: use
                // ISO dates" plus a line asking the model to retry.
                if (msg.startsWith("GUIDE: ")) {
                    return String.format("[%s] GUIDANCE: %s\nPlease adjust your tool call parameters and retry.",
                        toolName, msg.substring("GUIDE: ".length()));
                } else if (msg.startsWith("FALLBACK: ")) {
                    return String.format("[%s] REDIRECT: %s\nPlease use the suggested alternative instead.",
                        toolName, msg.substring("FALLBACK: ".length()));
                }
                // Any other synthetic text, including the permission denial, is shown as it is
                // under DENIED.
                return String.format("[%s] DENIED: %s", toolName, result);
            } else {
                // Actual error — warn LLM not to fabricate
                StringBuilder errorMsg = new StringBuilder();
                // A real failure shows the exception message, then a fixed instruction telling the
                // model not to invent results.
                errorMsg.append(String.format("[%s] FAILED: %s", toolName, error.getMessage()));
                errorMsg.append("\n*** IMPORTANT: This tool call failed. You MUST NOT make up or fabricate information. ");
                errorMsg.append("Either try a different approach, ask the user to try again later, ");
                errorMsg.append("or clearly state that the search failed. ");
                errorMsg.append("Do NOT invent fake results, papers, links, or data. ***");
                return errorMsg.toString();
            }
        }

        public String getName()                    { return toolName; }
        /**
         * Arguments are not stored in a result, so this is always an empty map.
         */
        public java.util.Map<String, Object> getArguments() { return java.util.Collections.emptyMap(); }
        public boolean isSuccess()                 { return success; }
        /**
         * Null for real failures; for synthetic outcomes it holds the message that formatForLLM
         * displays.
         */
        public Object getResult()                  { return result; }
    }
}
