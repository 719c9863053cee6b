package com.zalsavan.agents;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.actions.ActionExecutor;
import com.zalsavan.agents.groups.GroupMemberSpec;
import com.zalsavan.agents.validation.ValidationIssue;
import com.zalsavan.agents.validation.ValidationReport;
import com.zalsavan.enums.BuiltInTool;
import com.zalsavan.idempotency.IdempotencyStore;
import com.zalsavan.identity.AgentPrincipal;
import com.zalsavan.identity.DIDConfig;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.memory.InMemoryStore;
import com.zalsavan.memory.MemoryConfig;
import com.zalsavan.memory.MemoryStore;
import com.zalsavan.models.agent.AgentIdentity;
import com.zalsavan.models.agent.Communication;
import com.zalsavan.models.agent.ErrorRecoveryScenario;
import com.zalsavan.models.agent.Plan;
import com.zalsavan.payment.PaymentBroker;
import com.zalsavan.planning.PlannerHandle;
import com.zalsavan.prompt.strategy.PromptEnhancer;
import com.zalsavan.prompt.strategy.PromptStrategy;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.rag.KnowledgeScope;
import com.zalsavan.rag.KnowledgeUsage;
import com.zalsavan.reasoning.ReasoningStrategyHandle;
import com.zalsavan.roles.Role;
import com.zalsavan.skills.SkillResolver;
import com.zalsavan.skills.SkillResolverPolicy;
import com.zalsavan.skills.SkillStore;
import com.zalsavan.tools.method.DynamicToolMethod;
import com.zalsavan.tools.method.ToolMethodDispatcher;
import com.zalsavan.tools.method.ToolMethodRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

/**
 * Fluent builder for constructing Agent instances.
 * Ensures proper configuration and validation of agent components.
 */
public final class AgentBuilder {

    private String id;
    private LLMClient llmClient;
    private MemoryStore memoryStore;
    private ActionExecutor actionExecutor;
    private final List<Role> roles = new ArrayList<>();
    private final List<AgentIdentity> identities = new ArrayList<>();
    private Communication communication;
    private final List<Plan> plans = new ArrayList<>();
    private final List<ErrorRecoveryScenario> errorRecoveryScenarios = new ArrayList<>();
    private final List<Object> toolPojos = new ArrayList<>();
    private final List<DynamicToolMethod> dynamicTools = new ArrayList<>();
    private IdempotencyStore idempotencyStore;
    private Integer maxContextTokens; // token budget for context trimming

    // Per-agent knowledge store.
    private final List<KnowledgeEntry> knowledge = new ArrayList<>();
    private final Map<String, List<String>> actionKnowledge = new LinkedHashMap<>();
    private KnowledgeScope knowledgeScope;
    private BiConsumer<String, List<KnowledgeUsage>> knowledgeUsageListener;

    // Planner strategy handle.
    private PlannerHandle plannerHandle;

    // Reasoning strategy, either as a handle or by name.
    private ReasoningStrategyHandle reasoningStrategy;
    private String reasoningStrategyName;

    // Prompt strategies, in the order they were added.
    private final List<PromptStrategy> promptStrategies = new ArrayList<>();

    // Optional runtime prompt enhancer; may be null.
    private PromptEnhancer promptEnhancer;

    // Issue codes suppressed from validation. See relaxValidation / relaxValidation(Set).
    private final java.util.Set<String> relaxedValidationCodes = new java.util.HashSet<>();

    // Reachability checks are off by default; enable via
    // withReachabilityChecks(true).
    private boolean reachabilityChecksEnabled = false;
    private java.time.Duration reachabilityCheckTimeout = com.zalsavan.agents.validation.ValidationContext.DEFAULT_REACHABILITY_TIMEOUT;

    // Optional tool-call filter.
    private com.zalsavan.agents.execution.ToolCallFilter toolCallFilter;

    // Tenant identifier; null when absent.
    private String tenantId;

    private String description;
    private String version;
    private Boolean autoStart;
    private Integer idleTimeoutMs;
    private DIDConfig did;
    private GroupMemberSpec groupMembership;

    // Logger for validation warnings.
    private static final org.slf4j.Logger VALIDATION_LOGGER = org.slf4j.LoggerFactory
            .getLogger(AgentBuilder.class);

    // Validation pass. Order is stable for deterministic report output.
    private static final List<com.zalsavan.agents.validation.Validator> VALIDATORS = List.of(
        new com.zalsavan.agents.validation.validators.RolesPresentValidator(),
        new com.zalsavan.agents.validation.validators.LlmPresenceValidator(),
        new com.zalsavan.agents.validation.validators.LLMCapabilityValidator(),
        new com.zalsavan.agents.validation.validators.ActionNameCollisionValidator(),
        new com.zalsavan.agents.validation.validators.ContractExpressionValidator(),
        new com.zalsavan.agents.validation.validators.ResilienceConfigValidator(),
        new com.zalsavan.agents.validation.validators.CapabilityClasspathValidator(),
        new com.zalsavan.agents.validation.validators.LLMHealthcheckValidator(),
        new com.zalsavan.agents.validation.validators.MemoryStoreReachabilityValidator(),
        new com.zalsavan.agents.validation.validators.ToolApprovalValidator(),
        new com.zalsavan.agents.validation.validators.TenantScopeValidator(),
        new com.zalsavan.agents.validation.validators.MCPServerReachabilityValidator()
    );

