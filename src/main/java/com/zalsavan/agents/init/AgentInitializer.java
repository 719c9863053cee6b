package com.zalsavan.agents.init;

import com.zalsavan.actions.ActionExecutor;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.execution.ToolCallFilter;
import com.zalsavan.agents.groups.GroupMemberSpec;
import com.zalsavan.agents.lifecycle.IdleMonitor;
import com.zalsavan.annotations.DIDSpec;
import com.zalsavan.annotations.GroupMember;
import com.zalsavan.annotations.MemorySpec;
import com.zalsavan.annotations.VectorMemory;
import com.zalsavan.context.TenantContext;
import com.zalsavan.identity.DIDConfig;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientProvider;
import com.zalsavan.memory.MemoryConsolidationPipeline;
import com.zalsavan.memory.MemoryStore;
import com.zalsavan.memory.MemoryStoreFactory;
import com.zalsavan.memory.vector.VectorSearchMemoryStore;
import com.zalsavan.memory.vector.VectorStoreProvider;
import com.zalsavan.memory.vector.VectorStoreProviderRegistry;
import com.zalsavan.models.agent.AgentIdentity;
import com.zalsavan.models.agent.Communication;
import com.zalsavan.models.agent.ErrorRecoveryScenario;
import com.zalsavan.models.agent.Plan;
import com.zalsavan.planning.PlannerHandle;
import com.zalsavan.protocols.annotations.Broadcast;
import com.zalsavan.protocols.annotations.Debate;
import com.zalsavan.protocols.annotations.DirectMessage;
import com.zalsavan.protocols.annotations.PubSub;
import com.zalsavan.protocols.annotations.RequestReply;
import com.zalsavan.resilience.ResilienceExecutor;
import com.zalsavan.resilience.RetryPolicy;
import com.zalsavan.resilience.dlq.DeadLetterQueue;
import com.zalsavan.resilience.recovery.AgentRecoveryManager;
import com.zalsavan.resilience.recovery.AgentRestartPolicy;
import com.zalsavan.resilience.recovery.AgentStateRecoveryManager;
import com.zalsavan.roles.Role;
import com.zalsavan.roles.metadata.RoleSpecExtractor.LLMExportSpec;
import com.zalsavan.roles.registry.RoleRegistry;
import com.zalsavan.skills.SkillManager;
import com.zalsavan.skills.SkillScopedToolCallFilter;
import com.zalsavan.spi.FeatureFlags;
import com.zalsavan.spi.FlagContext;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves an agent's configuration during lazy initialization.
 *
 * <p>{@link #initialize()} gathers what {@link Agent} copies into its fields: name and manifest
 * values ({@code @AgentSpec}, overridden by builder values), roles, LLM, memory store and its
 * consolidation pipeline, action executor, resilience objects, DID, group membership and the
 * skill tool filter. Roles are registered with the {@link RoleRegistry} and idle monitoring is
 * started when an idle timeout is configured.
 *
 * <p>It runs inside {@code Agent.ensureInitialized()}, so it only uses the
 * {@link InitializerContext} getters, never an agent method that would start initialization
 * again.
 */
public final class AgentInitializer {

    private static final Logger logger = LoggerFactory.getLogger(AgentInitializer.class);

    /** Class-level annotations that declare a messaging protocol. */
    private static final List<Class<? extends Annotation>> PROTOCOL_ANNOTATIONS =
            List.of(PubSub.class, RequestReply.class, DirectMessage.class, Broadcast.class, Debate.class);

    private final InitializerContext context;

    /**
     * @param context the agent being initialized
     */
    public AgentInitializer(InitializerContext context) {
        this.context = context;
    }

    /**
     * @param agentClass an agent class
     * @return whether the class declares any messaging protocol annotation
     */
    public static boolean hasProtocolAnnotations(Class<?> agentClass) {
        // True if any one of the protocol annotations is present.
        return PROTOCOL_ANNOTATIONS.stream().anyMatch(agentClass::isAnnotationPresent);
    }

    /**
     * Resolves the configuration. Pure resolution comes first; the registry side effects (role
     * assignment, idle monitoring) come last, so a resolution failure leaves nothing held.
     *
     * @return the resolved configuration
     * @throws com.zalsavan.roles.registry.RoleAssignmentException if an exclusive role is held
     *         by another agent
     */
    public InitializationResult initialize() {
        Class<?> agentClass = context.getAgentClass();
        String agentId = context.getAgentId();
        AgentSpecExtractor spec = new AgentSpecExtractor(agentClass);
        InitializationResult result = new InitializationResult();

        // The name has no builder override; the four values below do.
        result.name = spec.getName();
        result.description = orElse(context.getDescriptionOverride(), spec.getDescription());
        result.version = orElse(context.getVersionOverride(), spec.getVersion());
        // Overrides are boxed and null means unset, so a builder false or 0 still wins over
        // @AgentSpec.
        result.autoStart = orElse(context.getAutoStartOverride(), spec.isAutoStart());
        result.idleTimeoutMs = orElse(context.getIdleTimeoutMsOverride(), spec.getIdleTimeoutMs());

        // Roles must not be null. withVectorRecall, assignRoles and the log line below iterate or
        // size it without a null check.
        result.roles = context.getRolesTemplate();
        result.identities = context.getIdentitiesTemplate();
        result.communication = orElse(context.getCommunicationTemplate(), Communication.defaultStyle());
        result.plans = context.getPlansTemplate();
        result.errorRecoveryScenarios = context.getErrorRecoveryScenariosTemplate();

        result.llm = resolveLLM(spec, agentClass);
        // The store is wrapped before init, so init reaches the vector-recall wrapper rather than
        // the bare store.
        result.memoryStore = withVectorRecall(resolveMemoryStore(agentClass), result.roles);
        // A null store is left for Agent's validation to reject with its own message.
        if (result.memoryStore != null) {
            // init runs before the pipeline is built, so the pipeline gets an initialized store.
            result.memoryStore.init(agentId);
            // Built here, inside the agent's tenant scope, so the pipeline binds that tenant.
            result.consolidationPipeline = new MemoryConsolidationPipeline(result.memoryStore);
        }
        result.maxContextTokens = context.getMaxContextTokensTemplate().orElse(null);
        ActionExecutor injectedExecutor = context.getInjectedActionExecutor();
        // Without an injected executor, each agent gets its own new one.
        result.actionExecutor = injectedExecutor != null ? injectedExecutor : new ActionExecutor();

        DIDSpec didSpec = agentClass.getAnnotation(DIDSpec.class);
        // A builder DID config wins over @DIDSpec. The DID is derived from the agent id.
        DIDConfig didConfig = orElse(context.getDidConfigOverride(),
                didSpec != null ? DIDConfig.from(didSpec) : null);
        result.did = didConfig != null ? didConfig.toDid(agentId) : null;
        GroupMember groupMember = agentClass.getAnnotation(GroupMember.class);
        result.groupSpec = orElse(context.getGroupSpecOverride(),
                groupMember != null ? GroupMemberSpec.from(groupMember) : null);

        result.defaultRetryPolicy = context.getDefaultRetryPolicyTemplate();
        result.deadLetterQueue = context.createDeadLetterQueueTemplate();
        // The resilience executor gets the same DLQ instance that is stored in the result.
        result.resilienceExecutor = context.createResilienceExecutorTemplate(result.deadLetterQueue);
        result.agentRecoveryManager = new AgentRecoveryManager(context.getAgentRestartPolicyTemplate());
        result.stateRecoveryManager = new AgentStateRecoveryManager();

        SkillManager skillManager = context.getAgentRef().getSkillManager();
        result.toolCallFilter = skillManager != null ? new SkillScopedToolCallFilter(skillManager) : null;

        // As ConfigurableAgent does: without a planner, the registered planner factory gives one for the
        // first role when the GOAP flag allows it; a failing factory leaves the agent without one.
        Agent agent = context.getAgentRef();
        // A planner is added only when none is set, at least one role exists and the flag allows
        // it. No current tenant gives a null tenant id.
        if (agent.getPlannerHandle().isEmpty() && result.roles != null && !result.roles.isEmpty()
                && FeatureFlags.allowGoapAutoDiscover(FlagContext.of(TenantContext.currentTenantId().orElse(null), agentId))) {
            PlannerHandle.Factory factory = PlannerHandle.Factory.discover();
            if (factory != null) {
                try {
                    // Only the first role's class is given to the factory.
                    agent.setPlannerHandle(factory.create(result.roles.get(0).getClass()));
                } catch (Exception e) {
                    logger.debug("Agent {} continues without a planner: {}", agentId, e.getMessage());
                }
            }
        }

        // Role assignment is the first registry side effect. If it throws, no role stays held and
        // idle monitoring is never started.
        assignRoles(result.roles);
        // A timeout of 0 or less leaves the agent unmonitored.
        if (result.idleTimeoutMs > 0) {
            IdleMonitor.getInstance().startMonitoring(context.getAgentRef(), result.idleTimeoutMs, context::onIdleTemplate);
        }
        logger.debug("Resolved configuration of agent {} ({}): {} roles, llm={}, memory={}",
                agentId, result.name, result.roles.size(), result.llm != null,
                result.memoryStore != null ? result.memoryStore.getClass().getSimpleName() : null);
        return result;
    }

    /** Injected client, else the agent's {@code getLLM()}, else the {@code @AgentSpec} LLM with its config files' llm sections. */
    private LLMClient resolveLLM(AgentSpecExtractor spec, Class<?> agentClass) {
        // An injected client wins over getLLM(), and either wins over @AgentSpec.
        LLMClient llm = orElse(context.getInjectedLLM(), context.getLLMTemplate());
        if (llm != null) {
            return llm;
        }
        // The llm sections of the agent's config files and run file override @AgentSpec(llm) field by
        // field; the levels come most specific first, so they are laid from the last.
        java.util.Map<String, Object> file = new java.util.HashMap<>();
        java.util.List<com.zalsavan.annotations.ClassConfig.Level> levels =
                com.zalsavan.annotations.ClassConfig.levels(agentClass, null);
        // More specific levels overwrite less specific ones. With levels [A, B], B is laid first,
        // so a model set in both comes from A.
        for (int i = levels.size() - 1; i >= 0; i--) file.putAll(levels.get(i).llm());
        Optional<LLMExportSpec> declared = spec.getLLMSpec();
        // With no @AgentSpec LLM, a file must name a model. A file that sets only temperature
        // gives no client.
        if (declared.isEmpty() && !file.containsKey("model")) {
            return null;
        }
        // Used when only the files name a model; it supplies every value they do not set.
        LLMExportSpec d = declared.orElse(new LLMExportSpec("ollama", null, 0.7f, 0, 1.0f, 0f, 0f, "", "", 0, false));
        // Files can change only provider, model, temperature, maxTokens, apiKeyEnv and endpoint. A
        // non-String provider, model, apiKeyEnv or endpoint throws ClassCastException; a
        // non-Number temperature or maxTokens is ignored.
        LLMExportSpec s = new LLMExportSpec((String) file.getOrDefault("provider", d.provider()),
                (String) file.getOrDefault("model", d.model()),
                file.get("temperature") instanceof Number n ? n.floatValue() : d.temperature(),
                file.get("maxTokens") instanceof Number n ? n.intValue() : d.maxTokens(), d.topP(),
                d.frequencyPenalty(), d.presencePenalty(), (String) file.getOrDefault("apiKeyEnv", d.apiKeyEnv()),
                (String) file.getOrDefault("endpoint", d.baseUrl()), d.timeoutMs(), d.streaming());
        LLMClientProvider provider = LLMClientProvider.discover().orElseThrow(() -> new IllegalStateException(
                "@AgentSpec on " + agentClass.getName() + " declares LLM model '" + s.model()
                        + "' but no LLMClientProvider is registered. Add zalsavan-llm dependency."));
        // Unset settings (maxTokens <= 0, topP == 1) are passed as null, as roles do.
        LLMClient client = provider.create(s.model(), System.getenv(s.resolveApiKeyEnv()), s.temperature(),
                s.maxTokens() > 0 ? s.maxTokens() : null, s.topP() != 1.0f ? s.topP() : null);
        logger.info("Created LLM for agent {}: provider={}, model={}", context.getAgentId(), s.provider(), s.model());
        return client;
    }

    /** Injected store, else a store built from {@code @MemorySpec}, else {@code getMemoryStore()}. */
    private MemoryStore resolveMemoryStore(Class<?> agentClass) {
        // An injected store wins over @MemorySpec, and either wins over getMemoryStore().
        MemoryStore injected = context.getInjectedMemoryStore();
        if (injected != null) {
            return injected;
        }
        MemorySpec memorySpec = agentClass.getAnnotation(MemorySpec.class);
        return memorySpec != null ? MemoryStoreFactory.create(memorySpec) : context.getMemoryStoreTemplate();
    }

    /**
     * Adds vector recall to the store when a role declares {@code @VectorMemory}, through the
     * provider registered under its name.
     */
    private static MemoryStore withVectorRecall(MemoryStore store, List<Role> roles) {
        // The first role with @VectorMemory decides; later ones are ignored. An unknown provider
        // name throws. A null store is returned as null without a provider lookup.
        for (Role role : roles) {
            VectorMemory vector = role.getClass().getAnnotation(VectorMemory.class);
            if (vector != null && store != null) {
                VectorStoreProvider provider = VectorStoreProviderRegistry.find(vector.provider())
                        .orElseThrow(() -> new IllegalStateException("No vector store provider '"
                                + vector.provider() + "': " + VectorStoreProviderRegistry.suggestionFor(vector.provider())));
                return new VectorSearchMemoryStore(store, provider.open(vector));
            }
        }
        return store;
    }

    /** Registers every role; on a refused role, the ones already registered are released. */
    private void assignRoles(List<Role> roles) {
        // The refused role was never added to the assigned list, so only earlier roles are
        // released. The original exception is rethrown.
        RoleRegistry registry = RoleRegistry.getInstance();
        Agent agent = context.getAgentRef();
        List<Role> assigned = new ArrayList<>();
        try {
            for (Role role : roles) {
                registry.assignRole(agent, role);
                assigned.add(role);
            }
        } catch (RuntimeException e) {
            assigned.forEach(role -> registry.releaseRole(agent, role));
            throw e;
        }
    }

    /**
     * Both arguments are evaluated before the call, so a fallback such as spec.getDescription() or
     * DIDConfig.from(didSpec) runs even when an override is set.
     */
    private static <T> T orElse(T value, T fallback) {
        return value != null ? value : fallback;
    }

    /**
     * The agent as seen by the initializer. The getters must not trigger initialization: the
     * templates call the agent's overridable hooks, the injected values are constructor
     * arguments, and the overrides carry builder values ({@code null} when unset).
     */
    public interface InitializerContext {

        String getAgentId();

        Class<?> getAgentClass();

        Agent getAgentRef();

        LLMClient getLLMTemplate();

        List<Role> getRolesTemplate();

        List<AgentIdentity> getIdentitiesTemplate();

        Communication getCommunicationTemplate();

        List<Plan> getPlansTemplate();

        List<ErrorRecoveryScenario> getErrorRecoveryScenariosTemplate();

        MemoryStore getMemoryStoreTemplate();

        Optional<Integer> getMaxContextTokensTemplate();

        RetryPolicy getDefaultRetryPolicyTemplate();

        AgentRestartPolicy getAgentRestartPolicyTemplate();

        DeadLetterQueue createDeadLetterQueueTemplate();

        ResilienceExecutor createResilienceExecutorTemplate(DeadLetterQueue dlq);

        /** Runs the agent's {@code onIdle()} hook when its idle timeout fires. */
        void onIdleTemplate();

        LLMClient getInjectedLLM();

        MemoryStore getInjectedMemoryStore();

        ActionExecutor getInjectedActionExecutor();

        default String getDescriptionOverride() { return null; }

        default String getVersionOverride() { return null; }

        default Boolean getAutoStartOverride() { return null; }

        default Integer getIdleTimeoutMsOverride() { return null; }

        default DIDConfig getDidConfigOverride() { return null; }

        default GroupMemberSpec getGroupSpecOverride() { return null; }
    }

    /** What {@link #initialize()} resolved; Agent reads the fields directly. */
    public static final class InitializationResult {
        public String name;
        public String description;
        public String version;
        public boolean autoStart;
        public int idleTimeoutMs;
        public String did;
        public List<AgentIdentity> identities;
        public Communication communication;
        public List<Plan> plans;
        public List<Role> roles;
        public List<ErrorRecoveryScenario> errorRecoveryScenarios;
        public LLMClient llm;
        public MemoryStore memoryStore;
        public MemoryConsolidationPipeline consolidationPipeline;
        public GroupMemberSpec groupSpec;
        public ActionExecutor actionExecutor;
        /** {@code null} leaves the orchestrator on its default. */
        public Integer maxContextTokens;
        /** {@code null} when no filter applies; a filter set on the agent wins over this one. */
        public ToolCallFilter toolCallFilter;
        public ResilienceExecutor resilienceExecutor;
        public RetryPolicy defaultRetryPolicy;
        public DeadLetterQueue deadLetterQueue;
        public AgentRecoveryManager agentRecoveryManager;
        public AgentStateRecoveryManager stateRecoveryManager;
    }
}
