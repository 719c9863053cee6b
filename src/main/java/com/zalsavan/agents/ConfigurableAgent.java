package com.zalsavan.agents;

import com.zalsavan.agents.groups.GroupMemberSpec;
import com.zalsavan.identity.DIDConfig;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.memory.MemoryStore;
import com.zalsavan.models.agent.AgentIdentity;
import com.zalsavan.models.agent.Communication;
import com.zalsavan.models.agent.ErrorRecoveryScenario;
import com.zalsavan.models.agent.Plan;
import com.zalsavan.planning.PlannerHandle;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.rag.KnowledgeScope;
import com.zalsavan.rag.KnowledgeUsage;
import com.zalsavan.reasoning.ReasoningStrategyHandle;
import com.zalsavan.roles.Role;
import com.zalsavan.skills.KeywordSkillResolver;
import com.zalsavan.skills.SkillManager;
import com.zalsavan.skills.SkillResolver;
import com.zalsavan.skills.SkillResolverPolicy;
import com.zalsavan.spi.FeatureFlags;
import com.zalsavan.spi.FlagContext;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

/**
 * Agent implementation created from {@link AgentBuilder}.
 *
 * <p>Applications should not need to depend on this class directly and should
 * prefer creating agents through the builder.
 */
public final class ConfigurableAgent extends Agent {
    private final LLMClient llm;
    private final List<Role> roles;
    private final List<AgentIdentity> identities;
    private final Communication communication;
    private final List<Plan> plans;
    private final List<ErrorRecoveryScenario> errorRecoveryScenarios;
    private final MemoryStore memoryStore;
    private final Integer maxContextTokens;
    private final List<KnowledgeEntry> knowledge;
    private final Map<String,List<String>> actionKnowledge;
    private final KnowledgeScope knowledgeScope;
    private final BiConsumer<String,List<KnowledgeUsage>> knowledgeUsageListener;
    private final String description;
    private final String version;
    private final Boolean autoStart;
    private final Integer idleTimeoutMs;
    private final DIDConfig didConfig;
    private final GroupMemberSpec groupSpec;
    private final List<com.zalsavan.prompt.strategy.PromptStrategy> promptStrategies;
    private final com.zalsavan.prompt.strategy.PromptEnhancer promptEnhancer;

    ConfigurableAgent(AgentBuilder b){
        // The memory store is wrapped once here so the superclass and getMemoryStore() see the
        // same tenant-guarded instance; guard returns the store unchanged when no tenant is set or
        // it is not TenantAware.
        this(b, TenantScopedMemoryStore.guard(b.getMemoryStore(), b.getTenantId()));
    }