    private AgentPrincipal principal;
    private com.zalsavan.accountability.LiabilitySink liabilitySink;
    private AuthorityScope authorityScope;
    private PaymentBroker paymentBroker;
    private SkillStore skillStore;
    private SkillResolver skillResolver;
    private SkillResolverPolicy skillResolverPolicy =
            SkillResolverPolicy.OFF; // flipped to AUTO by skillStore while still OFF
    private int maxActiveSkills = 3;

    private AgentBuilder() {
    }

    /**
     * Creates a new AgentBuilder instance.
     *
     * @return new builder
     */
    public static AgentBuilder create() {
        return new AgentBuilder();
    }

    /**
     * Sets the agent's unique identifier.
     *
     * @param id unique agent ID
     * @return this builder
     */
    public AgentBuilder id(String id) {
        this.id = id;
        return this;
    }

    /**
     * Optional human-readable purpose statement. Null leaves the field absent.
     */
    public AgentBuilder description(String description) {
        this.description = description;
        return this;
    }

    /** Optional version label. */
    public AgentBuilder version(String version) {
        this.version = version;
        return this;
    }

    /** Declared auto-start flag. */
    public AgentBuilder autoStart(boolean autoStart) {
        this.autoStart = autoStart;
        return this;
    }

    /** Declared idle-timeout in ms. */
    public AgentBuilder idleTimeoutMs(int idleTimeoutMs) {
        this.idleTimeoutMs = idleTimeoutMs;
        return this;
    }

    /**
     * Sets the DID configuration for this agent. Null leaves the
     * {@code did} field absent.
     */
    public AgentBuilder did(DIDConfig did) {
        this.did = did;
        return this;
    }

    /**
     * Attaches a {@link GroupMemberSpec} describing this agent's
     * membership in a logical group. Null leaves the
     * {@code groupMembership} field absent.
     */
    public AgentBuilder groupMembership(GroupMemberSpec groupMembership) {
        this.groupMembership = groupMembership;
        return this;
    }

    /**
     * Sets the LLM client.
     *
     * @param llmClient LLM client instance
     * @return this builder
     */
    public AgentBuilder llm(LLMClient llmClient) {
        this.llmClient = llmClient;
        return this;
    }

    /**
     * Sets the memory store directly (advanced callers).
     *
     * <p>Most callers should use {@link #memoryConfig(MemoryConfig)} instead.
     *
     * @param memoryStore memory store instance
     * @return this builder
     */
    public AgentBuilder memoryStore(MemoryStore memoryStore) {
        this.memoryStore = memoryStore;
        return this;
    }

    /**
     * Configures agent memory using a {@link MemoryConfig}. The store is
     * created via {@link com.zalsavan.memory.MemoryStoreFactory}.
     *
     * <p>If the config has a positive {@code maxContextTokens}, it sets the
     * builder's context budget too (overriding any earlier
     * {@code .maxContextTokens(...)} call).
     *
     * @param config memory configuration
     * @return this builder
     */
    public AgentBuilder memoryConfig(MemoryConfig config) {
        Objects.requireNonNull(config, "config");
        // Replaces any store given earlier through memoryStore(); whichever of the two is called
        // last wins.
        this.memoryStore = com.zalsavan.memory.MemoryStoreFactory.create(config);
        // A zero or negative budget in the config leaves any earlier maxContextTokens value in
        // place; a positive one overrides it, so call order matters.
        if (config.maxContextTokens() > 0) {
            this.maxContextTokens = config.maxContextTokens();
        }
        return this;
    }

    /**
     * Sets the action executor.
     *
     * @param actionExecutor action executor implementation
     * @return this builder
     */
    public AgentBuilder actionExecutor(ActionExecutor actionExecutor) {
        this.actionExecutor = actionExecutor;
        return this;
    }

    /**
     * Adds a role to the agent (fluent).
     *
     * @param role role to add
     * @return this builder (fluent)
     */
    public AgentBuilder role(Role role) {
        this.roles.add(Objects.requireNonNull(role, "Role cannot be null"));
        return this;
    }

    /**
     * Adds multiple roles to the agent (fluent).
     *
     * @param roles list of roles to add
     * @return this builder (fluent)
     */
    public AgentBuilder roles(List<Role> roles) {
        // A null list throws NullPointerException; a null element throws after the earlier
        // elements were added.
        roles.forEach(this::role);
        return this;
    }

