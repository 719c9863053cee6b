package com.zalsavan.roles;

import com.zalsavan.actions.ActionDiscovery;
import com.zalsavan.annotations.ClassConfig;
import com.zalsavan.annotations.LLMSpec;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.guardrails.InputGuardrailConfig;
import com.zalsavan.guardrails.OutputGuardrailConfig;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientProvider;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.metadata.DiscoveredRoleActions;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.prompt.RolePromptBuilder;
import com.zalsavan.rag.KnowledgeDeclarations;
import com.zalsavan.rag.RetrievalSpi;
import com.zalsavan.resilience.ResilienceConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base role with lazy, run-once initialization; public accessors trigger it if it has not run.
 */
public abstract class Role {

    private static final Logger logger = LoggerFactory.getLogger(Role.class);
    private RoleIdentity identity;
    private final AtomicReference<DiscoveredRoleActions> metadataRef =
            new AtomicReference<>();
    private volatile boolean initialized = false;
    private LLMClient llm;

    protected Role() {
        logger.debug("Role instance created: {}", getClass().getSimpleName());
    }

    /**
     * Create and initialize a role instance.
     *
     * @param roleClass the role class to instantiate
     * @param <T> the role type
     * @return fully initialized role instance
     * @throws RoleInitializationException if initialization fails
     */
    public static <T extends Role> T create(Class<T> roleClass) {
        try {
            logger.debug("Creating role via factory: {}", roleClass.getSimpleName());

            // Needs an accessible no-argument constructor; any failure in construction or
            // initialization is wrapped in RoleInitializationException.
            T instance = roleClass.getDeclaredConstructor().newInstance();
            instance.initialize();

            logger.info("Role successfully created: {} with {} actions",
                    instance.getName(), instance.getActionCount());

            return instance;

        } catch (Exception e) {
            logger.error("Failed to create role: {}", roleClass.getSimpleName(), e);
            throw new RoleInitializationException(
                    "Failed to create role: " + roleClass.getSimpleName(), e);
        }
    }

    /**
     * Double-checked on the volatile flag: the fast path skips locking, and the second check
     * inside the lock stops two threads from both running setup.
     */
    protected final void initialize() {
        if (initialized) {
            logger.warn("Role already initialized: {}", getClass().getSimpleName());
            return;
        }

        synchronized (this) {
            if (initialized) {
                return;
            }

            logger.debug("Initializing role: {}", getClass().getSimpleName());

            // getIdentity() is called once here and cached; later changes to what it returns are
            // not seen.
            identity = getIdentity();

            validateConfiguration();
            validateRetrievalConfiguration();
            initializeLLMFromAnnotation();
            // The flag is set only after every step succeeds, so a validation exception leaves the
            // role uninitialized and the next access tries again.
            initialized = true;
            logger.debug("Role core initialized: {}", getClass().getSimpleName());
        }
    }

    private void validateConfiguration() {
        if (identity == null) {
            throw new IllegalStateException("getIdentity() must return a non-null RoleIdentity");
        }
    }

    /**
     * Validates the retrieval configuration when the role class declares
     * knowledge. No-op when no knowledge is declared or no retrieval SPI
     * is available.
     */
    private void validateRetrievalConfiguration() {
        Class<?> roleClass = getClass();
        // Called for its effect on the class; the return value is unused.
        KnowledgeDeclarations.declared(roleClass);
        if (!KnowledgeDeclarations.declaresKnowledge(roleClass)) {
            return;
        }

        RetrievalSpi.find().ifPresent(spi -> spi.validateConfiguration(roleClass));
    }