    private ConfigurableAgent(AgentBuilder b, MemoryStore runtimeMemoryStore){
        // The guarded store, not the raw builder store, is handed to the superclass so every
        // runtime memory access goes through the tenant check.
        super(b.getId(), b.getLlmClient(), runtimeMemoryStore, b.getActionExecutor());
        this.llm = b.getLlmClient();
        // Role, identity, plan and recovery lists are copied into unmodifiable lists, so later
        // changes to the builder do not reach this agent; List.copyOf rejects null elements.
        this.roles = List.copyOf(b.getRolesList());
        this.identities = List.copyOf(b.getIdentitiesList());
        this.communication = b.getCommunicationStyle();
        this.plans = List.copyOf(b.getPlansList());
        this.errorRecoveryScenarios = List.copyOf(b.getErrorRecoveryScenariosList());
        this.memoryStore = runtimeMemoryStore;
        this.maxContextTokens = b.getMaxContextTokensValue();
        // Knowledge, action knowledge and the optional overrides are stored as the builder returns
        // them, without a defensive copy.
        this.knowledge = b.getKnowledgeValue();
        this.actionKnowledge = b.getActionKnowledgeValue();
        this.knowledgeScope = b.getKnowledgeScopeValue();
        this.knowledgeUsageListener = b.getKnowledgeUsageListenerValue();
        this.description = b.getDescriptionValue();
        this.version = b.getVersionValue();
        this.autoStart = b.getAutoStartValue();
        this.idleTimeoutMs = b.getIdleTimeoutMsValue();
        this.didConfig = b.getDidConfigValue();
        this.groupSpec = b.getGroupMembershipValue();
        this.promptStrategies = List.copyOf(b.getPromptStrategiesList());
        this.promptEnhancer = b.getPromptEnhancerValue();

        // Wire tenant override if explicitly set.
        setConfiguredTenantId(b.getTenantId());
        // The filter is only set when present, so a null from the builder leaves whatever default
        // the superclass has.
        if (b.getToolCallFilter() != null) setToolCallFilter(b.getToolCallFilter());
        // Host-injected payment broker.
        if (b.getPaymentBrokerValue() != null) setPaymentBroker(b.getPaymentBrokerValue());

        // If an explicit PlannerHandle was supplied, use it directly (no SPI discovery).
        if (b.getPlannerHandleValue() != null) {
            // An explicit planner always wins; auto-discovery runs only when none was given, at
            // least one role exists and the feature flag allows it for this tenant and agent id.
            setPlannerHandle(b.getPlannerHandleValue());
        } else if (!roles.isEmpty() && FeatureFlags.allowGoapAutoDiscover(FlagContext.of(b.getTenantId(), b.getId()))) {
            // Auto-discover a GOAP planner when the feature flag allows it.
            PlannerHandle.Factory factory = PlannerHandle.Factory.discover();
            if (factory != null) {
                try {
                    // Only the first role's class is passed to the planner factory; any failure
                    // leaves the agent with no planner instead of failing construction.
                    setPlannerHandle(factory.create(roles.get(0).getClass()));
                } catch (Exception ignored) {
                    // Engine continues without a planner.
                }
            }
        }

        // Wire SkillManager if a SkillStore was provided via the builder.
        if (b.getSkillStore() != null && b.getSkillResolverPolicy() != SkillResolverPolicy.OFF) {
            // Skills are wired only when a store is present and the policy is not OFF; a missing
            // resolver falls back to keyword matching.
            SkillResolver resolver = b.getSkillResolver();
            if (resolver == null) resolver = new KeywordSkillResolver();
            // getAgentId() is safe here because the id was already passed to the superclass
            // constructor.
            String agentNameForEvents = getAgentId();
            setSkillManager(new SkillManager(
                    agentNameForEvents, b.getSkillStore(), resolver,
                    b.getSkillResolverPolicy(), b.getMaxActiveSkills()));
        }

        // Wire reasoning strategy. An injected handle wins over a supplied name;
        // SPI discovery is only used when just a strategy name was supplied.
        if (b.getReasoningStrategyValue() != null) {
            // An injected strategy handle takes precedence, and the strategy name is then ignored.
            setReasoningStrategy(b.getReasoningStrategyValue());
        } else if (b.getReasoningStrategyNameValue() != null) {
            // With only a name, a missing factory or a failing create leaves the agent without a
            // reasoning strategy.
            ReasoningStrategyHandle.Factory factory = ReasoningStrategyHandle.Factory.discover();
            if (factory != null) {
                try {
                    setReasoningStrategy(factory.create(b.getReasoningStrategyNameValue()));
                } catch (Exception ignored) {
                    // Engine continues without a reasoning strategy rather than failing construction.
                }
            }
        }
    }

    @Override protected LLMClient getLLM() { return llm; }
    @Override protected List<Role> getRoles() { return roles; }
    @Override protected List<AgentIdentity> getIdentities() { return identities; }
    @Override protected Communication getCommunication() { return communication; }
    @Override protected List<Plan> getPlans() { return plans; }
    @Override protected List<com.zalsavan.prompt.strategy.PromptStrategy> getPromptStrategies() { return promptStrategies; }
    @Override protected com.zalsavan.prompt.strategy.PromptEnhancer getPromptEnhancer() { return promptEnhancer; }
    @Override protected List<ErrorRecoveryScenario> getErrorRecoveryScenarios() { return errorRecoveryScenarios; }
    @Override protected MemoryStore getMemoryStore() { return memoryStore; }
    /**
     * A null token limit from the builder becomes an empty Optional, meaning no explicit cap.
     */
    @Override protected Optional<Integer> getMaxContextTokens() { return Optional.ofNullable(maxContextTokens); }
    @Override protected List<KnowledgeEntry> getKnowledge() { return knowledge; }
    @Override protected Map<String, List<String>> getActionKnowledge() { return actionKnowledge; }
    /**
     * These strings name where knowledge overrides came from, so messages point at the builder
     * call.
     */
    @Override String knowledgeOverridesWhere() { return "AgentBuilder knowledge(...) on " + getClass().getName(); }
    @Override String actionKnowledgeWhere() { return "AgentBuilder actionKnowledge(...) on " + getClass().getName(); }
    @Override protected Optional<KnowledgeScope> getKnowledgeScope() { return Optional.ofNullable(knowledgeScope); }
    @Override protected Optional<BiConsumer<String,List<KnowledgeUsage>>> getKnowledgeUsageListener() { return Optional.ofNullable(knowledgeUsageListener); }

    /** Returns the manifest description set on the builder, or null. */
    @Override public String getDescriptionOverride() { return description; }
    /** Returns the manifest version set on the builder, or null. */
    @Override public String getVersionOverride() { return version; }
    /** Returns the autoStart hint set on the builder, or null. */
    @Override public Boolean getAutoStartOverride() { return autoStart; }
    /** Returns the idle-timeout hint set on the builder, or null. */
    @Override public Integer getIdleTimeoutMsOverride() { return idleTimeoutMs; }
    /** Returns the DID config set on the builder, or null. */
    @Override public DIDConfig getDidConfigOverride() { return didConfig; }
    /** Returns the group membership spec set on the builder, or null. */
    @Override public GroupMemberSpec getGroupSpecOverride() { return groupSpec; }

}