    /**
     * Adds an identity to the agent (fluent).
     *
     * @param identity identity to add
     * @return this builder (fluent)
     */
    public AgentBuilder identity(AgentIdentity identity) {
        this.identities.add(Objects.requireNonNull(identity, "Identity cannot be null"));
        return this;
    }

    /**
     * Adds multiple identities to the agent (fluent).
     *
     * @param identities list of identities to add
     * @return this builder (fluent)
     */
    public AgentBuilder identities(List<AgentIdentity> identities) {
        identities.forEach(this::identity);
        return this;
    }

    /**
     * Attaches an {@link AgentPrincipal} to the agent. Required by
     * {@link #build()}, which wires the principal into the {@link ActionExecutor}.
     */
    public AgentBuilder principal(AgentPrincipal principal) {
        this.principal = Objects.requireNonNull(principal, "principal cannot be null");
        return this;
    }

    /** Wire a liability sink onto the action executor. See {@link #principal}. */
    public AgentBuilder liabilitySink(com.zalsavan.accountability.LiabilitySink sink) {
        this.liabilitySink = Objects.requireNonNull(sink, "sink cannot be null");
        return this;
    }

    /**
     * Default authority scope set on the {@link ActionExecutor}. Required by
     * {@link #build()}.
     */
    public AgentBuilder authorityScope(AuthorityScope scope) {
        this.authorityScope = Objects.requireNonNull(scope, "scope cannot be null");
        return this;
    }

    /**
     * Attach a {@link PaymentBroker} to the agent.
     * <p>Usage: {@code .paymentBroker(myBroker)}
     */
    public AgentBuilder paymentBroker(PaymentBroker broker) {
        this.paymentBroker = Objects.requireNonNull(broker, "paymentBroker cannot be null");
        return this;
    }

    /**
     * Registers a {@link SkillStore}. If the skill resolver policy is still
     * {@link SkillResolverPolicy#OFF}, it is switched to
     * {@link SkillResolverPolicy#AUTO}.
     */
    public AgentBuilder skillStore(SkillStore store) {
        this.skillStore = Objects.requireNonNull(store, "store cannot be null");
        // Only OFF is promoted, so an explicit policy chosen before this call survives. A
        // skillResolverPolicy(OFF) call made after this call turns resolution back off.
        if (skillResolverPolicy == SkillResolverPolicy.OFF) {
            this.skillResolverPolicy = SkillResolverPolicy.AUTO;
        }
        return this;
    }

    /** Registers a {@link SkillResolver}. */
    public AgentBuilder skillResolver(SkillResolver resolver) {
        this.skillResolver = Objects.requireNonNull(resolver, "resolver cannot be null");
        return this;
    }

    /** Explicit policy; default is {@link SkillResolverPolicy#OFF}. */
    public AgentBuilder skillResolverPolicy(SkillResolverPolicy policy) {
        this.skillResolverPolicy = Objects.requireNonNull(policy, "policy cannot be null");
        return this;
    }

    /** Cap on active skills; default 3, must be ≥ 1. */
    public AgentBuilder maxActiveSkills(int limit) {
        if (limit < 1) {
            throw new IllegalArgumentException("maxActiveSkills must be ≥ 1");
        }
        this.maxActiveSkills = limit;
        return this;
    }

    // Package-private skill accessors.
    SkillStore getSkillStore() { return skillStore; }
    SkillResolver getSkillResolver() { return skillResolver; }
    SkillResolverPolicy getSkillResolverPolicy() { return skillResolverPolicy; }
    int getMaxActiveSkills() { return maxActiveSkills; }

    /**
     * Sets the communication style.
     *
     * @param communication communication configuration
     * @return this builder
     */
    public AgentBuilder communication(Communication communication) {
        this.communication = communication;
        return this;
    }

    /**
     * Adds a prompt-engineering strategy. Strategies are kept in the order
     * they are added.
     */
    public AgentBuilder promptStrategy(PromptStrategy strategy) {
        this.promptStrategies.add(Objects.requireNonNull(strategy, "Strategy cannot be null"));
        return this;
    }

    /**
     * Adds multiple prompt-engineering strategies in order. A null list is ignored.
     */
    public AgentBuilder promptStrategies(List<PromptStrategy> strategies) {
        if (strategies != null) {
            strategies.forEach(this::promptStrategy);
        }
        return this;
    }

    /**
     * Sets the runtime prompt enhancer; may be null.
     */
    public AgentBuilder promptEnhancer(PromptEnhancer enhancer) {
        this.promptEnhancer = enhancer;
        return this;
    }

    /**
     * Adds a plan to the agent.
     *
     * @param plan plan to add
     * @return this builder
     */
    public AgentBuilder plan(Plan plan) {
        this.plans.add(Objects.requireNonNull(plan, "Plan cannot be null"));
        return this;
    }