    private void initializeLLMFromAnnotation() {
        if (llm != null) {
            logger.debug("LLM already set for role {}, skipping annotation-based init", getClass().getSimpleName());
            return;
        }

        RoleSpec roleSpec = getClass().getAnnotation(RoleSpec.class);
        if (roleSpec == null) {
            logger.debug("No @RoleSpec annotation on {}", getClass().getSimpleName());
            return;
        }

        // The llm sections of the role's config levels override @RoleSpec(llm) field by field; the
        // levels come most specific first, so they are laid from the last.
        Map<String, Object> file = new HashMap<>();
        List<ClassConfig.Level> levels = ClassConfig.roleLevels(getClass());
        for (int i = levels.size() - 1; i >= 0; i--) file.putAll(levels.get(i).llm());
        LLMSpec llmSpec = roleSpec.llm();
        String model = (String) file.getOrDefault("model", llmSpec.model());
        if (model == null || model.isBlank()) {
            logger.debug("No LLM model configured in @RoleSpec for {}", getClass().getSimpleName());
            return;
        }

        try {
            // Only passes provider settings the annotation marks as non-default: maxTokens of 0 or
            // less and topP of exactly 1.0 are sent as null.
            String provider = (String) file.getOrDefault("provider", llmSpec.provider().name().toLowerCase(Locale.ROOT));
            float temperature = file.get("temperature") instanceof Number n ? n.floatValue() : llmSpec.temperature();
            int maxTokens = file.get("maxTokens") instanceof Number n ? n.intValue() : llmSpec.maxTokens();
            float topP = llmSpec.topP();

            this.llm = LLMClientProvider.discover()
                    .orElseThrow(() -> new IllegalStateException(
                            "No LLMClientProvider found. Add zalsavan-llm dependency."))
                    .create(model, com.zalsavan.roles.metadata.RoleSpecExtractor.extractLLMSpec(getClass())
                            .map(s -> System.getenv(s.resolveApiKeyEnv())).orElse(null),
                            temperature, maxTokens > 0 ? maxTokens : null, topP != 1.0f ? topP : null);
            logger.info("Auto-initialized LLM for role {}: provider={}, model={}, topP={}",
                    getClass().getSimpleName(), provider, model, topP);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to auto-initialize LLM for role "
                    + getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    private DiscoveredRoleActions discoverActions() {
        DiscoveredRoleActions reflected;
        try {
            reflected = ActionDiscovery.discoverActions(this);
        } catch (Exception e) {
            logger.error("Failed to discover actions for role: {}", getClass().getSimpleName(), e);
            throw new IllegalStateException("Action discovery failed", e);
        }
        List<ActionMetadata> programmatic = getProgrammaticActions();
        // Without programmatic actions the reflected result is returned unchanged.
        if (programmatic == null || programmatic.isEmpty()) {
            return reflected;
        }
        List<ActionMetadata> merged = new ArrayList<>(reflected.getActions());
        Set<String> names = new HashSet<>();
        for (ActionMetadata a : merged) {
            names.add(a.getName());
        }
        for (ActionMetadata a : programmatic) {
            // Set.add returns false for a name already seen, so a duplicate from either source
            // fails the whole discovery.
            if (!names.add(a.getName())) {
                throw new IllegalStateException(
                        "Duplicate action name '" + a.getName() + "' on role "
                                + getClass().getSimpleName()
                                + " — a builder-added action collides with an existing action");
            }
            merged.add(a);
        }
        return new DiscoveredRoleActions(getClass(), merged);
    }

    /**
     * Framework-internal hook that returns actions wired up programmatically
     * (by {@link com.zalsavan.roles.RoleBuilder}) for this role. Returned actions
     * are merged with reflection-discovered actions by
     * {@link #discoverActions()}; duplicate names are rejected.
     *
     * @return the programmatically wired-up actions, or an empty list.
     */
    protected List<ActionMetadata> getProgrammaticActions() {
        return List.of();
    }

    /**
     * Return identity metadata for this role.
     *
     * <p>The identity is captured once by {@link #initialize()}.</p>
     */
    public abstract RoleIdentity getIdentity();

    /**
     * Returns the initialized role identity (name, goal, domain).
     */
    public final RoleIdentity identity() {
        ensureInitialized();
        return identity;
    }

    /**
     * Returns the complete discovered specification for all actions on this role.
     */
    public final DiscoveredRoleActions getSpec() {
        ensureInitialized();
        // Discovery is lazy and cached; under contention updateAndGet may run discoverActions more
        // than once, but only one result is stored.
        return metadataRef.updateAndGet(metadata ->
                metadata != null ? metadata : discoverActions());
    }

    /**
     * Return the role name.
     */
    public final String getName() {
        return identity().getName();
    }

    /**
     * Return the role goal.
     */
    public final String getGoal() {
        return identity().getGoal();
    }

    /**
     * Return the role domain.
     */
    public final String getDomain() {
        return identity().getDomain();
    }

    /**
     * Return all discovered action metadata for this role.
     */
    public final List<ActionMetadata> getActions() {
        return getSpec().getActions();
    }

    /**
     * Return the number of discovered actions for this role.
     */
    public final int getActionCount() {
        return getSpec().getActionCount();
    }

    /**
     * Return whether this role contains a discovered action with the given name.
     */
    public final boolean hasAction(String actionName) {
        return getSpec().hasAction(actionName);
    }

    /**
     * Find a discovered action by exact name.
     */
    public final Optional<ActionMetadata> getAction(String actionName) {
        return Optional.ofNullable(getSpec().findAction(actionName));
    }

    /**
     * Returns the LLM client bound to this role, or {@code null} if none.
     */
    public final LLMClient getLLM() {
        ensureInitialized();
        return llm;
    }

    /**
     * Return the role-level default resilience policy.
     *
     * @return the resilience config applied to every action by default;
     *         {@link ResilienceConfig#NONE} unless overridden.
     */
    public ResilienceConfig getResilienceConfig() {
        return ResilienceConfig.NONE;
    }

    /**
     * Return the role-level default input guardrail configuration.
     *
     * @return the role's declared input guardrail config, or {@code null}
     *         when none is declared.
     */
    public InputGuardrailConfig getInputGuardrailConfig() {
        return null;
    }

    /**
     * Role-level default output guardrail configuration. See
     * {@link #getInputGuardrailConfig()} for semantics.
     *
     * @return the role's declared output guardrail config, or {@code null}
     *         when none is declared.
     */
    public OutputGuardrailConfig getOutputGuardrailConfig() {
        return null;
    }

    /**
     * Bind an LLM client used by this role.
     *
     * <p>This call overrides any LLM auto-initialized from {@link RoleSpec @RoleSpec} annotation.</p>
     *
     * <p>Returns {@code this} so the call can be chained inline.</p>
     */
    public final Role setLLM(LLMClient llm) {
        // Not tied to initialization, so calling it after initialize() still replaces the LLM that
        // was auto-created.
        this.llm = llm;
        return this;
    }

    /**
     * True when this role has an LLM client bound.
     */
    public final boolean hasLLM() {
        ensureInitialized();
        return llm != null;
    }

    public final String getSystemPrompt() {
        ensureInitialized();
        return RolePromptBuilder.buildRolePrompt(this);
    }

    public final String getMinimalPrompt() {
        ensureInitialized();
        // Uses the cached identity field directly; ensureInitialized above guarantees it is set.
        return RolePromptBuilder.buildMinimalRolePrompt(identity);
    }

    private void ensureInitialized() {
        // Reading the volatile flag avoids taking the lock once initialized.
        if (!initialized) {
            initialize();
        }
    }

    @Override
    public String toString() {
        ensureInitialized();
        return String.format("Role{name='%s', goal='%s', actions=%d}",
                getName(), getGoal(), getActionCount());
    }
}
