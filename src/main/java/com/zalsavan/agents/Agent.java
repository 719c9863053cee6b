package com.zalsavan.agents;

import com.zalsavan.actions.ActionExecutor;
import com.zalsavan.actions.ParamBeanMapper;
import com.zalsavan.agents.execution.ToolCallFilter;
import com.zalsavan.agents.execution.ToolCallListener;
import com.zalsavan.agents.hierarchy.AgentHierarchyManager;
import com.zalsavan.agents.init.AgentInitializer;
import com.zalsavan.agents.messaging.AgentMessagingHandler;
import com.zalsavan.agents.orchestration.AgentOrchestrator;
import com.zalsavan.agents.resilience.AgentResilienceManager;
import com.zalsavan.agents.variant.VariantSelector;
import com.zalsavan.annotations.AgentSpec;
import com.zalsavan.annotations.ClassConfig;
import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.communication.AgentCommunicationManager;
import com.zalsavan.communication.AgentMessage;
import com.zalsavan.communication.CNPMessageType;
import com.zalsavan.context.ContextManagerHandle;
import com.zalsavan.events.ZalsaVanEvent;
import com.zalsavan.events.ZalsaVanEventPublisher;
import com.zalsavan.events.handler.EventHandlerRegistry;
import com.zalsavan.exceptions.ZalsaVanException;
import com.zalsavan.feedback.FeedbackCollector;
import com.zalsavan.hooks.events.AgentState;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.memory.InMemoryStore;
import com.zalsavan.memory.MemoryStore;
import com.zalsavan.models.agent.AgentIdentity;
import com.zalsavan.models.agent.Communication;
import com.zalsavan.models.agent.ErrorRecoveryScenario;
import com.zalsavan.models.agent.Plan;
import com.zalsavan.observability.events.AgentContext;
import com.zalsavan.observability.events.EventContext;
import com.zalsavan.output.OutputFormat;
import com.zalsavan.parser.OutputParser;
import com.zalsavan.payment.PaymentBroker;
import com.zalsavan.protocols.callbacks.MessageCallbackDispatcher;
import com.zalsavan.rag.ChatKnowledgeBinding;
import com.zalsavan.rag.ChatKnowledgeBindingValidator;
import com.zalsavan.rag.ChatRetrievalContext;
import com.zalsavan.rag.KnowledgeDeclarations;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.RetrievalConfig;
import com.zalsavan.rag.RetrievalEngineProvider;
import com.zalsavan.rag.RetrievalException;
import com.zalsavan.rag.RetrievalScope;
import com.zalsavan.rag.RetrievalSpi;
import com.zalsavan.reasoning.ReasoningStrategyHandle;
import com.zalsavan.roles.Role;
import com.zalsavan.schema.ToolSchemaGenerator;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Spliterator;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The atomic building block of a ZalsaVan agent topology.
 *
 * <p><b>The life of an agent: configuration is one phase; lifecycle is another.</b>
 *
 * <ol>
 *   <li><b>Construct</b> — {@code new Order_Agent()}. Cheap: sets the id and the
 *       delegates that do not depend on configuration. No role loading, no LLM call.
 *   <li><b>Initialize</b> — {@link #ensureInitialized()}, fired by any route that
 *       needs configuration ({@link #chat}, {@link #chatWithStructure}, etc.). Loads
 *       roles through {@link AgentInitializer}, builds the inner
 *       {@link com.zalsavan.agents.orchestration.AgentOrchestrator}, joins declared
 *       groups, validates the configuration and starts declared protocols.
 *   <li><b>Serve</b> — chat, programmatic action execution and messaging.
 *   <li><b>Stop</b> — explicit {@code stop()}. Closes pending chat knowledge,
 *       shuts down the orchestrator and protocols, releases roles and leaves groups.
 * </ol>
 *
 * <p><b>Multi-tenancy</b>: initialization, conversation-history access and
 * {@link #stop()} run inside a {@link com.zalsavan.context.TenantContext} entered with
 * the configured tenant id.
 *
 * <p><b>Constructor edge cases</b>: a {@code null} or blank id is replaced by a
 * random UUID.
 */
public abstract class Agent implements
        com.zalsavan.communication.AgentCommunicationManager.MessageReceiver,
        com.zalsavan.agents.orchestration.AgentOrchestrator.OrchestratorContext,
        com.zalsavan.agents.hierarchy.AgentHierarchyManager.HierarchyContext,
        com.zalsavan.agents.messaging.AgentMessagingHandler.MessagingContext,
        com.zalsavan.agents.init.AgentInitializer.InitializerContext,
        com.zalsavan.agents.groups.AgentGroupManager.GroupContext {

    private static final Logger logger = LoggerFactory.getLogger(Agent.class);

    // ========== Core identity fields (set in constructor) ==========

    private final String id;

    // ========== Lifecycle state ==========

    private volatile boolean initialized = false;

    /**
     * Lifecycle state. Transitions {@code CREATED} → {@code STARTING} → {@code RUNNING}
     * during initialization; {@code STOPPING} → {@code STOPPED} during shutdown;
     * {@code STARTING} → {@code FAILED} on initialization error. Once {@code STOPPED}
     * or {@code FAILED}, the instance only comes back through {@link #restartAgent(String)}.
     */
    private volatile com.zalsavan.hooks.events.AgentState state =
            com.zalsavan.hooks.events.AgentState.CREATED;

    /**
     * Initialization lock — guards the per-instance lazy init in {@link #ensureInitialized()}.
     * It is an object lock, so one agent's initialization does not block another's.
     */
    private final Object initLock = new Object();

    // ========== Configuration fields (populated by ensureInitialized) ==========

    private ClassConfig.RoleBinding roleBinding;

    private String name;
    private String description;
    private String version;
    private boolean autoStart;
    private int idleTimeoutMs;
    private String did;
    private java.util.List<AgentIdentity> identities;
    private Communication communication;
    private java.util.List<Plan> plans;
    private java.util.List<ErrorRecoveryScenario> errorRecoveryScenarios;
    private java.util.List<Role> roles;
    private LLMClient llm;
    private MemoryStore memoryStore;
    /** Memory consolidation pipeline from initialization; its session end runs in {@link #stop()}. */
    private volatile com.zalsavan.memory.MemoryConsolidationPipeline consolidationPipeline;
    /**
     * Class-level group membership declaration captured during
     * {@link #ensureInitialized()}, or {@code null} if not declared.
     */
    private volatile com.zalsavan.agents.groups.GroupMemberSpec groupSpec;
    private ActionExecutor actionExecutor;
    private com.zalsavan.schema.ToolSchemaGenerator schemaGenerator;
    private Integer maxContextTokens;

    // ========== Construction-time injections (set in constructor, may be null) ==========

    private final LLMClient injectedLLM;
    private final MemoryStore injectedMemoryStore;
    private final ActionExecutor injectedActionExecutor;

    // ========== Inner services (instantiated in ensureInitialized) ==========

    private AgentCommunicationManager communicationManager;
    private com.zalsavan.protocols.ProtocolManagerHandle protocolManager;
    private com.zalsavan.protocols.callbacks.MessageCallbackDispatcher callbackDispatcher;

    // ========== Hierarchy fields (managed by AgentHierarchyManager) ==========

    private Agent parent;
    private final java.util.List<Agent> children;

    // ========== Event publishing ==========

    private ZalsaVanEventPublisher eventPublisher;
    private com.zalsavan.events.handler.EventHandlerRegistry eventHandlerRegistry;

    // ========== Managers (one delegate per concern) ==========

    private AgentHierarchyManager hierarchyManager;
    private AgentMessagingHandler messagingHandler;
    private final com.zalsavan.agents.groups.AgentGroupManager groupManager;
    /**
     * Created during lazy initialization in {@link #ensureInitialized()}.
     * Non-null after any public route's first call fires init.
     */
    private volatile AgentOrchestrator orchestrator;
    /** Chat knowledge set before initialization, attached after the orchestrator exists. */
    private volatile ChatKnowledgeBinding pendingChatKnowledgeBinding;
    /** Memory chat knowledge set before initialization, attached separately from document SEARCH. */
    private volatile ChatKnowledgeBinding pendingMemoryChatKnowledgeBinding;
    /** User tool-call filter configured before initialization, copied during lazy initialization. */
    private volatile ToolCallFilter pendingToolCallFilter;
    private String configuredTenantId;

    // ========== Capabilities ==========

    /** Owns planner/environment/variants/resilience/context-graph/eval/IO. */
    private final com.zalsavan.agents.AgentCognitiveSupport cognitiveSupport;
    private com.zalsavan.agents.capabilities.AgentCapabilities capabilities;

    // ========== Per-agent skill manager ==========

    /** Skill manager rooted at this agent's skill directory. {@code null} until set. */
    private com.zalsavan.skills.SkillManager skillManager;

    // ========== Constructors ==========

    protected Agent() {
        this((String) null);
    }
    
    protected Agent(LLMClient llm) {
        this((String) null, llm);
    }

    /**
     * Construct an agent with a custom ID.
     *
     * @param id Custom agent ID (generated if null)
     */
    protected Agent(String id) {
        this(id, null);
    }

    /**
     * Construct an agent with a custom ID + an injected LLMClient.
     */
    protected Agent(String id, LLMClient injectedLLM) {
        this(id, injectedLLM, null, null);
    }

    /**
     * Construct an agent with a custom ID + injected collaborators.
     * Null collaborators are accepted.
     *
     * @param id Custom agent ID (generated if null/blank)
     * @param injectedLLM Constructor-injected LLM client
     * @param injectedMemoryStore Constructor-injected memory store
     * @param injectedActionExecutor Constructor-injected action executor
     */
    protected Agent(
            String id,
            LLMClient injectedLLM,
            MemoryStore injectedMemoryStore,
            ActionExecutor injectedActionExecutor) {
        this.id = (id != null && !id.trim().isEmpty()) ? id : java.util.UUID.randomUUID().toString();
        this.injectedLLM = injectedLLM;
        this.injectedMemoryStore = injectedMemoryStore;
        this.injectedActionExecutor = injectedActionExecutor;

        // Child list, safe for concurrent add/remove
        this.children = new java.util.concurrent.CopyOnWriteArrayList<>();

        // Initialize capability components that are safe to instantiate eagerly
        // (their constructors don't depend on lazy-init Agent state).
        this.cognitiveSupport = new AgentCognitiveSupport(this.id);
        this.capabilities = new com.zalsavan.agents.capabilities.AgentCapabilities(
            cognitiveSupport,
            new com.zalsavan.agents.capabilities.AgentCapabilities.CapabilitiesContext() {
                @Override public String getAgentId() { return Agent.this.id; }
                @Override public String getAgentClassName() { return Agent.this.getClass().getSimpleName(); }
                @Override public java.util.List<com.zalsavan.roles.Role> getAgentRoles() { return Agent.this.roles; }
            });

        // Initialize delegates that don't depend on lazy state
        this.hierarchyManager = new AgentHierarchyManager(this);
        this.groupManager = new com.zalsavan.agents.groups.AgentGroupManager(this);

        // DO NOT call ensureInitialized() here - lazy initialization
        logger.debug("Agent constructor complete for: {} (lazy init pending)", this.getClass().getSimpleName());
    }

    // ========== Lazy Initialization ==========

    /**
     * Ensures the agent is initialized (thread-safe, idempotent on success).
     *
     * <p>Uses a per-instance lock, and on any throwable rolls back what it can and
     * flips {@code state} to {@link com.zalsavan.hooks.events.AgentState#FAILED}.
     *
     * <p>Wraps initialization in {@link com.zalsavan.context.TenantContext#enter(String)}
     * with the configured tenant id.
     *
     * @throws IllegalStateException if init previously failed (state={@code FAILED})
     *                              or the agent has been stopped
     */
    private void ensureInitialized() {
        // Fast path: a volatile read lets every call after a successful init skip the lock; the
        // second check under the lock catches a thread that finished init while this one waited.
        if (initialized) return;
        
        synchronized (initLock) {
            if (initialized) return;

            // STOPPED and FAILED are terminal for lazy init; only restartAgent resets state to
            // CREATED before calling back in here.
            if (state == com.zalsavan.hooks.events.AgentState.STOPPED) {
                throw new IllegalStateException(
                    "Agent " + id + " has been stopped; construct a new instance to reuse");
            }
            if (state == com.zalsavan.hooks.events.AgentState.FAILED) {
                throw new IllegalStateException(
                    "Agent " + id + " is in FAILED state; construct a new instance to retry");
            }

            // STARTING is set before any initializer code runs, so a concurrent stop() or
            // setChatKnowledgeBinding() holding the same lock sees an agent mid-start rather than
            // CREATED.
            state = com.zalsavan.hooks.events.AgentState.STARTING;
            // The tenant scope covers the whole initializer, so stores and roles built here see
            // the configured tenant; a null tenant id is passed straight to TenantContext.enter.
            try (com.zalsavan.context.TenantContext.Scope ignored
                    = com.zalsavan.context.TenantContext.enter(configuredTenantId)) {
                performLazyInitialization();
                // initialized is flipped only after every step succeeded, so a failure part-way
                // never leaves the fast path open.
                initialized = true;
                state = com.zalsavan.hooks.events.AgentState.RUNNING;
            } catch (RuntimeException | Error fatal) {
                // Rollback runs before FAILED is published and the original throwable is rethrown
                // unchanged, with cleanup failures attached as suppressed.
                rollbackFailedInitialization(fatal);
                state = com.zalsavan.hooks.events.AgentState.FAILED;
                throw fatal;
            }
        }
    }

    /** @return the current lifecycle state */
    public final AgentState getState() {
        return state;
    }

    /** Rejects chat handling once the agent is stopping, stopped or failed. */
    private void requireServiceable() {
        AgentState s = state;
        switch (s) {
            case STOPPING:
            case STOPPED:
                throw new IllegalStateException("Agent " + id + " is " + s + "; chat / message handling rejected");
            case FAILED:
                throw new IllegalStateException("Agent " + id + " is FAILED; construct a new instance to retry");
            default:
                return;
        }
    }

    /**
     * Order matters: fields are copied first, then the orchestrator and knowledge wiring that read
     * them, then group joins, then validation, and protocols start last so they never run on an
     * agent that failed validation.
     */
    private void performLazyInitialization() {
        AgentInitializer initializer = new AgentInitializer(this);
        AgentInitializer.InitializationResult result = initializer.initialize();
        applyInitializationResult(result);
        initializeAgentDependentComponents(result);
        applyGroupAutoJoin();
        validateConfiguration();
        autoStartProtocolsIfNeeded();
        // roles is non-null here because validateConfiguration already rejected a null or empty
        // list.
        logger.info("Agent initialized: {} with {} roles", getClass().getSimpleName(), roles.size());
    }

    private void applyInitializationResult(AgentInitializer.InitializationResult result) {
        name = result.name;
        description = result.description;
        version = result.version;
        autoStart = result.autoStart;
        idleTimeoutMs = result.idleTimeoutMs;
        did = result.did;
        // Lists from the initializer are copied to immutable lists and null becomes empty, so
        // later readers never see null or a list the initializer can still change.
        identities = result.identities == null ? List.of() : List.copyOf(result.identities);
        communication = result.communication;
        plans = result.plans == null ? List.of() : List.copyOf(result.plans);
        roles = result.roles == null ? List.of() : List.copyOf(result.roles);
        errorRecoveryScenarios = result.errorRecoveryScenarios == null ? List.of()
                : List.copyOf(result.errorRecoveryScenarios);
        llm = result.llm;
        memoryStore = result.memoryStore;
        consolidationPipeline = result.consolidationPipeline;
        groupSpec = result.groupSpec;
        actionExecutor = result.actionExecutor;
        maxContextTokens = result.maxContextTokens;
        // A filter set on the agent before initialization wins over the initializer's one
        if (pendingToolCallFilter == null && result.toolCallFilter != null) {
            pendingToolCallFilter = result.toolCallFilter;
        }
    }

    private void initializeAgentDependentComponents(AgentInitializer.InitializationResult result) {
        // Resilience state goes into capabilities before the orchestrator is built, so the
        // orchestrator and resilience manager share the same executor, retry policy, queue and
        // recovery managers.
        capabilities.applyResilienceState(result.resilienceExecutor, result.defaultRetryPolicy,
                result.deadLetterQueue, result.agentRecoveryManager, result.stateRecoveryManager);
        capabilities.setResilienceManager(AgentResilienceManager.builder()
                .agentId(id)
                .resilienceExecutor(result.resilienceExecutor)
                .retryPolicy(result.defaultRetryPolicy)
                .deadLetterQueue(result.deadLetterQueue)
                .recoveryManager(result.agentRecoveryManager)
                .stateRecoveryManager(result.stateRecoveryManager)
                .restartPolicy(getAgentRestartPolicy())
                .build());
        schemaGenerator = new ToolSchemaGenerator();
        orchestrator = new AgentOrchestrator(this, result.resilienceExecutor, result.defaultRetryPolicy,
                result.agentRecoveryManager, result.stateRecoveryManager, errorRecoveryScenarios);
        // DIRECT knowledge context and SEARCH wiring need the orchestrator, so they run right
        // after it is constructed.
        prepareChatKnowledgeContext();
        wireChatSearch();
        // The pending filter is handed over once and cleared, so later setToolCallFilter calls go
        // straight to the orchestrator.
        if (pendingToolCallFilter != null) {
            orchestrator.setToolCallFilter(pendingToolCallFilter);
            pendingToolCallFilter = null;
        }
        callbackDispatcher = new MessageCallbackDispatcher();
        // Both loops run over the immutable role list captured in applyInitializationResult; the
        // agent's own handlers are registered after its roles'.
        for (Role role : roles) {
            callbackDispatcher.registerRole(role);
        }
        messagingHandler = new AgentMessagingHandler(this);
        eventHandlerRegistry = new EventHandlerRegistry(id);
        for (Role role : roles) {
            eventHandlerRegistry.registerHandlers(role);
        }
        eventHandlerRegistry.registerHandlers(this);
    }

    /**
     * Auto-join groups declared in the agent's group membership spec. Runs during
     * {@link #performLazyInitialization} after the dependent components are built.
     *
     * <p>Groups are created on demand when the spec allows it; otherwise unknown
     * groups are skipped.
     */
    private void applyGroupAutoJoin() {
        // Reads the volatile field once so the checks and the loop use the same spec.
        com.zalsavan.agents.groups.GroupMemberSpec spec = this.groupSpec;
        // Nothing to do when no spec is declared, auto-join is off, or the spec lists no groups.
        if (spec == null || !spec.autoJoin() || !spec.hasGroups()) return;
        com.zalsavan.agents.groups.GroupRegistry registry =
                com.zalsavan.agents.groups.GroupRegistry.getInstance();
        for (String groupName : spec.groups()) {
            // Null or blank group names in the spec are skipped rather than rejected.
            if (groupName == null || groupName.isBlank()) continue;
            // With autoCreateGroups the registry makes missing groups; otherwise a missing group
            // yields null and is skipped below.
            com.zalsavan.agents.groups.AgentGroup group = spec.autoCreateGroups()
                    ? registry.getOrCreate(groupName)
                    : registry.get(groupName).orElse(null);
            if (group == null) continue;
            groupManager.joinGroup(group);
        }
    }

    private List<KnowledgeEntry> chatKnowledgeEntries() {
        return KnowledgeDeclarations.chatScope(getAgentKnowledgeEntries());
    }

    /**
     * Builds the source label used in error messages: the AgentSpec declaration, or the
     * getKnowledge() override when it returns entries.
     */
    private String knowledgeWhere() {
        java.util.List<KnowledgeEntry> given = getKnowledge();
        return (given == null || given.isEmpty())
                ? KnowledgeDeclarations.where(getClass())
                : KnowledgeDeclarations.where(getClass(), knowledgeOverridesWhere());
    }

    /** Names where knowledge came from when {@link #getKnowledge()} is overridden. */
    String knowledgeOverridesWhere() {
        return "getKnowledge() on " + getClass().getName();
    }

    /** Names where action knowledge came from when {@link #getActionKnowledge()} is overridden. */
    String actionKnowledgeWhere() {
        return "getActionKnowledge() on " + getClass().getName();
    }

    private List<KnowledgeEntry> chatSearchEntries() {
        return chatKnowledgeEntries().stream()
                .filter(entry -> entry.use() == Knowledge.Use.SEARCH)
                .toList();
    }

    private String noChatSearchEntry() {
        // Picks the error text for setChatKnowledgeBinding when no SEARCH entry is in chat scope.
        Class<?> type = getClass();
        String required = "A chat knowledge binding requires an enabled SEARCH knowledge entry";
        java.util.List<KnowledgeEntry> given = getKnowledge();
        // Without an AgentSpec and without a getKnowledge() override there is no agent-level
        // knowledge at all, so the message points at the missing annotation and notes that
        // RoleSpec knowledge reaches only the actions that name it.
        if (!type.isAnnotationPresent(AgentSpec.class) && (given == null || given.isEmpty())) {
            return required + " in @AgentSpec.knowledge, and " + type.getName()
                    + " carries no @AgentSpec" + (type.isAnnotationPresent(RoleSpec.class)
                    ? "; its @RoleSpec knowledge reaches only the actions that name it" : "");
        }
        return required + " in the chat scope of " + knowledgeWhere() + ", which has none";
    }

    /**
     * Installs the DIRECT chat knowledge context. Chat-scope entries with use DIRECT need a
     * RetrievalSpi runtime; with none, init fails with a message naming the entries.
     */
    private void prepareChatKnowledgeContext() {
        List<KnowledgeEntry> entries = chatKnowledgeEntries();
        List<String> given = entries.stream()
                .filter(entry -> entry.use() == Knowledge.Use.DIRECT)
                .map(KnowledgeEntry::name)
                .toList();
        // No DIRECT entry means no context is prepared and no retrieval runtime is needed.
        if (given.isEmpty()) {
            return;
        }
        RetrievalSpi spi = RetrievalSpi.find().orElseThrow(() -> new IllegalStateException(
                knowledgeWhere() + " gives DIRECT knowledge " + given + " in chat, which "
                        + "needs a retrieval runtime such as zalsavan-rag on the classpath"));
        // The full chat entry list is passed, not just the DIRECT ones; a null result from the SPI
        // is an error.
        orchestrator.setChatKnowledgeContext(Objects.requireNonNull(
                spi.prepareChatKnowledge(this, entries, llm),
                "RetrievalSpi returned no chat knowledge"));
    }

    /**
     * Wires chat SEARCH knowledge. MEMORY-type sources and other SEARCH sources are kept apart;
     * each group has its own topK check and its own binding slot.
     */
    private void wireChatSearch() {
        var entries = chatKnowledgeEntries();
        var where = knowledgeWhere();
        var search = entries.stream()
                .filter(entry -> entry.use() == Knowledge.Use.SEARCH)
                .toList();
        // Without SEARCH entries nothing is wired; pending bindings stay pending and stop() or
        // rollback closes them.
        if (search.isEmpty()) {
            return;
        }
        var memory = search.stream()
                .filter(Agent::isMemory)
                .toList();
        var other = search.stream()
                .filter(entry -> !isMemory(entry))
                .toList();
        // The memory group's config is only checked for a positive topK; memory search gets its
        // engine from the pending memory binding, not from a provider here.
        if (!memory.isEmpty()) {
            requirePositiveTopK(chatSearch(memory, where));
        }
        RetrievalConfig config = null;
        if (!other.isEmpty()) {
            config = chatSearch(other, where);
            requirePositiveTopK(config);
        }
        // Both pending bindings are validated before anything is installed, so a mismatch fails
        // init without a half-wired orchestrator.
        if (pendingMemoryChatKnowledgeBinding != null) {
            ChatKnowledgeBindingValidator.validate(
                    pendingMemoryChatKnowledgeBinding, this, id, entries, where);
            // A binding held as memory must still search MEMORY sources at start, and a binding
            // held as other SEARCH must not, since the declarations may have changed since it was
            // set.
            requireKindAtStart(pendingMemoryChatKnowledgeBinding, true, entries, where);
        }
        if (pendingChatKnowledgeBinding != null) {
            ChatKnowledgeBindingValidator.validate(
                    pendingChatKnowledgeBinding, this, id, entries, where);
            requireKindAtStart(pendingChatKnowledgeBinding, false, entries, where);
        }
        // Non-memory SEARCH is wired only when such entries exist; the memory binding is installed
        // afterwards, separately.
        if (config != null) {
            wireOtherChatSearch(other, config);
        }
        if (pendingMemoryChatKnowledgeBinding != null) {
            orchestrator.setMemoryChatKnowledgeBinding(
                    pendingMemoryChatKnowledgeBinding);
            pendingMemoryChatKnowledgeBinding = null;
        }
    }

    /**
     * Installs the chat SEARCH binding for non-memory entries: a pending user binding takes
     * priority; otherwise one is built from the discovered RetrievalEngineProvider.
     */
    private void wireOtherChatSearch(List<KnowledgeEntry> other, RetrievalConfig config) {
        if (pendingChatKnowledgeBinding != null) {
            orchestrator.setChatKnowledgeBinding(pendingChatKnowledgeBinding);
            pendingChatKnowledgeBinding = null;
            return;
        }
        var provider = RetrievalEngineProvider.discover().orElseThrow(() -> new RetrievalException(
                RetrievalException.Reason.PROVIDER_UNAVAILABLE,
                "Chat knowledge on " + getClass().getName()
                        + " requires an installed RetrievalEngineProvider"));
        // The engine is built over the non-memory sources only, in declaration order.
        var engine = Objects.requireNonNull(
                provider.create(other.stream().map(KnowledgeEntry::source).toList()),
                "RetrievalEngineProvider returned null");
        // If wrapping the engine in a binding fails, the engine is closed here since nothing else
        // owns it yet; a close failure is attached to the original error.
        try {
            orchestrator.setChatKnowledgeBinding(
                    ChatKnowledgeBinding.create(id, engine, config));
        } catch (RuntimeException | Error failure) {
            try {
                engine.close();
            } catch (RuntimeException closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
    }

    private static void requireKindAtStart(ChatKnowledgeBinding binding,
            boolean heldAsMemory, List<KnowledgeEntry> entries, String where) {
        // Throws when the binding's memory-or-not kind no longer matches the slot it was held in.
        if (ChatKnowledgeBindingValidator.searchesMemory(binding, entries) != heldAsMemory) {
            throw new IllegalStateException(where + ": chat binding of "
                    + binding.config().sources() + " was given as "
                    + (heldAsMemory ? "MEMORY" : "other SEARCH") + " knowledge and is "
                    + (heldAsMemory ? "other SEARCH" : "MEMORY") + " knowledge at start");
        }
    }

    private static boolean isMemory(KnowledgeEntry entry) {
        return entry.source().type() == Knowledge.Type.MEMORY;
    }

    private static void requirePositiveTopK(RetrievalConfig config) {
        // Zero or negative topK is rejected, e.g. topK=0 fails init with "@Search.topK must be
        // positive: 0".
        if (config.topK() <= 0) {
            throw new IllegalArgumentException(
                    "@Search.topK must be positive: " + config.topK());
        }
    }

    /**
     * orElseThrow assumes the selected declaration carries a search config, which holds for
     * entries filtered to SEARCH.
     */
    private static RetrievalConfig chatSearch(List<KnowledgeEntry> search, String where) {
        return KnowledgeDeclarations.select(search, where, KnowledgeDeclarations::chatSearchDefaults)
                .search().orElseThrow();
    }

    /**
     * Undoes what a failed init may have taken: the role binding, pending chat bindings, group
     * memberships, a protocol manager and a partly built orchestrator. Each step runs even if an
     * earlier one threw.
     */
    private void rollbackFailedInitialization(Throwable fatal) {
        var binding = roleBinding;
        roleBinding = null;
        // The field is cleared before release, so a failing release cannot leave a stale binding
        // for a later restart.
        if (binding != null) binding.release();
        for (var pendingBinding : java.util.stream.Stream.of(
                pendingChatKnowledgeBinding, pendingMemoryChatKnowledgeBinding)
                .filter(Objects::nonNull)
                .toList()) {
            try {
                pendingBinding.close();
            } catch (RuntimeException | Error closeFailure) {
                // The identity check stops a cleanup throwing the same object as the init failure
                // from being added to itself, which addSuppressed would reject.
                if (closeFailure != fatal) fatal.addSuppressed(closeFailure);
            }
        }
        // Cleared even when close threw, so stop() never tries to close these again.
        pendingChatKnowledgeBinding = null;
        pendingMemoryChatKnowledgeBinding = null;
        try {
            groupManager.leaveAllGroups();
        } catch (RuntimeException | Error cleanupFailure) {
            if (cleanupFailure != fatal) fatal.addSuppressed(cleanupFailure);
        }
        var partialProtocols = protocolManager;
        protocolManager = null;
        if (partialProtocols != null) {
            try {
                partialProtocols.stop();
            } catch (RuntimeException | Error cleanupFailure) {
                if (cleanupFailure != fatal) fatal.addSuppressed(cleanupFailure);
            }
        }
        var partialOrchestrator = orchestrator;
        // Init failed before the orchestrator was built; nothing more to undo.
        if (partialOrchestrator == null) return;
        try {
            partialOrchestrator.shutdown();
        } catch (RuntimeException | Error cleanupFailure) {
            if (cleanupFailure != fatal) fatal.addSuppressed(cleanupFailure);
        }
    }

    private void validateChatKnowledgeBinding(ChatKnowledgeBinding binding) {
        ChatKnowledgeBindingValidator.validate(
                binding, this, id, chatKnowledgeEntries(), knowledgeWhere());
    }

    /** Starts declared protocols during lazy initialization when a protocol runtime is available. */
    private void autoStartProtocolsIfNeeded() {
        // Runs only for classes with protocol annotations; without a protocol runtime it logs and
        // continues instead of failing init.
        if (!AgentInitializer.hasProtocolAnnotations(this.getClass())) return;
        com.zalsavan.protocols.ProtocolManagerHandle.Factory factory =
            com.zalsavan.protocols.ProtocolManagerHandle.Factory.discover();
        if (factory == null) {
            logger.debug("Protocol annotations found but zalsavan-coordination not on classpath for agent {}", this.id);
            return;
        }
        // Any failure to create or start the protocol manager aborts init as a ZalsaVanException, and
        // rollback then marks the agent FAILED.
        try {
            this.protocolManager = factory.create(this);
            this.protocolManager.start();
        } catch (Exception e) {
            throw new ZalsaVanException("Protocol initialization failed", e);
        }
    }

    /** Validate agent configuration — called during lazy initialization. */
    private void validateConfiguration() {
        // Name, a non-empty role list and a memory store are hard requirements; any of them
        // missing fails init.
        if (name == null || name.isEmpty()) {
            throw new IllegalStateException("Agent name cannot be null or empty");
        }
        if (roles == null || roles.isEmpty()) {
            throw new IllegalStateException("getRoles() must return a non-empty list");
        }
        if (memoryStore == null) {
            throw new IllegalStateException("getMemoryStore() cannot return null");
        }
        validateKnowledge();
    }

    /**
     * Binds the roles for this agent class and checks knowledge declarations for every role and
     * for the agent class itself, then checks that every action named in getActionKnowledge()
     * exists.
     */
    private void validateKnowledge() {
        // Holds the binding in a field so rollback and stop can release it; it is taken before the
        // checks below, so a later check failure still releases it.
        roleBinding = ClassConfig.bindRoles(
                getClass(), name,
                roles.stream().map(Object::getClass).toList());
        var outer = getAgentKnowledgeEntries();
        var actionKnowledge = getAgentActionKnowledge();
        var actions = new java.util.TreeSet<String>();
        for (var role : roles) {
            var roleClass = role.getClass();
            var roleActions = actionNames(roleClass);
            actions.addAll(roleActions);
            // A role is checked only when it declares knowledge or owns an action named in the
            // action-knowledge map; other roles only add their action names.
            if (!KnowledgeDeclarations.declaresKnowledge(roleClass)
                    && Collections.disjoint(roleActions, actionKnowledge.keySet())) {
                continue;
            }
            KnowledgeDeclarations.validate(roleClass, outer, actionKnowledge);
            // A role's own LLM takes precedence over the agent's for SPI validation.
            LLMClient model = role.getLLM() != null ? role.getLLM() : llm;
            // Runtime-specific checks run only when a retrieval runtime is installed.
            RetrievalSpi.find().ifPresent(spi ->
                    spi.validateConfiguration(roleClass, outer, model, actionKnowledge));
        }
        var agentClass = getClass();
        var agentActions = actionNames(agentClass);
        actions.addAll(agentActions);
        if (KnowledgeDeclarations.declaresKnowledge(agentClass)
                || !Collections.disjoint(agentActions, actionKnowledge.keySet())) {
            KnowledgeDeclarations.validate(agentClass, outer, actionKnowledge);
            RetrievalSpi.find().ifPresent(spi ->
                    spi.validateConfiguration(agentClass, outer, llm, actionKnowledge));
        }
        // An action-knowledge key that matches no role or agent action fails init and lists the
        // known actions; the TreeSet keeps that list sorted.
        for (var action : actionKnowledge.keySet()) {
            if (!actions.contains(action)) {
                throw new IllegalStateException(actionKnowledgeWhere()
                        + " gives knowledge to action '" + action
                        + "', which " + getClass().getName() + " does not have; its actions are "
                        + actions);
            }
        }
    }

    /**
     * Collects the method names of discovered actions; actions without a backing method are left
     * out. Sorted for stable messages.
     */
    private static java.util.Set<String> actionNames(Class<?> host) {
        var names = new java.util.TreeSet<String>();
        for (var action : com.zalsavan.actions.ActionDiscovery
                .discoverActions(host).getActions()) {
            if (action.getMethod() != null) {
                names.add(action.getMethod().getName());
            }
        }
        return names;
    }

    /**
     * Returns the LLM client to use for this agent. Subclasses override to return a provider-specific client.
     * Defaults to {@code null}.
     */
    protected LLMClient getLLM() {
        return null;
    }

    /** Returns the roles this agent plays. Must be non-empty after initialization. */
    protected abstract List<Role> getRoles();

    /**
     * Returns agent-scoped knowledge entries. When non-empty they replace the
     * entries declared via {@link AgentSpec#knowledge()}; the default is empty.
     */
    protected java.util.List<KnowledgeEntry> getKnowledge() {
        return java.util.List.of();
    }

    /** Optional knowledge names per action name; defaults to none. */
    protected java.util.Map<String, java.util.List<String>> getActionKnowledge() {
        return java.util.Map.of();
    }

    /** Optional knowledge scope acquired around each request; absent leaves requests unscoped. */
    protected java.util.Optional<com.zalsavan.rag.KnowledgeScope> getKnowledgeScope() {
        return java.util.Optional.empty();
    }

    /** Optional listener receiving knowledge usage reports by scope. */
    protected java.util.Optional<java.util.function.BiConsumer<String,
            java.util.List<com.zalsavan.rag.KnowledgeUsage>>> getKnowledgeUsageListener() {
        return java.util.Optional.empty();
    }

    @Override
    public void reportKnowledgeUsage(String scope,
            java.util.List<com.zalsavan.rag.KnowledgeUsage> usage) {
        // A null or empty Optional from an override means no listener, and the report is dropped.
        var listener = getKnowledgeUsageListener();
        if (listener == null || listener.isEmpty()) return;
        try {
            // The listener receives a copy, so it cannot change the caller's usage list.
            listener.get().accept(scope, List.copyOf(usage));
        } catch (RuntimeException failure) {
            // Diagnostics must not corrupt retrieval or action results.
            logger.warn("Knowledge usage listener failed for agent {} in {}: {}; continuing",
                    id, scope, failure.getClass().getName());
        }
    }

    /** Returns identities scoped to this agent. Optional; defaults to empty. */
    protected java.util.List<AgentIdentity> getIdentities() {
        return java.util.Collections.emptyList();
    }

    /** Returns communication style configuration. Optional; defaults to {@link Communication#defaultStyle()}. */
    protected Communication getCommunication() {
        return Communication.defaultStyle();
    }

    /** Returns the prompt strategies whose instructions close the system prompt. Optional; defaults to empty. */
    protected java.util.List<com.zalsavan.prompt.strategy.PromptStrategy> getPromptStrategies() { return java.util.List.of(); }

    /** Returns the prompt enhancer whose sections close the system prompt. Optional; defaults to none. */
    protected com.zalsavan.prompt.strategy.PromptEnhancer getPromptEnhancer() { return null; }

    /** Returns this agent's plans. Optional; defaults to empty. */
    protected java.util.List<Plan> getPlans() {
        return java.util.Collections.emptyList();
    }

    /** Returns the error-recovery scenarios this agent understands. Optional; defaults to empty. */
    protected java.util.List<ErrorRecoveryScenario> getErrorRecoveryScenarios() {
        return java.util.Collections.emptyList();
    }

    /**
     * Override to customize retry behavior for LLM calls and actions.
     * Default: {@code RetryPolicy.defaultPolicy()}.
     */
    protected com.zalsavan.resilience.RetryPolicy getDefaultRetryPolicy() {
        return com.zalsavan.resilience.RetryPolicy.defaultPolicy();
    }

    /**
     * Override to customize whole-agent failure-recovery behavior.
     * Default: {@code AgentRestartPolicy.defaultPolicy()}.
     */
    protected com.zalsavan.resilience.recovery.AgentRestartPolicy getAgentRestartPolicy() {
        return com.zalsavan.resilience.recovery.AgentRestartPolicy.defaultPolicy();
    }

    /** Override to provide a custom Dead Letter Queue. Defaults to in-memory. */
    protected com.zalsavan.resilience.dlq.DeadLetterQueue createDeadLetterQueue() {
        return new com.zalsavan.resilience.dlq.InMemoryDeadLetterQueue();
    }

    /** Override to provide a custom ResilienceExecutor wired to the chosen DLQ. */
    protected com.zalsavan.resilience.ResilienceExecutor createResilienceExecutor(com.zalsavan.resilience.dlq.DeadLetterQueue dlq) {
        return new com.zalsavan.resilience.ResilienceExecutor(dlq);
    }

    /** Returns the memory store for this agent. Defaults to {@link InMemoryStore}. */
    protected MemoryStore getMemoryStore() {
        return new InMemoryStore();
    }

    /**
     * Optional override returning the agent-level {@code maxContextTokens} ceiling.
     * Returning {@link Optional#empty()} (the default) leaves the orchestrator on
     * its built-in default.
     */
    protected Optional<Integer> getMaxContextTokens() {
        return Optional.empty();
    }

    // ========== Public API Methods ==========

    /** @return this agent's stable identifier */
    @Override
    public final String getAgentId() { return id; }

    public final String getId() { return id; }

    public final String getName() { return name; }

    /**
     * Returns this agent's primary role, or {@code null} if no roles are assigned.
     *
     * <p>This is the first role in the configured list. For multi-role agents,
     * use {@link #roles()} to access all roles.
     */
    public final Role getRole() {
        // Triggers init, which guarantees a non-empty role list, so the null branch only applies
        // if init is bypassed.
        ensureInitialized();
        return roles != null && !roles.isEmpty() ? roles.get(0) : null;
    }

    /**
     * Receive an incoming message. Default impl is observational (logs only).
     * Override this method to handle inbound messages programmatically.
     */
    public void handleMessage(AgentMessage message) {
        logger.debug("Agent {} received message from {}: {}",
                id, message.getSenderId(), message.getMessageType());
    }

    // ========== Orchestrator context implementation ==========

    @Override public final String getAgentName() { return name; }
    @Override public final java.util.List<Role> getAgentRoles() { return roles; }
    @Override public final LLMClient getAgentLLM() { return llm; }
    @Override public final MemoryStore getAgentMemoryStore() { return memoryStore; }

    /** Sets the tenant entered around initialization, conversation-history access and stop. */
    final void setConfiguredTenantId(String tenantId) {
        this.configuredTenantId = tenantId;
    }

    /**
     * Returns the agent's {@link com.zalsavan.memory.MemoryConsolidationPipeline},
     * triggering initialization first.
     */
    public final com.zalsavan.memory.MemoryConsolidationPipeline getConsolidationPipeline() {
        ensureInitialized();
        return consolidationPipeline;
    }

    /**
     * Clears this agent's conversation history via
     * {@link AgentOrchestrator#clearConversationHistory()}, inside the configured tenant.
     */
    public final void clearConversationHistory() {
        ensureInitialized();
        try (com.zalsavan.context.TenantContext.Scope ignored
                = com.zalsavan.context.TenantContext.enter(configuredTenantId)) {
            orchestrator.clearConversationHistory();
        }
    }

    /**
     * Returns this agent's in-memory conversation history as provided by
     * {@link AgentOrchestrator#getConversationHistory()}.
     *
     * @return the current conversation history
     */
    public final java.util.List<java.util.Map<String, Object>> getConversationHistory() {
        ensureInitialized();
        try (com.zalsavan.context.TenantContext.Scope ignored
                = com.zalsavan.context.TenantContext.enter(configuredTenantId)) {
            return orchestrator.getConversationHistory();
        }
    }

    /**
     * Returns the current size of this agent's in-memory conversation buffer.
     *
     * @return number of turn entries currently buffered
     */
    public final int getConversationSize() {
        ensureInitialized();
        try (com.zalsavan.context.TenantContext.Scope ignored
                = com.zalsavan.context.TenantContext.enter(configuredTenantId)) {
            return orchestrator.getConversationSize();
        }
    }

    @Override public final com.zalsavan.actions.ActionExecutor getAgentActionExecutor() { return actionExecutor; }
    @Override public final com.zalsavan.schema.ToolSchemaGenerator getAgentSchemaGenerator() { return schemaGenerator; }
    @Override public final Agent getAgentRef() { return this; }

    // ========== HierarchyContext implementation (internal callbacks from AgentHierarchyManager) ==========

    @Override public final Agent getParentRef() { return parent; }
    @Override public final void setParentRef(Agent p) { this.parent = p; }
    // Defensive immutable copy of the children.
    @Override public final java.util.List<Agent> getChildrenSnapshot() { return java.util.List.copyOf(new java.util.ArrayList<>(children)); }
    @Override public final boolean hasChild(Agent child) { return children.contains(child); }
    /**
     * Check-then-add is not atomic: two threads adding the same child at once can both pass the
     * contains check.
     */
    @Override public final boolean addChildDirect(Agent child) { if (!children.contains(child)) { children.add(child); return true; } return false; }
    @Override public final boolean removeChildDirect(Agent child) { return children.remove(child); }
    @Override public final Agent findChildById(String childId) {
        // Returns the first child whose id matches, or null when none does.
        return children.stream().filter(c -> c.id().equals(childId)).findFirst().orElse(null);
    }

    // ========== Initializer context implementation (internal callbacks from AgentInitializer) ==========

    @Override public final AgentCommunicationManager getCommunicationManager() {
        ensureInitialized();
        return communicationManager;
    }

    /** Clears the local parent link. */
    public final void detachFromParent() {
        this.parent = null;
    }

    @Override public final com.zalsavan.protocols.callbacks.MessageCallbackDispatcher getCallbackDispatcher() {
        ensureInitialized();
        return callbackDispatcher;
    }

    /**
     * Calls the orchestrator with no init check; it fails if called before init.
     */
    @Override public final String chatInternal(String userMessage, boolean useHistory) {
        return orchestrator.chatInternal(userMessage, useHistory);
    }

    @Override public final void handleCNPMessageHook(AgentMessage message, CNPMessageType messageType) {
        handleCNPMessage(message, messageType);
    }

    @Override public final Integer getMaxContextTokensDirect() { return maxContextTokens; }
    @Override public final java.util.List<ErrorRecoveryScenario> getErrorRecoveryScenariosDirect() { return errorRecoveryScenarios; }

    // ========== Capability delegation ==========

    /** @return the publisher for emitting {@link com.zalsavan.events.ZalsaVanEvent}s, or {@code null} if none set */
    @Override
    public final ZalsaVanEventPublisher getEventPublisher() { return eventPublisher; }

    /** Registry of event handler methods on this agent and its roles; {@code null} before init. */
    @Override
    public final com.zalsavan.events.handler.EventHandlerRegistry getEventHandlerRegistry() { return eventHandlerRegistry; }

    @Override public final void ensureEvalContext() { capabilities.ensureEvalContext(); }
    @Override public final com.zalsavan.eval.hooks.EvalContext getEvalContext() { return capabilities.getEvalContext(); }
    @Override public final void fireOnBeforeChat(String msg) { capabilities.fireOnBeforeChat(msg); }
    @Override public final void fireOnAfterChat(String result, long lat) { capabilities.fireOnAfterChat(result, lat); }
    @Override public final void fireOnError(Exception ex, String ctx) { capabilities.fireOnError(ex, ctx); }
    @Override public final void fireOnBeforeToolCall(String t, java.util.Map<String,Object> a) { capabilities.fireOnBeforeToolCall(t, a); }
    @Override public final void fireOnAfterToolCall(String t, Object r, boolean s, long l) { capabilities.fireOnAfterToolCall(t, r, s, l); }
    @Override public final void recordToolOutcome(String t, Object r, boolean s, long l) { capabilities.recordToolOutcome(t, r, s, l); }
    @Override public final boolean isReasoningEnabled() { return capabilities.isReasoningEnabled(); }
    @Override public final ReasoningStrategyHandle getReasoningStrategyRaw() { return capabilities.getReasoningStrategyRaw(); }
    @Override public final void setLastReasoningResult(ReasoningStrategyHandle.ReasoningResult r) { capabilities.setLastReasoningResult(r); }
    @Override public final void notifyActivity() { onActivity(); }
    @Override public final boolean isContextGraphEnabled() { return capabilities.isContextGraphEnabled(); }
    @Override public final ContextManagerHandle getContextManagerDirect() { return capabilities.getContextManagerDirect(); }

    /**
     * Install a {@link ToolCallFilter} on this agent's orchestrator.
     *
     * <p>Before initialization the filter is held and installed once the
     * orchestrator exists.
     *
     * @param filter the filter to install
     */
    public final void setToolCallFilter(ToolCallFilter filter) {
        // Not synchronized with init: a filter set while another thread is between copying and
        // installing the pending filter can be missed.
        if (orchestrator != null) {
            orchestrator.setToolCallFilter(filter);
        } else {
            this.pendingToolCallFilter = filter;
        }
    }

    public final void setToolCallListener(ToolCallListener listener) {
        ensureInitialized();
        orchestrator.setToolCallListener(listener);
    }

    /**
     * Validates before taking the lock, so a bad binding is rejected without changing state. The
     * agent needs a chat SEARCH entry, and the binding must match the declarations.
     */
    public final void setChatKnowledgeBinding(ChatKnowledgeBinding binding) {
        Objects.requireNonNull(binding, "binding");
        if (chatSearchEntries().isEmpty()) {
            throw new IllegalStateException(noChatSearchEntry());
        }
        validateChatKnowledgeBinding(binding);
        // The memory-or-not kind decides which slot the binding goes to, both on the orchestrator
        // and in the pending fields.
        boolean memory = ChatKnowledgeBindingValidator.searchesMemory(
                binding, chatKnowledgeEntries());
        ChatKnowledgeBinding previous = null;
        AgentState refusedIn = null;
        // The state check and the handover share initLock with init and stop, so a binding cannot
        // slip in after stop() has collected the pending ones.
        synchronized (initLock) {
            if (state == AgentState.STOPPED || state == AgentState.STOPPING
                    || state == AgentState.FAILED) {
                refusedIn = state;
            } else if (orchestrator != null) {
                if (memory) {
                    orchestrator.setMemoryChatKnowledgeBinding(binding);
                } else {
                    orchestrator.setChatKnowledgeBinding(binding);
                }
            } else if (memory) {
                previous = pendingMemoryChatKnowledgeBinding;
                pendingMemoryChatKnowledgeBinding = binding;
            } else {
                previous = pendingChatKnowledgeBinding;
                pendingChatKnowledgeBinding = binding;
            }
        }
        // A refused binding is closed outside the lock; this method owns it because nothing took
        // it.
        if (refusedIn != null) {
            binding.close();
            throw new IllegalStateException(refusedIn == AgentState.FAILED
                    ? "Cannot bind chat knowledge to a failed agent"
                    : "Cannot bind chat knowledge to a stopped agent");
        }
        // A pending binding replaced before init is closed; setting the same instance again leaves
        // it open.
        if (previous != null && previous != binding) {
            previous.close();
        }
    }

    public final Optional<ChatKnowledgeBinding> getChatKnowledgeBinding() {
        // With more than one binding the orchestrator's order decides which one is returned;
        // before init the document binding comes ahead of the memory one.
        return chatKnowledgeBindings().stream().findFirst();
    }

    /** Invalidates every chat knowledge binding and returns the last revision. Throws when none exists. */
    public final long invalidateChatKnowledge() {
        var bindings = chatKnowledgeBindings();
        if (bindings.isEmpty()) {
            throw new IllegalStateException("No chat knowledge binding configured");
        }
        // Every binding is invalidated but only the revision from the last one is returned.
        long revision = 0L;
        for (var binding : bindings) {
            revision = binding.invalidate();
        }
        return revision;
    }

    /**
     * After init the orchestrator's bindings are the truth; before it, the non-null pending ones.
     */
    private List<ChatKnowledgeBinding> chatKnowledgeBindings() {
        var installed = orchestrator;
        if (installed != null) {
            return installed.getChatKnowledgeBindings();
        }
        return java.util.stream.Stream.of(
                pendingChatKnowledgeBinding, pendingMemoryChatKnowledgeBinding)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * @return this agent's feedback collector
     */
    public final FeedbackCollector getFeedbackCollector() { return capabilities.getFeedbackCollector(); }

    /**
     * Set a custom feedback collector.
     *
     * @param collector the collector
     */
    public final void setFeedbackCollector(FeedbackCollector collector) { capabilities.setFeedbackCollector(collector); }

    /**
     * @return the configured payment broker
     */
    public final PaymentBroker getPaymentBroker() { return capabilities.getPaymentBroker(); }

    /**
     * Attach a payment broker to this agent.
     *
     * @param broker the broker to attach
     */
    public final void setPaymentBroker(PaymentBroker broker) { capabilities.setPaymentBroker(broker); }

    // ========== Orchestrator getters (accessors that don't fit init/routing delegation) ==========

    @Override
    public final Class<?> getAgentClass() { return this.getClass(); }

    @Override
    public final LLMClient getLLMTemplate() { return getLLM(); }

    @Override
    public final java.util.List<Role> getRolesTemplate() {
        // These template getters call the subclass overrides each time; null lists become empty
        // and others are copied.
        java.util.List<Role> r = getRoles(); return r == null ? java.util.List.of() : java.util.List.copyOf(r);
    }

    @Override
    public final java.util.List<AgentIdentity> getIdentitiesTemplate() {
        java.util.List<AgentIdentity> r = getIdentities(); return r == null ? java.util.List.of() : java.util.List.copyOf(r);
    }

    @Override
    public final Communication getCommunicationTemplate() { return getCommunication(); }

    @Override
    public final java.util.List<Plan> getPlansTemplate() {
        java.util.List<Plan> r = getPlans(); return r == null ? java.util.List.of() : java.util.List.copyOf(r);
    }

    @Override
    public final java.util.List<ErrorRecoveryScenario> getErrorRecoveryScenariosTemplate() {
        java.util.List<ErrorRecoveryScenario> r = getErrorRecoveryScenarios();
        return r == null ? java.util.List.of() : java.util.List.copyOf(r);
    }

    @Override
    public final MemoryStore getMemoryStoreTemplate() { return getMemoryStore(); }

    @Override
    public final Optional<Integer> getMaxContextTokensTemplate() { return getMaxContextTokens(); }

    /**
     * Returns the effective chat search config, or empty when there is no SEARCH entry;
     * withoutMemoryBesideSearch decides whether MEMORY entries count next to other SEARCH entries.
     */
    public final java.util.Optional<RetrievalConfig> getRetrievalConfig() {
        var searched = KnowledgeDeclarations.withoutMemoryBesideSearch(
                chatKnowledgeEntries().stream()
                        .filter(entry -> entry.use() == Knowledge.Use.SEARCH)
                        .toList());
        return searched.isEmpty()
                ? Optional.empty()
                : Optional.of(chatSearch(searched, knowledgeWhere()));
    }

    @Override public final java.util.List<KnowledgeSourceConfig> getAgentKnowledgeSources() {
        return getAgentKnowledgeEntries().stream()
                .map(KnowledgeEntry::source)
                .toList();
    }

    @Override
    public final java.util.List<KnowledgeEntry> getAgentKnowledgeEntries() {
        // A non-empty getKnowledge() replaces the AgentSpec entries completely; empty or null
        // falls back to the annotation.
        java.util.List<KnowledgeEntry> given = getKnowledge();
        if (given != null && !given.isEmpty()) {
            return KnowledgeDeclarations.declared(
                    getClass(), java.util.List.copyOf(given), knowledgeOverridesWhere());
        }
        return new com.zalsavan.agents.init.AgentSpecExtractor(getClass()).getKnowledgeEntries();
    }

    @Override
    public final java.util.Map<String, java.util.List<String>> getAgentActionKnowledge() {
        java.util.Map<String, java.util.List<String>> given = getActionKnowledge();
        if (given != null && !given.isEmpty()) {
            // Copies into an insertion-ordered map with immutable lists; a null action name or
            // list throws NullPointerException.
            var copy = new java.util.LinkedHashMap<String, java.util.List<String>>();
            given.forEach((action, names) -> copy.put(
                    Objects.requireNonNull(action, "action"),
                    java.util.List.copyOf(Objects.requireNonNull(names, "names"))));
            return java.util.Collections.unmodifiableMap(copy);
        }
        return java.util.Map.of();
    }

    @Override
    public final java.util.Optional<com.zalsavan.rag.KnowledgeScope> getAgentKnowledgeScope() {
        return getKnowledgeScope();
    }

    private com.zalsavan.rag.KnowledgeScope.Lease acquireKnowledgeScope() {
        // Null when no scope is configured; try-with-resources skips closing a null resource, so
        // callers can use it directly.
        return getKnowledgeScope().map(com.zalsavan.rag.KnowledgeScope::acquire).orElse(null);
    }

    @Override public final com.zalsavan.resilience.RetryPolicy getDefaultRetryPolicyTemplate() { return getDefaultRetryPolicy(); }

    @Override public final com.zalsavan.resilience.recovery.AgentRestartPolicy getAgentRestartPolicyTemplate() { return getAgentRestartPolicy(); }

    @Override public final com.zalsavan.resilience.dlq.DeadLetterQueue createDeadLetterQueueTemplate() { return createDeadLetterQueue(); }

    @Override public final com.zalsavan.resilience.ResilienceExecutor createResilienceExecutorTemplate(com.zalsavan.resilience.dlq.DeadLetterQueue dlq) { return createResilienceExecutor(dlq); }

    @Override public final void onIdleTemplate() { onIdle(); }

    @Override public final LLMClient getInjectedLLM() { return injectedLLM; }

    @Override public final MemoryStore getInjectedMemoryStore() { return injectedMemoryStore; }

    @Override public final ActionExecutor getInjectedActionExecutor() { return injectedActionExecutor; }

    // ========== Public accessors ==========

    @Override public final String id() { return id; }
    public final String name() { ensureInitialized(); return name; }
    public final String description() { ensureInitialized(); return description; }
    public final String version() { ensureInitialized(); return version; }
    public final boolean autoStart() { ensureInitialized(); return autoStart; }
    public final int idleTimeoutMs() { ensureInitialized(); return idleTimeoutMs; }
    public final String did() { ensureInitialized(); return did; }
    public final java.util.List<Role> roles() { ensureInitialized(); return roles; }
    public final LLMClient llm() { ensureInitialized(); return llm; }

    /**
     * Replace the LLM client used by this agent. Triggers initialization first;
     * later turns read the new client.
     *
     * @param llm new LLM client (must be non-null)
     */
    public final void setLLM(LLMClient llm) {
        // Null is rejected before init, so a bad argument never triggers init.
        if (llm == null) {
            throw new IllegalArgumentException("LLM client cannot be null");
        }
        // Init runs first so the initializer cannot overwrite the new client afterwards.
        ensureInitialized();
        this.llm = llm;
    }
    public final com.zalsavan.protocols.ProtocolManagerHandle getProtocolManager() { ensureInitialized(); return protocolManager; }
    public final com.zalsavan.resilience.recovery.AgentHealthState getHealthState() { ensureInitialized(); return capabilities.getHealthState(); }
    public final AgentResilienceManager getResilienceManager() { ensureInitialized(); return capabilities.getResilienceManager(); }

    // ========== Variants ==========

    /**
     * @return the agent-level {@link com.zalsavan.enums.AgentVariant}, or {@code null}.
     */
    public final com.zalsavan.enums.AgentVariant getVariant() { return capabilities.getVariant(); }

    /**
     * Update the active {@link com.zalsavan.enums.AgentVariant}.
     *
     * @param variant new variant
     */
    public final void setVariant(com.zalsavan.enums.AgentVariant variant) { capabilities.setVariant(variant); }

    /**
     * Configure a custom {@link VariantSelector} for runtime adaptation.
     * Accessible via {@link #getVariantSelector()}.
     */
    public final void setVariantSelector(VariantSelector selector) {
        capabilities.setVariantSelector(selector);
    }

    /** @return configured selector or {@code null}. */
    public final VariantSelector getVariantSelector() {
        return capabilities.getVariantSelector();
    }

    /**
     * Resolve the variant that should handle the given task.
     */
    public final com.zalsavan.enums.AgentVariant resolveVariant(String taskDescription) {
        return capabilities.resolveVariant(taskDescription);
    }

    /** Build the system prompt for this agent. Triggers initialization first. */
    @Override
    public final String getSystemPrompt() {
        ensureInitialized();
        try (com.zalsavan.observability.events.AgentContext.Scope entry
                = com.zalsavan.observability.events.AgentContext.enter(buildEntryContext("getSystemPrompt"))) {
            return renderSystemPrompt();
        }
    }

    private String renderSystemPrompt() {
        StringBuilder prompt = new StringBuilder();
        
        // Only LLM and MCP_TOOL actions are named in the prompt as tools; duplicates across roles
        // are listed once, in role order.
        java.util.List<String> toolActionNames = roles.stream()
            .flatMap(role -> role.getActions().stream())
            .filter(a -> a.getType() == com.zalsavan.enums.ActionType.LLM ||
                       a.getType() == com.zalsavan.enums.ActionType.MCP_TOOL)
            .map(a -> a.getName())
            .distinct()
            .collect(java.util.stream.Collectors.toList());
        
        prompt.append(com.zalsavan.prompt.AgentPromptBuilder.buildSystemPrompt(
            name, identities, communication, plans, errorRecoveryScenarios, toolActionNames));
        
        if (!roles.isEmpty()) {
            prompt.append("\n\n---\n\n");
            prompt.append("# Assigned Roles\n\n");
            for (Role role : roles) {
                prompt.append(role.getSystemPrompt()).append("\n\n");
            }
        }

        // The prompt strategies, then the prompt enhancer's sections, follow the roles.
        for (com.zalsavan.prompt.strategy.PromptStrategy strategy : getPromptStrategies()) {
            prompt.append("\n\n---\n\n").append(strategy.getSystemInstruction());
        }
        String enhanced = getPromptEnhancer() == null ? "" : getPromptEnhancer().enhance("").getSystemPrompt();
        if (!enhanced.isEmpty()) prompt.append("\n\n---\n\n").append(enhanced);

        // The skills section is the active-only render with no match string; a blank render adds
        // nothing.
        if (skillManager != null) {
            String section = skillManager.renderPromptSection(null);
            if (!section.isBlank()) {
                prompt.append("\n\n---\n\n# Skills\n\n").append(section);
            }
        }
        
        com.zalsavan.feedback.FeedbackCollector fc = capabilities.getFeedbackCollector();
        // Learned rules and preferences are added only once feedback exists; a failure reading
        // them is logged at debug and the prompt is returned without that section.
        if (fc.getFeedbackCount() > 0) {
            try {
                java.util.List<String> adj = fc.getPromptAdjustments();
                java.util.List<String> prefs = fc.getLearnedPreferences();
                if (!adj.isEmpty() || !prefs.isEmpty()) {
                    prompt.append("\n\n---\n\n# Learned Behavior\n\n");
                    if (!adj.isEmpty()) {
                        prompt.append("## Rules\n");
                        for (String r : adj) prompt.append("- ").append(r).append("\n");
                    }
                    if (!prefs.isEmpty()) {
                        prompt.append("## Preferences\n");
                        for (String p : prefs) prompt.append("- ").append(p).append("\n");
                    }
                }
            } catch (Exception e) {
                logger.debug("Failed to inject learned preferences: {}", e.getMessage());
            }
        }
        
        return prompt.toString();
    }

    /**
     * Per-turn system prompt that adds the skill candidates matching
     * {@code latestUserMessage} on top of the base prompt.
     *
     * <p>Pass {@code null} or blank to get the base prompt only (equivalent to
     * {@link #getSystemPrompt()}).
     */
    public final String getSystemPromptForMessage(String latestUserMessage) {
        ensureInitialized();
        try (com.zalsavan.observability.events.AgentContext.Scope entry
                = com.zalsavan.observability.events.AgentContext.enter(buildEntryContext("getSystemPromptForMessage"))) {
            String base = renderSystemPrompt();
            // Without a skill manager or a non-blank message the result equals getSystemPrompt().
            if (skillManager == null || latestUserMessage == null || latestUserMessage.isBlank()) {
                return base;
            }
            // Re-render skill section with the match string. The base prompt already
            // includes the active-only render; subtract that suffix and append the
            // per-turn candidate render so we don't include the active block twice.
            String autoSection = skillManager.renderPromptSection(latestUserMessage);
            String activeOnly = skillManager.renderPromptSection(null);
            // The active-only render is already in base; removing it as a trailing suffix leaves
            // only the per-turn candidates, so active skills are not listed twice.
            String candidatesOnly = stripPrefix(autoSection, activeOnly);
            if (candidatesOnly.isBlank()) return base;
            return base + "\n\n## Skill candidates for this turn\n\n" + candidatesOnly;
        }
    }

    /** Returns {@code full} without a trailing non-blank {@code suffix}; otherwise {@code full}. */
    private static String stripPrefix(String full, String suffix) {
        // Despite its name this strips a suffix. A blank suffix or one that full does not end with
        // returns full unchanged, e.g. "AB" with suffix "B" gives "A".
        if (suffix.isBlank() || !full.endsWith(suffix)) return full;
        return full.substring(0, full.length() - suffix.length());
    }

    /**
     * Explicitly invoke a skill from host code, bypassing the LLM.
     *
     * <p>Returns the resulting activation record, or {@link Optional#empty()}
     * when there is no skill manager or the skill manager activates nothing.
     * Recorded with source
     * {@link com.zalsavan.events.SkillActivationEvent.Source#PROGRAMMATIC}.
     */
    public final Optional<com.zalsavan.skills.ActiveSkill> invokeSkill(String name, java.util.List<String> arguments,
                                                                    java.util.Map<String, String> substitutions) {
        // Returns empty without a skill manager, before any context is entered. Null arguments and
        // substitutions become empty collections.
        if (skillManager == null) return Optional.empty();
        try (com.zalsavan.observability.events.AgentContext.Scope entry
                = com.zalsavan.observability.events.AgentContext.enter(buildEntryContext("invokeSkill"))) {
            return skillManager.invoke(name, arguments == null ? java.util.List.of() : arguments,
                    substitutions == null ? java.util.Map.of() : substitutions,
                    com.zalsavan.events.SkillActivationEvent.Source.PROGRAMMATIC,
                    null);
        }
    }

    /** Per-agent {@link com.zalsavan.skills.SkillManager}. May be {@code null}. */
    public final com.zalsavan.skills.SkillManager getSkillManager() { return skillManager; }

    /** Installs the per-agent skill manager. */
    final void setSkillManager(com.zalsavan.skills.SkillManager sm) { this.skillManager = sm; }

    /**
     * Init runs first so the initializer cannot overwrite a manager set here.
     */
    public final void setCommunicationManager(AgentCommunicationManager manager) {
        ensureInitialized();
        this.communicationManager = manager;
    }

    /**
     * No-op. Agents process messages on demand via the orchestrator.
     */
    public final void start() {
    }

    /**
     * Stop the agent. Closes pending chat knowledge bindings, runs the memory
     * consolidation pipeline's session end, shuts down the orchestrator and
     * protocols, stops idle monitoring, releases roles and leaves groups.
     * Idempotent; the first binding-close or shutdown failure is rethrown at the end.
     */
    public final void stop() {
        // All of stop runs in the configured tenant, like init.
        try (com.zalsavan.context.TenantContext.Scope ignored
                = com.zalsavan.context.TenantContext.enter(configuredTenantId)) {
            // Lifecycle transition is serialized so a concurrent chat(...) sees
            // either STARTING/RUNNING (accepted) or STOPPING/STOPPED (rejected).
            List<ChatKnowledgeBinding> pendingBindings;
            // A second stop() or a concurrent one returns at once. Pending bindings are taken and
            // cleared under the lock, so only this call closes them.
            synchronized (initLock) {
                if (state == com.zalsavan.hooks.events.AgentState.STOPPED
                        || state == com.zalsavan.hooks.events.AgentState.STOPPING) {
                    return; // idempotent
                }
                state = com.zalsavan.hooks.events.AgentState.STOPPING;
                pendingBindings = java.util.stream.Stream.of(
                        pendingChatKnowledgeBinding, pendingMemoryChatKnowledgeBinding)
                        .filter(Objects::nonNull)
                        .toList();
                pendingChatKnowledgeBinding = null;
                pendingMemoryChatKnowledgeBinding = null;
            }
            // The first binding-close or orchestrator shutdown failure is kept and rethrown after
            // all other steps; later ones are attached as suppressed.
            Throwable bindingCloseFailure = null;
            for (var pendingBinding : pendingBindings) {
                try {
                    pendingBinding.close();
                } catch (RuntimeException | Error failure) {
                    if (bindingCloseFailure == null) {
                        bindingCloseFailure = failure;
                    } else if (failure != bindingCloseFailure) {
                        bindingCloseFailure.addSuppressed(failure);
                    }
                    logger.warn("Pending chat knowledge close failed for agent {}",
                            id, failure);
                }
            }
            try {
                if (consolidationPipeline != null) {
                    try {
                        // A consolidation failure is logged only, not rethrown.
                        consolidationPipeline.onSessionEnd();
                    } catch (Exception e) {
                        logger.warn("Memory consolidation on session end failed for agent {}", id, e);
                    }
                }
                if (orchestrator != null) {
                    try {
                        orchestrator.shutdown();
                    } catch (RuntimeException | Error failure) {
                        if (bindingCloseFailure == null) {
                            bindingCloseFailure = failure;
                        } else if (failure != bindingCloseFailure) {
                            bindingCloseFailure.addSuppressed(failure);
                        }
                        logger.warn("Chat orchestration shutdown failed for agent {}", id, failure);
                    }
                }
                // A protocol stop failure is not caught here: it skips the remaining steps, but
                // the finally still sets STOPPED.
                if (protocolManager != null && protocolManager.isStarted()) {
                    protocolManager.stop();
                }
                com.zalsavan.agents.lifecycle.IdleMonitor.getInstance().stopMonitoring(this);
                // Release all roles from registry so they can be reused
                com.zalsavan.roles.registry.RoleRegistry.getInstance().releaseAllRoles(this);
                var heldBinding = roleBinding;
                roleBinding = null;
                if (heldBinding != null) heldBinding.release();
                groupManager.leaveAllGroups();
                capabilities.fireOnAgentStop("STOPPED");
                // The kept failure is rethrown only after roles are released and groups are left;
                // an Error keeps its type.
                if (bindingCloseFailure instanceof Error error) {
                    throw error;
                }
                if (bindingCloseFailure != null) {
                    throw (RuntimeException) bindingCloseFailure;
                }
            } finally {
                // STOPPED is set whatever happened, so later init calls are refused until
                // restartAgent.
                state = com.zalsavan.hooks.events.AgentState.STOPPED;
                initialized = false;
            }
        }
    }

    // ========== Eval Methods ==========
    /**
     * Add an eval hook to receive callbacks on agent operations.
     *
     * @param hook the hook to add
     */
    public final void addEvalHook(com.zalsavan.eval.hooks.EvalHook hook) {
        capabilities.addEvalHook(hook);
    }

    /**
     * Remove an eval hook from this agent.
     *
     * @param hook the hook to remove
     * @return true if the hook was removed
     */
    public final boolean removeEvalHook(com.zalsavan.eval.hooks.EvalHook hook) {
        return capabilities.removeEvalHook(hook);
    }

    /**
     * Clear this agent's eval context.
     *
     * @return the eval context returned by the capabilities
     */
    public final com.zalsavan.eval.hooks.EvalContext clearEvalContext() {
        return capabilities.clearEvalContext();
    }

    /**
     * Enable or disable eval hooks for this agent.
     *
     * @param enabled true to enable hooks, false to disable
     */
    public final void setEvalEnabled(boolean enabled) {
        capabilities.setEvalEnabled(enabled);
    }

    /**
     * Check if eval hooks are enabled for this agent.
     *
     * @return true if hooks are enabled
     */
    public final boolean isEvalEnabled() {
        return capabilities.isEvalEnabled();
    }

    /**
     * Record a goal completion.
     *
     * @param goalName the name of the completed goal
     * @param success whether the goal was successfully achieved
     * @param context additional details about the completion
     */
    public final void recordGoalCompletion(String goalName, boolean success,
                                           Map<String, Object> context) {
        capabilities.recordGoalCompletion(goalName, success, context);
    }

    /**
     * Restart this agent.
     *
     * <ol>
     *   <li>{@link #stop()} — transitions state to STOPPED.</li>
     *   <li>Resets the {@code initialized} flag and returns to CREATED.</li>
     *   <li>{@link #ensureInitialized()} — full re-init. On success: state = RUNNING.
     *       On failure: state = FAILED + cause re-thrown.</li>
     *   <li>Clears the recovery state so the next failure starts fresh.</li>
     * </ol>
     *
     * @param reason human-readable cause, recorded in logs
     */
    @Override
    public final void restartAgent(String reason) {
        logger.warn("Restarting agent {} - {}", id, reason);
        // Runs a full stop, including role release and group leave, before rebuilding; if stop
        // throws, the restart stops here with the agent STOPPED.
        stop();
        synchronized (initLock) {
            // Reset under the lock so the next ensureInitialized runs a fresh init instead of
            // refusing a STOPPED agent.
            initialized = false;
            state = com.zalsavan.hooks.events.AgentState.CREATED;
        }
        // Fields from the previous run, such as the orchestrator, stay until init replaces them; a
        // failure here leaves FAILED and skips clearing recovery state.
        ensureInitialized();   // may throw if rebuild fails — propagate
        capabilities.clearRecoveryState();
    }

    /**
     * Chat with the agent.
     *
     * <p>Routes through the configured {@link AgentOrchestrator} which
     * handles roles, prompt building, and tool execution.
     * <p>On first call, this triggers lazy initialization (loading roles,
     * building components, etc.).
     *
     * @param message user message
     * @return agent response
     */
    public final String chat(String message) {
        return chat(message, true, true);
    }

    /**
     * Chat with the agent.
     *
     * <p>On first call, this triggers lazy initialization (loading roles,
     * building components, etc.).
     *
     * @param message user message
     * @param useConversationHistory whether to include conversation context in the prompt
     * @return agent response
     */
    public final String chat(String message, boolean useConversationHistory) {
        return chat(message, useConversationHistory, true);
    }
    
    /**
     * Chat with the agent.
     *
     * @param message user message
     * @param useConversationHistory whether to manage conversation context
     * @param useTools whether to use tools
     * @return agent response
     */
    public final String chat(String message, boolean useConversationHistory, boolean useTools) {
        return chat(message, useConversationHistory, useTools, ChatRetrievalContext.builder().build());
    }

    /**
     * Chat with the agent and optional turn-local retrieval authority.
     *
     * @param retrievalContext turn-local retrieval context
     */
    public final String chat(String message, boolean useConversationHistory, boolean useTools,
            ChatRetrievalContext retrievalContext) {
        // Checked before init so a stopped or failed agent is refused with a clear message. The
        // streaming, events and action routes below skip this check and rely on ensureInitialized.
        requireServiceable();
        ensureInitialized();
        var entryContext = buildEntryContext("chat");
        // The knowledge lease is acquired before the agent context is entered and released after
        // it is left, so it covers the whole turn, slash-skill handling included.
        try (var knowledgeLease = acquireKnowledgeScope();
                var entry = AgentContext.enter(entryContext)) {
            // Skill slash path: a `/skill-name arg1 arg2` utterance activates the
            // skill and short-circuits the LLM turn.
            String slashResult = handleSlashSkill(message);
            // A slash command answers without an LLM call and without touching conversation
            // history.
            if (slashResult != null) return slashResult;
            // Fill identity defaults from the entry context's tenant/session and this agent's name.
            var effectiveContext = Objects.requireNonNull(
                            retrievalContext, "retrievalContext")
                    .withIdentityDefaults(
                            RetrievalScope.of(
                                    entryContext.tenantId(), entryContext.sessionId()),
                            getAgentName());
            return orchestrator.chat(message, useConversationHistory, useTools, effectiveContext);
        }
    }

    /**
     * Skill slash-command handler.
     *
     * <p>If the skill manager parses {@code message} as a slash command, invokes the
     * named skill and returns an acknowledgment, or a "not available" notice when the
     * skill could not be activated. Returns {@code null} when there is no skill
     * manager or {@code message} is not a slash command.
     */
    private String handleSlashSkill(String message) {
        // Null means "not a slash command" and chat goes on to the orchestrator.
        if (skillManager == null) return null;
        var maybeCommand = skillManager.parseSlashCommand(message);
        if (maybeCommand.isEmpty()) return null;
        var command = maybeCommand.get();
        var activated = skillManager.invoke(
                command.name(),
                command.arguments(),
                java.util.Map.of(),
                com.zalsavan.events.SkillActivationEvent.Source.USER_SLASH_COMMAND,
                null);
        // A skill that does not activate still answers the user, with a notice, rather than
        // falling through to the LLM.
        if (activated.isEmpty()) {
            return "Skill '" + command.name() + "' is not available (unknown name, or hidden from user invocation).";
        }
        return "Skill '" + command.name() + "' activated; its body is now in context and will guide subsequent turns.";
    }

    /**
     * Chat with the agent using structured output parsing.
     *
     * @param message user message
     * @param parser parser to use for output extraction
     * @param maxRetries max parse attempts
     * @param <T> target type
     * @return typed result
     */
    public final <T> T chatWithStructure(String message, OutputParser<T> parser, int maxRetries) {
        return chatWithStructure(message, parser, maxRetries, ChatRetrievalContext.builder().build());
    }

    public final <T> T chatWithStructure(String message, OutputParser<T> parser, int maxRetries,
            ChatRetrievalContext retrievalContext) {
        requireServiceable();
        ensureInitialized();
        var entryContext = buildEntryContext("chatWithStructure");
        try (var knowledgeLease = acquireKnowledgeScope();
                var entry = AgentContext.enter(entryContext)) {
            var effectiveContext = Objects.requireNonNull(retrievalContext, "retrievalContext")
                    .withIdentityDefaults(RetrievalScope.of(
                            entryContext.tenantId(), entryContext.sessionId()), getAgentName());
            return orchestrator.chatWithStructure(message, parser, maxRetries, effectiveContext);
        }
    }

    /**
     * Chat with the agent using a {@link OutputFormat}.
     *
     * @param message user message
     * @param targetClass POJO class to deserialize into
     * @param format output format to use
     * @param maxRetries max parse attempts
     * @param <T> target type
     * @return typed result
     */
    public final <T> T chatWithFormat(String message, Class<T> targetClass, OutputFormat format, int maxRetries) {
        return chatWithFormat(message, targetClass, format, maxRetries,
                ChatRetrievalContext.builder().build());
    }

    public final <T> T chatWithFormat(String message, Class<T> targetClass, OutputFormat format,
            int maxRetries, ChatRetrievalContext retrievalContext) {
        requireServiceable();
        ensureInitialized();
        var entryContext = buildEntryContext("chatWithFormat");
        try (var knowledgeLease = acquireKnowledgeScope();
                var entry = AgentContext.enter(entryContext)) {
            var effectiveContext = Objects.requireNonNull(retrievalContext, "retrievalContext")
                    .withIdentityDefaults(RetrievalScope.of(
                            entryContext.tenantId(), entryContext.sessionId()), getAgentName());
            return orchestrator.chatWithFormat(
                    message, targetClass, format, maxRetries, effectiveContext);
        }
    }

    /**
     * Chat with structured output without an explicit {@link OutputFormat}.
     *
     * @param message user message
     * @param targetClass class to deserialize the response into
     * @param maxRetries max parse attempts
     * @param <T> target type
     * @return typed result
     */
    public final <T> T chatWithFormat(String message, Class<T> targetClass, int maxRetries) {
        return chatWithFormat(message, targetClass, maxRetries,
                ChatRetrievalContext.builder().build());
    }

    public final <T> T chatWithFormat(String message, Class<T> targetClass, int maxRetries,
            ChatRetrievalContext retrievalContext) {
        requireServiceable();
        ensureInitialized();
        var entryContext = buildEntryContext("chatWithFormat");
        try (var knowledgeLease = acquireKnowledgeScope();
                var entry = AgentContext.enter(entryContext)) {
            var effectiveContext = Objects.requireNonNull(retrievalContext, "retrievalContext")
                    .withIdentityDefaults(RetrievalScope.of(
                            entryContext.tenantId(), entryContext.sessionId()), getAgentName());
            return orchestrator.chatWithFormat(
                    message, targetClass, maxRetries, effectiveContext);
        }
    }

    /** @return the orchestrator's ensemble executor */
    public final com.zalsavan.agents.ensemble.AgentEnsembleExecutor getEnsembleExecutor() {
        // No init check: before init the orchestrator is null and these calls throw
        // NullPointerException.
        return orchestrator.getEnsembleExecutor();
    }

    /** @return the orchestrator's output formatter */
    public final com.zalsavan.agents.output.AgentOutputFormatter getOutputFormatter() {
        return orchestrator.getOutputFormatter();
    }

    /**
     * Streams chat response text chunks as a {@link Stream Stream&lt;String&gt;}.
     * Each pull of the returned stream runs inside this call's agent context.
     *
     * <p>Example usage:
     * <pre>{@code
     * myAgent.streamChat("hello").forEach(System.out::println);
     * }</pre>
     *
     * @param message user message
     * @return stream of response text chunks
     */
    public final Stream<String> streamChat(String message) {
        ensureInitialized();
        var entryContext = buildEntryContext("streamChat");
        try (var knowledgeLease = acquireKnowledgeScope();
                var entry = AgentContext.enter(entryContext)) {
            // The knowledge lease and agent context close when this method returns, before the
            // caller pulls the stream; only the agent context is re-entered on each pull by the
            // wrapper.
            return withAgentContext(orchestrator.streamChat(message), entryContext);
        }
    }

    /**
     * Stream chat response with tool/function calling.
     *
     * @param message The user message.
     * @param handler Receives streaming chat chunks.
     * @return The final response text.
     */
    public final String streamChatWithTools(String message, java.util.function.Consumer<ChatChunk> handler) {
        return streamChatWithTools(message, handler, ChatRetrievalContext.builder().build());
    }

    public final String streamChatWithTools(String message,
            java.util.function.Consumer<ChatChunk> handler,
            ChatRetrievalContext retrievalContext) {
        ensureInitialized();
        var entryContext = buildEntryContext("streamChatWithTools");
        try (var knowledgeLease = acquireKnowledgeScope();
                var entry = AgentContext.enter(entryContext)) {
            var effectiveContext = Objects.requireNonNull(retrievalContext, "retrievalContext")
                    .withIdentityDefaults(RetrievalScope.of(
                            entryContext.tenantId(), entryContext.sessionId()), getAgentName());
            return orchestrator.streamChatWithTools(message, handler, effectiveContext);
        }
    }

    /**
     * Streams a chat turn whose outbound message differs from the message recorded in history.
     *
     * @param outboundMessage request message that may contain retrieved context
     * @param historyMessage original message recorded for later turns
     */
    public final String streamChatWithRetrievedContext(String outboundMessage,
            String historyMessage, java.util.function.Consumer<ChatChunk> handler) {
        return streamChatWithRetrievedContext(outboundMessage, historyMessage, handler,
                ChatRetrievalContext.builder().build());
    }

    public final String streamChatWithRetrievedContext(String outboundMessage,
            String historyMessage, java.util.function.Consumer<ChatChunk> handler,
            ChatRetrievalContext retrievalContext) {
        ensureInitialized();
        var entryContext = buildEntryContext("streamChatWithRetrievedContext");
        try (var knowledgeLease = acquireKnowledgeScope();
                var entry = AgentContext.enter(entryContext)) {
            var effectiveContext = Objects.requireNonNull(retrievalContext, "retrievalContext")
                    .withIdentityDefaults(RetrievalScope.of(
                            entryContext.tenantId(), entryContext.sessionId()), getAgentName());
            return orchestrator.streamChatWithRetrievedContext(
                    outboundMessage, historyMessage, handler, effectiveContext);
        }
    }

    /**
     * Chat with the agent, receiving events via a consumer during the turn.
     *
     * @param message the user's message
     * @param eventConsumer receives {@link com.zalsavan.events.ZalsaVanEvent}s during the chat turn
     * @return the final agent response text
     */
    public final String chatWithEvents(String message, Consumer<ZalsaVanEvent> eventConsumer) {
        return chatWithEvents(message, eventConsumer, ChatRetrievalContext.builder().build());
    }

    public final String chatWithEvents(String message, Consumer<ZalsaVanEvent> eventConsumer,
            ChatRetrievalContext retrievalContext) {
        ensureInitialized();
        var entryContext = buildEntryContext("chatWithEvents");
        try (var knowledgeLease = acquireKnowledgeScope();
                var entry = AgentContext.enter(entryContext)) {
            var effectiveContext = Objects.requireNonNull(retrievalContext, "retrievalContext")
                    .withIdentityDefaults(RetrievalScope.of(
                            entryContext.tenantId(), entryContext.sessionId()), getAgentName());
            return orchestrator.chatWithEvents(message, eventConsumer, effectiveContext);
        }
    }

    /**
     * Chat with the agent, stamping the given session ID onto the entry context.
     *
     * @param message  the user's message
     * @param sessionId opaque session identifier
     * @return the final agent response text
     */
    public final String chatWithEvents(String message, String sessionId) {
        ensureInitialized();
        // The given session id replaces the entry context's own, and the retrieval scope below
        // uses it.
        var entryContext = withSessionId(buildEntryContext("chatWithEvents"), sessionId);
        try (var knowledgeLease = acquireKnowledgeScope();
                var entry = AgentContext.enter(entryContext)) {
            var effectiveContext = ChatRetrievalContext.builder().build()
                    .withIdentityDefaults(RetrievalScope.of(
                            entryContext.tenantId(), entryContext.sessionId()), getAgentName());
            return orchestrator.chatWithEvents(message, sessionId, effectiveContext);
        }
    }

    /**
     * Configures the event publisher for this agent.
     *
     * @param eventPublisher the event publisher to use
     */
    public final void setEventPublisher(ZalsaVanEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    // ========== Programmatic action execution ==========

    /**
     * Executes an agent action programmatically.
     *
     * <p>Bypasses the LLM and directly executes the action by name.
     *
     * <p>Triggers lazy initialization if needed.
     *
     * @param actionName name of the action to execute
     * @param parameters parameters for the action (may be empty map)
     * @return result data from the action
     */
    @Override
    public final Object executeAction(String actionName, Map<String, Object> parameters) {
        return executeAction(actionName, parameters, ChatRetrievalContext.builder().build());
    }

    public final Object executeAction(String actionName, Map<String, Object> parameters,
            ChatRetrievalContext retrievalContext) {
        ensureInitialized();
        var entryContext = buildEntryContext("executeAction:" + actionName);
        try (var knowledgeLease = acquireKnowledgeScope();
                var entry = AgentContext.enter(entryContext)) {
            var effectiveContext = Objects.requireNonNull(retrievalContext, "retrievalContext")
                    .withIdentityDefaults(RetrievalScope.of(
                            entryContext.tenantId(), entryContext.sessionId()), getAgentName());
            return orchestrator.executeActionPublic(actionName, parameters, effectiveContext);
        }
    }

    public final Object executeAction(String actionName, Object input) {
        return executeAction(actionName, ParamBeanMapper.toMap(input));
    }

    /**
     * Typed counterpart of {@link #executeAction(String, Map)} — see
     * {@link com.zalsavan.actions.model.ActionRequest} and
     * {@link com.zalsavan.actions.model.ActionResponse}.
     *
     * @param request typed request
     * @return typed response
     */
    public final com.zalsavan.actions.model.ActionResponse executeAction(
            com.zalsavan.actions.model.ActionRequest request) {
        return executeAction(request, ChatRetrievalContext.builder().build());
    }

    public final com.zalsavan.actions.model.ActionResponse executeAction(
            com.zalsavan.actions.model.ActionRequest request,
            ChatRetrievalContext retrievalContext) {
        ensureInitialized();
        // A null request still gets an entry context label; handling the null is left to the
        // orchestrator.
        var actionName = request != null ? request.actionName() : "<null-request>";
        var entryContext = buildEntryContext("executeAction:" + actionName);
        try (var knowledgeLease = acquireKnowledgeScope();
                var entry = AgentContext.enter(entryContext)) {
            var effectiveContext = Objects.requireNonNull(retrievalContext, "retrievalContext")
                    .withIdentityDefaults(RetrievalScope.of(
                            entryContext.tenantId(), entryContext.sessionId()), getAgentName());
            return orchestrator.executeActionTyped(request, effectiveContext);
        }
    }

    /**
     * Executes an agent action on a specific role programmatically.
     *
     * <p>Bypasses the LLM and directly executes the action by name on the
     * specified role.
     *
     * <p>Triggers lazy initialization if needed.
     *
     * @param roleId the role ID to execute the action on
     * @param actionName name of the action to execute
     * @param parameters parameters for the action (may be empty map)
     * @return result data from the action
     */
    public final Object executeActionOnRole(String roleId, String actionName, Map<String, Object> parameters) {
        return executeActionOnRole(roleId, actionName, parameters,
                ChatRetrievalContext.builder().build());
    }

    public final Object executeActionOnRole(String roleId, String actionName,
            Map<String, Object> parameters, ChatRetrievalContext retrievalContext) {
        ensureInitialized();
        var entryContext = buildEntryContext("executeActionOnRole:" + roleId + "/" + actionName);
        try (var knowledgeLease = acquireKnowledgeScope();
                var entry = AgentContext.enter(entryContext)) {
            var effectiveContext = Objects.requireNonNull(retrievalContext, "retrievalContext")
                    .withIdentityDefaults(RetrievalScope.of(
                            entryContext.tenantId(), entryContext.sessionId()), getAgentName());
            return orchestrator.executeActionOnRole(
                    roleId, actionName, parameters, effectiveContext);
        }
    }

    public final Object executeActionOnRole(String roleId, String actionName, Object input) {
        return executeActionOnRole(roleId, actionName, ParamBeanMapper.toMap(input));
    }

    /**
     * Typed role-targeted counterpart of {@link #executeActionOnRole(String, String, Map)}.
     *
     * @param roleId target role id
     * @param request typed request
     * @return typed response
     */
    public final com.zalsavan.actions.model.ActionResponse executeActionOnRole(
            String roleId, com.zalsavan.actions.model.ActionRequest request) {
        return executeActionOnRole(roleId, request, ChatRetrievalContext.builder().build());
    }

    public final com.zalsavan.actions.model.ActionResponse executeActionOnRole(
            String roleId, com.zalsavan.actions.model.ActionRequest request,
            ChatRetrievalContext retrievalContext) {
        ensureInitialized();
        var actionName = request != null ? request.actionName() : "<null-request>";
        var entryContext = buildEntryContext("executeActionOnRole:" + roleId + "/" + actionName);
        try (var knowledgeLease = acquireKnowledgeScope();
                var entry = AgentContext.enter(entryContext)) {
            var effectiveContext = Objects.requireNonNull(retrievalContext, "retrievalContext")
                    .withIdentityDefaults(RetrievalScope.of(
                            entryContext.tenantId(), entryContext.sessionId()), getAgentName());
            return orchestrator.executeActionOnRoleTyped(roleId, request, effectiveContext);
        }
    }

    /**
     * Build the per-entry {@link EventContext} used to wrap each
     * {@link Agent}-public-method body.
     *
     * <ul>
     *   <li><b>Inherited context.</b> If a caller has already entered an
     *       {@link AgentContext.Scope}, that context is kept with this agent's
     *       id, class and primary role stamped on it, and the configured tenant
     *       id when one is set.</li>
     *   <li><b>Fresh context.</b> Otherwise a new context with the configured
     *       tenant id and a random {@code traceId} is built.</li>
     *   <li><b>Operation label.</b> Stored in
     *       {@code extensions["agent.entry.op"]}.</li>
     * </ul>
     */
    private EventContext buildEntryContext(String op) {
        // Builds the entry context: a context the caller already entered is kept, with this
        // agent's id, class and role stamped on it, and the configured tenant when one is set;
        // otherwise a fresh context with a random trace id.
        var agentId = this.id;
        var agentClass = this.getClass().getName();
        var roleName = primaryRoleName();

        var inherited = AgentContext.currentOptional().orElse(null);
        if (inherited != null) {
            var refreshed = inherited
                .withAgent(agentId, agentClass)
                .withRole(roleName != null ? roleName : "");
            // A null configured tenant keeps the inherited context's tenant.
            if (configuredTenantId != null) {
                refreshed = withTenantId(refreshed, configuredTenantId);
            }
            return mergeOp(refreshed, op);
        }
        var fresh = EventContext.builder()
            .tenantId(configuredTenantId)
            .agentId(agentId)
            .agentClass(agentClass)
            .role(roleName != null ? roleName : "")
            .traceId(UUID.randomUUID().toString())
            .build();
        return mergeOp(fresh, op);
    }

    /**
     * EventContext offers no tenant-only wither, so every field is copied and the tenant replaced.
     */
    private static EventContext withTenantId(EventContext base, String tenantId) {
        return EventContext.builder()
            .tenantId(tenantId)
            .sessionId(base.sessionId())
            .traceId(base.traceId())
            .spanId(base.spanId())
            .agentId(base.agentId())
            .agentClass(base.agentClass())
            .role(base.role())
            .capabilities(base.capabilities())
            .groupId(base.groupId().orElse(null))
            .conversationId(base.conversationId().orElse(null))
            .extensions(base.extensions())
            .build();
    }

    /**
     * Keep the given context entered for every pull of a lazy stream.
     * Closing the returned stream closes the provider stream inside the context.
     */
    private static <T> Stream<T> withAgentContext(Stream<T> delegate, EventContext context) {
        // Taking the spliterator hands the source to the wrapper; the original stream is only used
        // again by the close handler.
        var source = delegate.spliterator();
        var scoped = StreamSupport.stream(new AgentContextSpliterator<>(source, context),
            delegate.isParallel());
        // Closing the wrapper closes the source inside the same context, so provider cleanup sees
        // this agent's context.
        return scoped.onClose(() -> {
            try (var ignored = AgentContext.enter(context)) {
                delegate.close();
            }
        });
    }

    /** Reapplies a captured context around each lazy stream operation. */
    private static final class AgentContextSpliterator<T> implements Spliterator<T> {
        /**
         * Every spliterator call runs with the captured context entered, so lazy work on any
         * thread sees the agent context. Splits are wrapped the same way for parallel streams.
         */
        private final Spliterator<T> delegate;
        private final EventContext context;

        private AgentContextSpliterator(Spliterator<T> delegate, EventContext context) {
            this.delegate = delegate;
            this.context = context;
        }

        @Override
        public boolean tryAdvance(Consumer<? super T> action) {
            try (var ignored = AgentContext.enter(context)) {
                return delegate.tryAdvance(action);
            }
        }

        @Override
        public void forEachRemaining(Consumer<? super T> action) {
            try (var ignored = AgentContext.enter(context)) {
                delegate.forEachRemaining(action);
            }
        }

        @Override
        public Spliterator<T> trySplit() {
            try (var ignored = AgentContext.enter(context)) {
                var split = delegate.trySplit();
                return split == null ? null : new AgentContextSpliterator<>(split, context);
            }
        }

        @Override
        public long estimateSize() {
            try (var ignored = AgentContext.enter(context)) {
                return delegate.estimateSize();
            }
        }

        @Override
        public int characteristics() {
            try (var ignored = AgentContext.enter(context)) {
                return delegate.characteristics();
            }
        }

        @Override
        public Comparator<? super T> getComparator() {
            try (var ignored = AgentContext.enter(context)) {
                return delegate.getComparator();
            }
        }
    }

    /**
     * Returns the primary role's name for the entry context, or {@code null}
     * if no roles are configured or the lookup fails. Multi-role agents record
     * only the primary.
     */
    private String primaryRoleName() {
        try {
            // Any exception from the role lookup is swallowed, so building a context never fails
            // an entry call.
            if (roles == null || roles.isEmpty()) return null;
            Role primary = roles.get(0);
            if (primary == null) return null;
            var identity = primary.getIdentity();
            return identity != null ? identity.getName() : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Variant of {@link #withTenantId} that overrides the sessionId. Used by {@link #chatWithEvents(String, String)}. */
    private static EventContext withSessionId(EventContext base, String sessionId) {
        // Copies every field of base and replaces only the session id.
        return EventContext.builder()
            .tenantId(base.tenantId())
            .sessionId(sessionId)
            .traceId(base.traceId())
            .spanId(base.spanId())
            .agentId(base.agentId())
            .agentClass(base.agentClass())
            .role(base.role())
            .capabilities(base.capabilities())
            .groupId(base.groupId().orElse(null))
            .conversationId(base.conversationId().orElse(null))
            .extensions(base.extensions())
            .build();
    }

    private static EventContext mergeOp(EventContext base, String op) {
        // The map is copied so the base context's extensions are not changed; an existing
        // "agent.entry.op" is overwritten with the latest operation.
        var ext = new LinkedHashMap<>(base.extensions());
        ext.put("agent.entry.op", op);
        return EventContext.builder()
            .tenantId(base.tenantId())
            .sessionId(base.sessionId())
            .traceId(base.traceId())
            .spanId(base.spanId())
            .agentId(base.agentId())
            .agentClass(base.agentClass())
            .role(base.role())
            .capabilities(base.capabilities())
            .groupId(base.groupId().orElse(null))
            .conversationId(base.conversationId().orElse(null))
            .extensions(ext)
            .build();
    }

    // ========== Hierarchy Management Methods (delegated to AgentHierarchyManager) ==========

    /** @return the parent in the agent hierarchy, or {@code null} if this is a top-level agent */
    public final Agent getParent() { return hierarchyManager.getParent(); }

    /**
     * Set the parent (for hierarchy management).
     */
    public final void setParent(Agent parent) {
        hierarchyManager.setParent(parent);
    }

    /** @return the direct children */
    public final java.util.List<Agent> getChildren() { return hierarchyManager.getChildren(); }

    /**
     * Adds a child to this agent.
     *
     * @param child the child agent to add
     */
    public final void addChild(Agent child) {
        hierarchyManager.addChild(child);
    }

    /**
     * Adds multiple children to this agent in one call.
     *
     * @param children the child agents to add
     */
    public final void addChildren(Agent... children) {
        hierarchyManager.addChildren(children);
    }

    /**
     * Remove a child from this agent.
     *
     * @param child the child agent to remove
     */
    public final void removeChild(Agent child) {
        hierarchyManager.removeChild(child);
    }
    
    /**
     * Delegates an action to a child agent.
     *
     * @param childId the id of the child to delegate to
     * @param actionName the action to run
     * @param parameters parameters for the action
     */
    public final void delegateToChild(String childId, String actionName, Map<String, Object> parameters) {
        hierarchyManager.delegateToChild(childId, actionName, parameters);
    }

    public final void escalateToParent(String actionName, Map<String, Object> parameters) {
        hierarchyManager.escalateToParent(actionName, parameters);
    }

    /**
     * Called by {@link AgentCommunicationManager} — do not call directly.
     * Delegates to {@link AgentMessagingHandler#processMessage(AgentMessage)}.
     */
    @Override
    public final void receiveMessage(AgentMessage message) {
        // Inbound messages start init like a chat would, count as activity for the idle monitor,
        // then go to the messaging handler inside an entry context.
        ensureInitialized();
        try (var ignored = AgentContext.enter(buildEntryContext("receiveMessage"))) {
            onActivity();
            messagingHandler.processMessage(message);
        }
    }

    /**
     * Handles Contract Net Protocol messages.
     *
     * <p>Default impl logs a warning and returns. Subclasses override to implement.
     *
     * @param message The CNP message to handle
     * @param messageType The type of CNP message
     */
    protected void handleCNPMessage(AgentMessage message,
                                    CNPMessageType messageType) {
        logger.warn("CNP message received but not handled: {}. Override handleCNPMessage() to implement.",
                   messageType);
    }

    /** @return description of available tools/actions, for LLM consumption */
    public final String getToolsDescription() {
        ensureInitialized();
        return orchestrator.getToolsDescription();
    }

    /** @return tool definitions for LLM consumption */
    public final java.util.List<Map<String, Object>> getToolsForLLM() {
        ensureInitialized();
        return orchestrator.getToolsForLLM();
    }
    
    // ========== Group Management Methods (delegated to AgentGroupManager) ==========

    public final void joinGroup(String groupId) { ensureInitialized(); groupManager.joinGroup(groupId); }
    public final void joinGroup(com.zalsavan.agents.groups.AgentGroup group) { ensureInitialized(); groupManager.joinGroup(group); }
    public final void leaveGroup(String groupId) { ensureInitialized(); groupManager.leaveGroup(groupId); }
    public final void leaveGroup(com.zalsavan.agents.groups.AgentGroup group) { ensureInitialized(); groupManager.leaveGroup(group); }
    public final java.util.Set<com.zalsavan.agents.groups.AgentGroup> getGroups() {
        ensureInitialized();
        return groupManager.getGroups();
    }

    // ========== Idle monitoring (delegated to IdleMonitor) ==========

    protected void onActivity() {
        com.zalsavan.agents.lifecycle.IdleMonitor monitor = com.zalsavan.agents.lifecycle.IdleMonitor.getInstance();
        monitor.resetTimer(this);
    }

    protected void onIdle() {
        logger.warn("Agent {} idle timeout reached", id);
    }

    public final boolean isIdleMonitoringEnabled() {
        return com.zalsavan.agents.lifecycle.IdleMonitor.getInstance().isMonitoring(this);
    }

    public final long getIdleTime() {
        return com.zalsavan.agents.lifecycle.IdleMonitor.getInstance().getIdleTime(this);
    }

    // ========== Planning Methods ==========

    /**
     * Plan using the configured planner.
     */
    public final java.util.List<com.zalsavan.planning.PlannerHandle.PlanStep> plan() {
        ensureInitialized();
        try (var ignored = AgentContext.enter(buildEntryContext("plan"))) {
            return capabilities.plan();
        }
    }

    /**
     * Plan for a specific goal using the configured planner.
     */
    public final java.util.List<com.zalsavan.planning.PlannerHandle.PlanStep> planForGoal(String goalName) {
        ensureInitialized();
        try (var ignored = AgentContext.enter(buildEntryContext("planForGoal"))) {
            return capabilities.planForGoal(goalName);
        }
    }

    /**
     * Execute a pre-computed plan using the configured planner.
     */
    public final com.zalsavan.planning.PlannerHandle.PlanResult executePlan(
            java.util.List<com.zalsavan.planning.PlannerHandle.PlanStep> plan) {
        ensureInitialized();
        try (var ignored = AgentContext.enter(buildEntryContext("executePlan"))) {
            return capabilities.executePlan(plan);
        }
    }

    /**
     * Extract the current state as a map.
     */
    public final java.util.Map<String, Object> extractCurrentState() {
        ensureInitialized();
        return capabilities.extractCurrentState();
    }

    /** @return the configured planner handle, or {@code Optional.empty()} if none is set */
    public final Optional<com.zalsavan.planning.PlannerHandle> getPlannerHandle() {
        return capabilities.getPlannerHandle();
    }

    public final void setPlannerHandle(com.zalsavan.planning.PlannerHandle plannerHandle) {
        capabilities.setPlannerHandle(plannerHandle);
    }

    /**
     * @return {@code true} if planning is enabled.
     */
    public final boolean isPlanningEnabled() {
        return capabilities.isPlanningEnabled();
    }

    // ========== Environment Methods ==========

    /**
     * Set the environment this agent operates in.
     */
    public final void setEnvironment(com.zalsavan.environment.Environment environment) {
        // Enters an entry context without triggering init; a configuration built before init has
        // no role name.
        try (var ignored = AgentContext.enter(buildEntryContext("setEnvironment"))) {
            capabilities.setEnvironment(environment);
        }
    }

    /**
     * Get the configured environment.
     * @return the environment, or {@code Optional.empty()} if none configured
     */
    public final Optional<com.zalsavan.environment.Environment> getEnvironment() {
        return capabilities.getEnvironment();
    }

    /**
     * Check if an environment is configured.
     * @return true if an environment is set
     */
    public final boolean isEnvironmentEnabled() {
        return capabilities.isEnvironmentEnabled();
    }

    /** Observe the configured environment. */
    public final com.zalsavan.environment.Percept perceive() {
        ensureInitialized();
        try (var ignored = AgentContext.enter(buildEntryContext("perceive"))) {
            return capabilities.perceive();
        }
    }

    /** Perform an action in the configured environment. */
    public final com.zalsavan.environment.ActionOutcome actOnEnvironment(String action, java.util.Map<String, Object> params) {
        ensureInitialized();
        try (var ignored = AgentContext.enter(buildEntryContext("actOnEnvironment:" + action))) {
            return capabilities.actOnEnvironment(action, params);
        }
    }

    // ========== Context Graph Methods ==========

    public Agent enableContextGraph(com.zalsavan.context.snapshot.SnapshotStore snapshotStore,
                                     com.zalsavan.context.decision.DecisionTraceStore decisionTraceStore) {
        ensureInitialized();
        capabilities.enableContextGraph(snapshotStore, decisionTraceStore);
        return this;
    }

    /** @return the configured context manager handle, or {@code Optional.empty()} if none is set */
    public Optional<com.zalsavan.context.ContextManagerHandle> getContextManager() {
        return capabilities.getContextManager();
    }

    // ========== Reasoning Strategy Methods ==========

    /** @return the configured reasoning strategy handle, or {@code Optional.empty()} if none is set */
    public final Optional<com.zalsavan.reasoning.ReasoningStrategyHandle> getReasoningStrategy() {
        return capabilities.getReasoningStrategy();
    }

    public final void setReasoningStrategy(com.zalsavan.reasoning.ReasoningStrategyHandle reasoningStrategy) {
        capabilities.setReasoningStrategy(reasoningStrategy);
    }

    public final Optional<com.zalsavan.reasoning.ReasoningStrategyHandle.ReasoningResult> getLastReasoningResult() {
        return capabilities.getLastReasoningResult();
    }
}