    /**
     * Adds multiple plans to the agent.
     *
     * @param plans list of plans to add
     * @return this builder
     */
    public AgentBuilder plans(List<Plan> plans) {
        plans.forEach(this::plan);
        return this;
    }

    /**
     * Adds an error recovery scenario.
     *
     * @param scenario error recovery scenario
     * @return this builder
     */
    public AgentBuilder errorRecoveryScenario(ErrorRecoveryScenario scenario) {
        this.errorRecoveryScenarios.add(Objects.requireNonNull(scenario, "Scenario cannot be null"));
        return this;
    }

    /**
     * Adds multiple error recovery scenarios.
     *
     * @param scenarios list of scenarios to add
     * @return this builder
     */
    public AgentBuilder errorRecoveryScenarios(List<ErrorRecoveryScenario> scenarios) {
        scenarios.forEach(this::errorRecoveryScenario);
        return this;
    }

    /**
     * Sets the maximum context tokens for the agent.
     *
     * @param maxTokens maximum token budget (must be positive)
     * @return this builder
     */
    public AgentBuilder maxContextTokens(int maxTokens) {
        if (maxTokens <= 0) {
            throw new IllegalArgumentException("Max context tokens must be positive");
        }
        this.maxContextTokens = maxTokens;
        return this;
    }

    /**
     * Configures an idempotency store for the default tool-method dispatcher and web-service actions.
     *
     * @param store idempotency store implementation
     * @return this builder
     */
    public AgentBuilder idempotencyStore(IdempotencyStore store) {
        this.idempotencyStore = Objects.requireNonNull(store, "IdempotencyStore cannot be null");
        return this;
    }

    /**
     * Attaches one or more {@link KnowledgeEntry}s to this agent's
     * knowledge store.
     *
     * @param entries entries to add; must not include nulls
     * @return this builder
     */
    public AgentBuilder knowledge(KnowledgeEntry... entries) {
        Objects.requireNonNull(entries, "entries");
        for (KnowledgeEntry entry : entries) {
            // Entries before a null one have already been added when the exception is thrown.
            this.knowledge.add(Objects.requireNonNull(entry, "entry"));
        }
        return this;
    }

    /**
     * Per-action allowlist of knowledge entry names. Replaces any earlier
     * list for the same action.
     *
     * @param action      action name
     * @param entryNames  entry names the action may select from
     * @return this builder
     */
    public AgentBuilder actionKnowledge(String action, String... entryNames) {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(entryNames, "entryNames");
        List<String> names = new ArrayList<>(entryNames.length);
        for (String name : entryNames) {
            names.add(Objects.requireNonNull(name, "entryName"));
        }
        // Stored as an immutable copy, so later changes to the caller's array do not leak in. A
        // repeat call for the same action replaces the list but keeps the action's original
        // position in the map.
        this.actionKnowledge.put(action, List.copyOf(names));
        return this;
    }

    /**
     * Declarative retrieval scoping.
     *
     * @param scope retrieval policy
     * @return this builder
     */
    public AgentBuilder knowledgeScope(KnowledgeScope scope) {
        this.knowledgeScope = Objects.requireNonNull(scope, "scope");
        return this;
    }

    /**
     * Optional observability hook for knowledge retrievals.
     *
     * @param listener receives the action name and a list of
     *     {@code KnowledgeUsage}
     * @return this builder
     */
    public AgentBuilder knowledgeUsageListener(
            java.util.function.BiConsumer<String, java.util.List<com.zalsavan.rag.KnowledgeUsage>> listener) {
        this.knowledgeUsageListener = Objects.requireNonNull(listener, "listener");
        return this;
    }

    /**
     * Registers a {@link PlannerHandle} for this agent.
     *
     * @param plannerHandle planner strategy handle
     * @return this builder (fluent)
     */
    public AgentBuilder plannerHandle(PlannerHandle plannerHandle) {
        this.plannerHandle = Objects.requireNonNull(plannerHandle, "PlannerHandle cannot be null");
        return this;
    }

    /**
     * Activates a reasoning strategy by name.
     *
     * @param strategyName name of the strategy to activate
     * @return this builder (fluent)
     */
    public AgentBuilder reasoningStrategy(String strategyName) {
        this.reasoningStrategyName = Objects.requireNonNull(strategyName, "strategyName cannot be null");
        return this;
    }

    /**
     * Activates a reasoning strategy directly from a
     * {@link ReasoningStrategyHandle}.
     *
     * @param strategy concrete reasoning strategy
     * @return this builder (fluent)
     */
    public AgentBuilder reasoningStrategy(ReasoningStrategyHandle strategy) {
        this.reasoningStrategy = Objects.requireNonNull(strategy, "strategy cannot be null");
        return this;
    }

    /**
     * Registers POJOs whose {@link com.zalsavan.annotations.Tool} annotated
     * methods back the default tool-method dispatcher. Null entries are
     * skipped; multiple calls accumulate.
     */
    public AgentBuilder toolPojos(Object... pojos) {
        // Null or empty varargs are a no-op here, unlike knowledge(), which rejects a null array.
        if (pojos == null || pojos.length == 0) {
            return this;
        }
        for (Object pojo : pojos) {
            if (pojo != null) {
                this.toolPojos.add(pojo);
            }
        }
        return this;
    }

    /**
     * Registers one or more built-in tools. Each entry is instantiated via
     * {@link BuiltInTool#instantiate()} and registered as a POJO like
     * {@link #toolPojos} would. Null entries are skipped.
     */
    public AgentBuilder builtInTools(BuiltInTool ...tools) {
        if (tools == null || tools.length == 0) {
            return this;
        }
        for (BuiltInTool tool : tools) {
            if (tool != null) {
                // Each call creates a fresh tool instance, so listing the same built-in twice
                // registers two separate objects.
                this.toolPojos.add(tool.instantiate());
            }
        }
        return this;
    }

    /**
     * Registers a single runtime-constructed tool.
     */
    public AgentBuilder dynamicTool(DynamicToolMethod dynamicTool) {
        this.dynamicTools.add(Objects.requireNonNull(dynamicTool, "dynamicTool"));
        return this;
    }

    /**
     * Registers multiple runtime-constructed tools at once. Null entries are skipped.
     */
    public AgentBuilder dynamicTools(List<DynamicToolMethod> dynamicTools) {
        if (dynamicTools != null) {
            for (DynamicToolMethod dt : dynamicTools) {
                if (dt != null) {
                    this.dynamicTools.add(dt);
                }
            }
        }
        return this;
    }

    /**
     * Sets an optional tool-call filter. Validation is told whether one is set.
     */
    public AgentBuilder toolCallFilter(com.zalsavan.agents.execution.ToolCallFilter filter) {
        this.toolCallFilter = filter;
        return this;
    }

    /**
     * Attaches a tenant identifier to this agent. Null or blank values are
     * treated as absent.
     */
    public AgentBuilder tenantId(String tenantId) {
        // Blank and null both become null, so validators and getTenantId never see an empty
        // tenant.
        this.tenantId = (tenantId == null || tenantId.isBlank()) ? null : tenantId;
        return this;
    }

    /**
     * Builds the agent instance after validating required fields.
     *
     * @return configured Agent
     * @throws IllegalStateException if the principal or authority scope is missing
     */
    public Agent build() {
        // Run the full validator chain; errors throw, warnings are logged.
        ValidationReport report = validateFully();
        // Errors abort the build before any defaults are applied or accountability is checked, so
        // a failing validation leaves this builder's fields untouched.
        report.throwIfErrors();
        if (report.hasWarnings()) {
            VALIDATION_LOGGER.warn(
                    "AgentBuilder built with {} warning(s) (suppress with .relaxValidation(code)):\n{}",
                    report.warnings().size(), formatIssues(report.warnings()));
        }

        // Apply defaults
        if (memoryStore == null) {
            memoryStore = new InMemoryStore();
        }
        if (actionExecutor == null) {
            // The default executor is built from the tool POJOs, dynamic tools and idempotency
            // store as they stand now; tools added after build() do not reach it. A
            // caller-supplied executor ignores all of them.
            actionExecutor = new ActionExecutor(buildToolMethodDispatcher());
        }
        if (communication == null) {
            communication = Communication.defaultStyle();
        }

        // Wire up accountability — principal and authority scope are mandatory,
        // the liability sink is optional.
        if (principal != null && authorityScope != null) {
            actionExecutor.setPrincipal(principal);
            if (liabilitySink != null) {
                actionExecutor.setLiabilitySink(liabilitySink);
            }
            actionExecutor.setDefaultScope(authorityScope);
        } else {
            throw new IllegalStateException(
                "AgentBuilder requires accountability wiring: "
                + "principal=" + (principal == null ? "missing" : "set")
                + ", authorityScope=" + (authorityScope == null ? "missing" : "set")
                + ". Call .principal(...) and .authorityScope(...) on this builder before .build().");
        }

        // The agent reads its configuration back through the package-private getters below, many
        // of which return the builder's live lists rather than copies.
        return new ConfigurableAgent(this);
    }

    /**
     * Opts out of a validation rule by its issue code. Suppressed issues are
     * dropped from the validation report entirely; the agent will build even
     * if that specific check would have produced an ERROR.
     *
     * @param issueCode the issue code to suppress
     * @return this builder (fluent)
     */
    public AgentBuilder relaxValidation(String issueCode) {
        Objects.requireNonNull(issueCode, "issueCode cannot be null");
        this.relaxedValidationCodes.add(issueCode);
        return this;
    }

    /**
     * Bulk variant of {@link #relaxValidation(String)}.
     *
     * @param issueCodes codes to suppress
     * @return this builder (fluent)
     */
    public AgentBuilder relaxValidation(java.util.Set<String> issueCodes) {
        Objects.requireNonNull(issueCodes, "issueCodes cannot be null");
        for (String code : issueCodes) {
            Objects.requireNonNull(code, "issueCodes must not contain null");
            this.relaxedValidationCodes.add(code);
        }
        return this;
    }

    /**
     * Enables the reachability validators in {@link #validateFully()} and
     * {@link #build()}. Off by default.
     *
     * @param enabled true to enable reachability checks at build
     * @return this builder (fluent)
     */
    public AgentBuilder withReachabilityChecks(boolean enabled) {
        this.reachabilityChecksEnabled = enabled;
        return this;
    }

    /**
     * Per-build override for the reachability timeout. Defaults to
     * {@link com.zalsavan.agents.validation.ValidationContext#DEFAULT_REACHABILITY_TIMEOUT}.
     * Each probe is waited for this timeout plus one second, at least two seconds.
     */
    public AgentBuilder reachabilityCheckTimeout(java.time.Duration timeout) {
        Objects.requireNonNull(timeout, "timeout cannot be null");
        if (timeout.isNegative() || timeout.isZero()) {
            throw new IllegalArgumentException(
                    "reachability timeout must be positive: " + timeout);
        }
        this.reachabilityCheckTimeout = timeout;
        return this;
    }

    /**
     * Runs the full validator chain and returns the report without throwing.
     * {@link #build()} calls this internally and throws on errors.
     *
     * <p>Suppressed codes (see {@link #relaxValidation(String)}) are excluded
     * from the returned report. Reachability validators only run when
     * {@link #withReachabilityChecks(boolean)} was set true on this builder.
     *
     * @return the validation report (may contain errors, warnings, and infos)
     */
    public ValidationReport validateFully() {
        java.time.Instant start = java.time.Instant.now();
        // The contextual facts are computed once per call so every validator sees the same
        // snapshot of this builder.
        var hasExternalTools = !toolPojos.isEmpty() || !dynamicTools.isEmpty();
        var hasConfirmationRequiredTool = scanForConfirmationRequiredTool();
        var toolCallFilterSet = toolCallFilter != null;
        var mcpServerUrls = collectMcpServerUrls();
        var ctx = new com.zalsavan.agents.validation.ValidationContext(
                java.util.Optional.ofNullable(llmClient),
                roles,
                hasExternalTools,
                java.util.Optional.ofNullable(memoryStore),
                reachabilityCheckTimeout,
                hasConfirmationRequiredTool,
                toolCallFilterSet,
                java.util.Optional.ofNullable(tenantId),
                mcpServerUrls);

        var rb = ValidationReport.builder();
        for (var v : VALIDATORS) {
            // Reachability validators are gated on the opt-in flag.
            if (v instanceof com.zalsavan.agents.validation.ReachabilityValidator) {
                continue;  // handled below under the gate
            }
            for (var issue : v.validate(ctx)) {
                // Relaxed codes are dropped before reaching the report, so a relaxed ERROR cannot
                // make throwIfErrors fail.
                if (!relaxedValidationCodes.contains(issue.code())) {
                    rb.add(issue);
                }
            }
        }

        if (reachabilityChecksEnabled) {
            runReachabilityValidators(ctx, rb);
        }

        return rb
                .checkDuration(java.time.Duration.between(start, java.time.Instant.now()))
                .build();
    }

    /**
     * Runs the registered {@link com.zalsavan.agents.validation.ReachabilityValidator}s
     * in parallel on the common ForkJoinPool. Each probe is waited for
     * explicitly via {@code future.get(timeout, MILLISECONDS)}.
     *
     * <p>Failure isolation: a probe that times out, throws or is interrupted
     * contributes a single {@code AGENT-V099} INFO entry; other validators
     * continue.
     */
    private void runReachabilityValidators(
            com.zalsavan.agents.validation.ValidationContext ctx,
            ValidationReport.Builder rb) {
        List<com.zalsavan.agents.validation.ReachabilityValidator> probes =
                VALIDATORS.stream()
                        .filter(com.zalsavan.agents.validation.ReachabilityValidator.class::isInstance)
                        .map(com.zalsavan.agents.validation.ReachabilityValidator.class::cast)
                        .toList();
        // No reachability validator registered means no thread-pool work at all.
        if (probes.isEmpty()) {
            return;
        }

        // Per-probe wait budget: the configured timeout plus one second,
        // at least two seconds.
        long perProbeTimeoutMs = Math.max(reachabilityCheckTimeout.toMillis() + 1_000L, 2_000L);

        // Common pool workers do not inherit the caller thread's context
        // classloader, so the caller's one is installed on the worker for the
        // duration of each probe and the previous one restored afterwards.
        List<CompletableFuture<List<ValidationIssue>>> futures =
                new ArrayList<>(probes.size());
        // The caller's context classloader is captured here, on the building thread, because
        // common-pool workers do not inherit it; reading it inside the lambda would pick up the
        // worker's own loader instead.
        var callerClassLoader = Thread.currentThread().getContextClassLoader();
        for (var probe : probes) {
            futures.add(CompletableFuture.supplyAsync(
                    () -> validateWithContextClassLoader(probe, ctx, callerClassLoader),
                    java.util.concurrent.ForkJoinPool.commonPool()));
        }
        // Futures are collected in the same index order as probes, so probes.get(i) names the
        // validator behind futures.get(i) in any fault entry. Waiting is sequential, so a slow
        // early probe delays reading later ones, but all probes were already started in parallel
        // above.
        for (int i = 0; i < probes.size(); i++) {
            var probe = probes.get(i);
            var f = futures.get(i);
            try {
                List<ValidationIssue> issues =
                        f.get(perProbeTimeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
                if (issues != null) {
                    for (var issue : issues) {
                        if (!relaxedValidationCodes.contains(issue.code())) {
                            rb.add(issue);
                        }
                    }
                }
            } catch (java.util.concurrent.TimeoutException e) {
                // Cancelling completes the future exceptionally so nothing later reads its result;
                // whether the running probe actually stops depends on the probe itself. The
                // timeout yields one AGENT-V099 INFO entry instead of failing the build.
                f.cancel(true);
                addProbeFault(rb, probe,
                        "timed out after " + perProbeTimeoutMs + "ms");
            } catch (java.util.concurrent.ExecutionException e) {
                // ExecutionException wraps what the probe threw; the cause may be null or carry no
                // message, so both cases get placeholder text rather than a NullPointerException.
                Throwable cause = e.getCause();
                addProbeFault(rb, probe,
                        "threw " + (cause != null ? cause.getClass().getSimpleName() : "Exception")
                        + ": " + (cause != null && cause.getMessage() != null
                                ? cause.getMessage() : "(no message)"));
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers of build() or validateFully() can
                // still see the interruption; remaining probes are still waited for and may fail
                // fast as interrupted too.
                Thread.currentThread().interrupt();
                addProbeFault(rb, probe, "interrupted");
            }
        }
    }

    /**
     * Runs a reachability probe on the calling worker thread with the supplied
     * classloader installed as the worker's context classloader. Always
     * restores the prior classloader.
     */
    private static List<ValidationIssue> validateWithContextClassLoader(
            com.zalsavan.agents.validation.ReachabilityValidator probe,
            com.zalsavan.agents.validation.ValidationContext context,
            ClassLoader classLoader) {
        // Runs on a common-pool worker. The prior loader is restored in finally so a probe that
        // throws cannot leave the shared worker with the caller's classloader.
        Thread worker = Thread.currentThread();
        ClassLoader previous = worker.getContextClassLoader();
        worker.setContextClassLoader(classLoader);
        try {
            return probe.validate(context);
        } finally {
            worker.setContextClassLoader(previous);
        }
    }

    /**
     * Adds an INFO entry recording that a reachability probe failed
     * (timed out, threw or was interrupted). Honors
     * {@code relaxValidation("AGENT-V099")}.
     */
    private void addProbeFault(
            ValidationReport.Builder rb,
            com.zalsavan.agents.validation.ReachabilityValidator probe,
            String detail) {
        // Suppressing AGENT-V099 silences every probe-fault entry, whatever the cause, for all
        // probes at once.
        if (relaxedValidationCodes.contains("AGENT-V099")) {
            return;
        }
        rb.add(ValidationIssue.info("AGENT-V099",
                "Reachability validator '" + probe.id() + "' " + detail
                        + ". Other validators continued.")
                .fix("Investigate the validator implementation; reachability "
                        + "probes must convert failures to HealthStatus.unreachable "
                        + "rather than throwing.")
                .build());
    }

    private static String formatIssues(List<ValidationIssue> issues) {
        var sb = new StringBuilder();
        for (var i : issues) {
            sb.append("  [").append(i.code()).append("] ").append(i.message());
            i.fix().ifPresent(f -> sb.append(" — fix: ").append(f));
            sb.append('\n');
        }
        return sb.toString();
    }

    // Package-private accessors for agent construction
    String getId() {
        return id;
    }

    LLMClient getLlmClient() {
        return llmClient;
    }

    MemoryStore getMemoryStore() {
        return memoryStore;
    }

    ActionExecutor getActionExecutor() {
        return actionExecutor;
    }

    List<Role> getRolesList() {
        return roles;
    }

    List<AgentIdentity> getIdentitiesList() {
        return identities;
    }

    Communication getCommunicationStyle() {
        return communication;
    }

    List<Plan> getPlansList() {
        return plans;
    }

    List<ErrorRecoveryScenario> getErrorRecoveryScenariosList() {
        return errorRecoveryScenarios;
    }

    List<Object> getToolPojos() {
        return toolPojos;
    }

    List<DynamicToolMethod> getDynamicTools() {
        return dynamicTools;
    }

    com.zalsavan.agents.execution.ToolCallFilter getToolCallFilter() {
        return toolCallFilter;
    }

    String getTenantId() {
        return tenantId;
    }

    PaymentBroker getPaymentBrokerValue() {
        return paymentBroker;
    }

    String getDescriptionValue() {
        return description;
    }

    String getVersionValue() {
        return version;
    }

    Boolean getAutoStartValue() {
        return autoStart;
    }

    Integer getIdleTimeoutMsValue() {
        return idleTimeoutMs;
    }

    DIDConfig getDidConfigValue() {
        return did;
    }

    GroupMemberSpec getGroupMembershipValue() {
        return groupMembership;
    }

    /**
     * Scans registered tools for any requiring human confirmation. Covers
     * both dynamic tools and annotated POJO methods.
     */
    private boolean scanForConfirmationRequiredTool() {
        for (var dynamicTool : dynamicTools) {
            if (dynamicTool != null && dynamicTool.requiresConfirmation()) {
                return true;
            }
        }
        for (var pojo : toolPojos) {
            if (pojo == null) {
                continue;
            }
            try {
                // Only public methods, including inherited ones, are scanned; a
                // confirmation-required Tool annotation on a non-public method is not seen here.
                for (var m : pojo.getClass().getMethods()) {
                    var ann = m.getAnnotation(com.zalsavan.annotations.Tool.class);
                    if (ann != null && ann.requiresConfirmation()) {
                        return true;
                    }
                }
            } catch (RuntimeException ignored) {
                // Reflection failure — treat as no confirmation flag.
            }
        }
        return false;
    }

    /**
     * Walks the role / action surface to collect the server URLs of MCP tool
     * actions. Returns distinct non-blank URLs in insertion order.
     */
    private java.util.Set<String> collectMcpServerUrls() {
        var urls = new java.util.LinkedHashSet<String>();
        for (var role : roles) {
            if (role == null) {
                continue;
            }
            List<com.zalsavan.metadata.ActionMetadata> actions;
            try {
                // A role whose getActions throws or returns null simply contributes no URLs rather
                // than failing validation.
                actions = role.getActions();
            } catch (RuntimeException ignored) {
                continue;
            }
            if (actions == null) {
                continue;
            }
            for (var a : actions) {
                if (a == null) {
                    continue;
                }
                try {
                    if (a.isMcpTool()) {
                        String url = a.getMcpServerUrl();
                        if (url != null && !url.isBlank()) {
                            urls.add(url);
                        }
                    }
                } catch (RuntimeException ignored) {
                    // Treat any getter failure as "no MCP info" and continue.
                }
            }
        }
        return urls;
    }

    /**
     * Builds the tool-method dispatcher backing the default {@link ActionExecutor}.
     * Merges every POJO supplied via {@link #toolPojos(Object...)} and every
     * method registered via {@link #dynamicTool(DynamicToolMethod)} into one
     * {@link ToolMethodRegistry}. Wires the configured {@link IdempotencyStore}
     * into the dispatcher when present.
     */
    ToolMethodDispatcher buildToolMethodDispatcher() {
        var registry = new ToolMethodRegistry(toolPojos, dynamicTools);
        // Without an idempotency store the plain dispatcher constructor is used; a store also
        // brings a fresh ObjectMapper.
        return idempotencyStore != null
                ? new ToolMethodDispatcher(registry, new ObjectMapper(), idempotencyStore)
                : new ToolMethodDispatcher(registry);
    }

    Integer getMaxContextTokensValue() {
        return maxContextTokens;
    }

    // Knowledge store accessors.
    List<KnowledgeEntry> getKnowledgeValue() {
        // Returned as an immutable copy so the agent's view cannot change when the builder is
        // reused.
        return List.copyOf(knowledge);
    }

    Map<String, List<String>> getActionKnowledgeValue() {
        // Copied into a new map to keep insertion order and wrapped read-only; the per-action
        // lists are already immutable.
        return Collections.unmodifiableMap(new LinkedHashMap<>(actionKnowledge));
    }

    KnowledgeScope getKnowledgeScopeValue() {
        return knowledgeScope;
    }

    BiConsumer<String, List<KnowledgeUsage>> getKnowledgeUsageListenerValue() {
        return knowledgeUsageListener;
    }

    PlannerHandle getPlannerHandleValue() {
        return plannerHandle;
    }

    ReasoningStrategyHandle getReasoningStrategyValue() {
        return reasoningStrategy;
    }

    String getReasoningStrategyNameValue() {
        return reasoningStrategyName;
    }

    List<PromptStrategy> getPromptStrategiesList() {
        return promptStrategies;
    }
    PromptEnhancer getPromptEnhancerValue() {
        return promptEnhancer;
    }

}
