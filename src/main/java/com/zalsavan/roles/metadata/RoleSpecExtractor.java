package com.zalsavan.roles.metadata;

import com.zalsavan.actions.ActionDiscovery;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.LLMSpec;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.roles.annotations.RoleDeclaration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for extracting metadata from @RoleDeclaration, @RoleSpec, @State, and @ActionSpec.
 *
 * <p>This is a static utility class that provides methods to extract role metadata
 * from annotations.
 *
 * <h3>Extracted Metadata:</h3>
 * <ul>
 *   <li>RoleIdentity - from @RoleDeclaration annotation</li>
 *   <li>LLMExportSpec - from the @LLMSpec of the @RoleSpec annotation</li>
 *   <li>StateInfo - from @State field annotations</li>
 *   <li>ResponsibilityInfo - from @ActionSpec method annotations (safety only)</li>
 * </ul>
 *
 * <p><strong>Note:</strong> Full action metadata is NOT extracted here. Use {@link com.zalsavan.actions.ActionDiscovery}
 * for action discovery.
 *
 * <h3>Caching:</h3>
 * <p>This class uses a {@link ConcurrentHashMap} for thread-safe caching of extracted metadata.
 * Since annotation metadata is immutable at runtime, the cache never needs invalidation
 * during the application lifecycle.
 *
 * <h3>Thread Safety:</h3>
 * <p>All methods in this class are thread-safe. The internal cache uses {@link ConcurrentHashMap}
 * with atomic {@code computeIfAbsent} operations.
 *
 * @see RoleDeclaration
 * @see LLMSpec
 * @see com.zalsavan.annotations.State
 * @see com.zalsavan.annotations.ActionSpec
 */
public final class RoleSpecExtractor {

    private static final Logger logger = LoggerFactory.getLogger(RoleSpecExtractor.class);

    private RoleSpecExtractor() {
        // Prevent instantiation - this is a utility class
    }

    // ======================================================================
    // Cache Management
    // ======================================================================

    /**
     * Thread-safe cache for extracted role metadata.
     * Cache never needs invalidation since annotation metadata is immutable at runtime.
     */
    private static final ConcurrentHashMap<Class<?>, CachedRoleMetadata> CACHE = new ConcurrentHashMap<>();

    /**
     * Clears the metadata cache.
     */
    public static void clearCache() {
        // After this call the next extractAll reflects over the class again and stores a fresh
        // entry.
        CACHE.clear();
    }

    /**
     * Checks if a class has the @RoleDeclaration annotation.
     *
     * @param clazz the role class to check
     * @return true if the class has @RoleDeclaration annotation
     */
    public static boolean hasRoleIdentityAnnotation(Class<?> clazz) {
        return clazz.isAnnotationPresent(RoleDeclaration.class);
    }

    /**
     * Checks if a class has any LLM configuration.
     *
     * @param clazz the role class to check
     * @return true if an LLM model is configured
     */
    public static boolean hasLLMConfig(Class<?> clazz) {
        return extractLLMSpec(clazz).isPresent();
    }

    /**
     * Checks if a role class uses ZalsaVan annotations.
     *
     * <p>This method checks for the presence of @RoleDeclaration annotation,
     * which indicates that the class is configured using annotations.
     *
     * @param clazz the role class to check
     * @return true if role uses annotations, false otherwise
     */
    public static boolean usesAnnotations(Class<?> clazz) {
        return hasRoleIdentityAnnotation(clazz);
    }

    // ======================================================================
    // Role Identity Extraction
    // ======================================================================

    /**
     * Extracts role identity from @RoleDeclaration annotation (cached).
     *
     * @param clazz the role class
     * @return role identity (empty if no annotation)
     */
    public static Optional<RoleIdentity> extractIdentity(Class<?> clazz) {
        return extractAll(clazz).identity();
    }

    /** Uncached identity extraction, used by extractAll. */
    private static Optional<RoleIdentity> extractIdentityUncached(Class<?> clazz) {
        RoleDeclaration annotation = clazz.getAnnotation(RoleDeclaration.class);
        if (annotation == null) {
            return Optional.empty();
        }

        String name = annotation.name();
        if (name.isEmpty()) {
            // An empty name falls back to the class name with a trailing "Role" removed.
            name = deriveRoleName(clazz);
        }

        String goal = annotation.goal();
        if (goal.isEmpty()) {
            logger.warn("@RoleDeclaration on {} has empty goal", clazz.getSimpleName());
            // An empty goal is logged and then replaced, so a present identity never has an empty
            // goal.
            goal = "Perform role duties";
        }

        String domain = annotation.domain();

        logger.debug("Extracted RoleIdentity: name={}, goal={}, domain={}", name, goal, domain);

        return Optional.of(new RoleIdentity(name, goal, domain));
    }

    // ======================================================================
    // LLM Spec Extraction
    // ======================================================================

    /**
     * Extracts LLM configuration from the @RoleSpec llm attribute (cached).
     *
     * @param clazz the role class
     * @return LLM spec (empty if no @RoleSpec or no model configured)
     */
    public static Optional<LLMExportSpec> extractLLMSpec(Class<?> clazz) {
        return extractAll(clazz).llmSpec();
    }

    /** Uncached LLM spec extraction, used by extractAll. */
    private static Optional<LLMExportSpec> extractLLMSpecUncached(Class<?> clazz) {
        RoleSpec roleSpec = clazz.getAnnotation(RoleSpec.class);
        if (roleSpec == null) {
            return Optional.empty();
        }

        LLMSpec llm = roleSpec.llm();
        // An empty model means no LLM spec, even if the other fields are set.
        if (llm.model().isEmpty()) {
            return Optional.empty();
        }

        LLMExportSpec config = LLMExportSpec.from(llm);

        logger.debug("Extracted LLMExportSpec: provider={}, model={}", config.provider(), config.model());
        return Optional.of(config);
    }

    /**
     * Derives role name from class (e.g., "OrderProcessingRole" -> "OrderProcessing").
     */
    public static String deriveRoleName(Class<?> clazz) {
        String simpleName = clazz.getSimpleName();
        if (simpleName.endsWith("Role")) {
            // Only an exact "Role" suffix is stripped; a class named just "Role" gives an empty
            // name.
            return simpleName.substring(0, simpleName.length() - 4);
        }
        return simpleName;
    }

    /**
     * Gets the role description from @RoleDeclaration annotation.
     */
    public static String getDescription(Class<?> clazz) {
        RoleDeclaration annotation = clazz.getAnnotation(RoleDeclaration.class);
        return annotation != null ? annotation.description() : "";
    }

    /**
     * Gets the role version from @RoleDeclaration annotation.
     */
    public static String getVersion(Class<?> clazz) {
        RoleDeclaration annotation = clazz.getAnnotation(RoleDeclaration.class);
        return annotation != null ? annotation.version() : "1.0.0";
    }

    // ======================================================================
    // State Extraction
    // ======================================================================

    /**
     * Extracts state information from @State annotated fields (cached).
     *
     * <p>Scans the class and all superclasses for @State annotated fields.
     *
     * @param clazz the role class
     * @return immutable list of state info records
     */
    public static List<StateInfo> extractStateFromFields(Class<?> clazz) {
        return extractAll(clazz).states();
    }

    /** Uncached state extraction, used by extractAll. */
    private static List<StateInfo> extractStateFromFieldsUncached(Class<?> clazz) {
        List<StateInfo> states = new ArrayList<>();

        Class<?> current = clazz;
        // Fields are collected from the subclass first and then from each superclass, stopping
        // before Object.
        while (current != null && current != Object.class) {
            for (Field field : current.getDeclaredFields()) {
                com.zalsavan.annotations.State stateAnnotation =
                    field.getAnnotation(com.zalsavan.annotations.State.class);
                if (stateAnnotation != null) {
                    // An empty annotation name falls back to the Java field name.
                    String name = stateAnnotation.name().isEmpty()
                        ? field.getName()
                        : stateAnnotation.name();
                    String description = stateAnnotation.description();
                    String template = stateAnnotation.template();
                    String[] invariants = stateAnnotation.invariants();
                    Class<?> type = field.getType();

                    states.add(new StateInfo(name, description, type, field, template, invariants));
                    logger.debug("Extracted state: {} (type: {})", name, type.getSimpleName());
                }
            }
            current = current.getSuperclass();
        }

        logger.debug("Extracted {} state fields from {}", states.size(), clazz.getSimpleName());
        // The returned list is unmodifiable, but each record still holds its mutable invariants
        // array and the shared Field.
        return List.copyOf(states);
    }

    /**
     * Gets current values of all state fields for a role instance.
     *
     * <p>Each entry combines the state name and type with the field's current value
     * (null if the field cannot be read).
     *
     * @param role the role instance to get values from
     * @return immutable list of state value records
     */
    public static List<StateValue> extractStateValues(Object role) {
        if (role == null) {
            return Collections.emptyList();
        }

        List<StateValue> values = new ArrayList<>();
        List<StateInfo> states = extractStateFromFields(role.getClass());

        for (StateInfo stateInfo : states) {
            try {
                // setAccessible is called on the cached Field, which every caller shares.
                stateInfo.field().setAccessible(true);
                Object value = stateInfo.field().get(role);
                values.add(new StateValue(stateInfo.name(), stateInfo.type(), value));
            } catch (IllegalAccessException e) {
                // An unreadable field still produces an entry, with a null value, so the output
                // lines up with the state list.
                logger.warn("Cannot access state field: {}", stateInfo.name(), e);
                values.add(new StateValue(stateInfo.name(), stateInfo.type(), null));
            }
        }

        return List.copyOf(values);
    }

    // ======================================================================
    // Action Extraction
    // ======================================================================

    /**
     * Extracts intention names from @ActionSpec annotated methods (cached).
     *
     * <p>Action discovery is delegated to {@link com.zalsavan.actions.ActionDiscovery}.
     *
     * @param clazz the role class
     * @return immutable list of action method names
     */
    public static List<String> extractIntentionsFromActions(Class<?> clazz) {
        return extractAll(clazz).intentions();
    }

    /** Uncached intention extraction, used by extractAll. */
    private static List<String> extractIntentionsFromActionsUncached(Class<?> clazz) {
        List<String> intentions = new ArrayList<>();

        // Delegate to ActionDiscovery for action discovery
        for (ActionMetadata discovered : ActionDiscovery.discoverActions(clazz).getActions()) {
            Method method = discovered.getMethod();
            // Only actions carrying @ActionSpec and not marked excludeFromLLM become intentions.
            if (method.isAnnotationPresent(ActionSpec.class)) {
                ActionSpec action = method.getAnnotation(ActionSpec.class);
                if (!action.excludeFromLLM()) {
                    intentions.add(method.getName());
                }
            }
        }

        return List.copyOf(intentions);
    }

    /**
     * Extracts action safety constraints (mustNever/mustAlways) from @ActionSpec annotations.
     *
     * <p>Action discovery is delegated to {@link com.zalsavan.actions.ActionDiscovery}.
     *
     * <p><strong>Note:</strong> For full action metadata, use {@link com.zalsavan.actions.ActionDiscovery#discoverActions(Class)}.
     *
     * @param clazz the role class
     * @return immutable list of action safety info records
     */
    public static List<ResponsibilityInfo> extractResponsibilitiesFromActions(Class<?> clazz) {
        return extractAll(clazz).actionResponsibilities();
    }

    /** Uncached responsibility extraction, used by extractAll. */
    private static List<ResponsibilityInfo> extractResponsibilitiesFromActionsUncached(Class<?> clazz) {
        List<ResponsibilityInfo> responsibilities = new ArrayList<>();

        // Delegate to ActionDiscovery for action discovery
        for (ActionMetadata discovered : ActionDiscovery.discoverActions(clazz).getActions()) {
            Method method = discovered.getMethod();
            if (method.isAnnotationPresent(ActionSpec.class)) {
                ActionSpec action = method.getAnnotation(ActionSpec.class);
                if (!action.excludeFromLLM()) {
                    // The display name splits camelCase, e.g. "processOrder" becomes "Process
                    // Order"; actionName keeps the raw method name.
                    String name = toReadableName(method.getName());
                    String description = action.description();
                    responsibilities.add(new ResponsibilityInfo(name, description, method.getName(),
                        action.mustNever(), action.mustAlways()));
                }
            }
        }

        return List.copyOf(responsibilities);
    }

    private static String toReadableName(String methodName) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < methodName.length(); i++) {
            char c = methodName.charAt(i);
            if (i == 0) {
                result.append(Character.toUpperCase(c));
            } else if (Character.isUpperCase(c)) {
                // Each capital letter starts a new word, so an acronym like "getURL" becomes "Get
                // U R L".
                result.append(' ').append(c);
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Checks if the role has any state annotated fields.
     */
    public static boolean hasStateFields(Class<?> clazz) {
        // This walks the hierarchy directly without using the cache, so it stops at the first
        // match.
        Class<?> current = clazz;
        while (current != null && current != Object.class) {
            for (Field field : current.getDeclaredFields()) {
                if (field.isAnnotationPresent(com.zalsavan.annotations.State.class)) {
                    return true;
                }
            }
            current = current.getSuperclass();
        }
        return false;
    }

    // ======================================================================
    // Convenience Method
    // ======================================================================

    /**
     * Convenience method that returns all cached role metadata in a single call.
     *
     * <p>The public extract methods delegate here so the cache is populated consistently.
     *
     * @param clazz the role class
     * @return immutable cached metadata
     */
    public static CachedRoleMetadata extractAll(Class<?> clazz) {
        // All five parts are computed together on the first request for a class, and
        // discoverActions runs twice.
        return CACHE.computeIfAbsent(clazz, c -> new CachedRoleMetadata(
            extractIdentityUncached(c),
            extractResponsibilitiesFromActionsUncached(c),
            extractStateFromFieldsUncached(c),
            extractIntentionsFromActionsUncached(c),
            extractLLMSpecUncached(c)
        ));
    }

    /**
     * Immutable cached metadata snapshot for a role class.
     *
     * @param identity                the role identity (empty if no @RoleDeclaration)
     * @param actionResponsibilities  action constraints auto-generated from @ActionSpec safety
     * @param states                  extracted state field information
     * @param intentions              action method names eligible for LLM selection
     * @param llmSpec                 LLM configuration (empty if no model configured)
     */
    public record CachedRoleMetadata(Optional<RoleIdentity> identity, List<ResponsibilityInfo> actionResponsibilities, List<StateInfo> states, List<String> intentions, Optional<LLMExportSpec> llmSpec) {}

    // ======================================================================
    // Internal Records
    // ======================================================================

    /**
     * LLM export spec for serialization/export purposes.
     *
     * <p>It mirrors the {@link com.zalsavan.annotations.LLMSpec} annotation values.
     */
    public record LLMExportSpec(
        String provider,
        String model,
        float temperature,
        int maxTokens,
        float topP,
        float frequencyPenalty,
        float presencePenalty,
        String apiKeyEnv,
        String baseUrl,
        int timeoutMs,
        boolean streaming
    ) {
        /** The values of an {@link LLMSpec}, with the provider in lower case. */
        public static LLMExportSpec from(LLMSpec llm) {
            return new LLMExportSpec(
                llm.provider().name().toLowerCase(java.util.Locale.ROOT),
                llm.model(),
                llm.temperature(),
                llm.maxTokens(),
                llm.topP(),
                llm.frequencyPenalty(),
                llm.presencePenalty(),
                llm.apiKeyEnv(),
                llm.endpoint(),
                llm.timeoutMs(),
                llm.streaming()
            );
        }

        /**
         * Get the API key environment variable name.
         * If apiKeyEnv is empty, derive from provider.
         */
        public String resolveApiKeyEnv() {
            // An explicit environment variable name wins over the provider default.
            if (!apiKeyEnv.isEmpty()) {
                return apiKeyEnv;
            }
            return switch (provider.toLowerCase(java.util.Locale.ROOT)) {
                case "openai" -> "OPENAI_API_KEY";
                case "anthropic" -> "ANTHROPIC_API_KEY";
                case "gemini" -> "GEMINI_API_KEY";
                case "groq" -> "GROQ_API_KEY";
                case "openrouter" -> "OPENROUTER_API_KEY";
                case "mistral" -> "MISTRAL_API_KEY";
                case "azure" -> "AZURE_OPENAI_API_KEY";
                // An unknown provider gets PROVIDER_API_KEY, e.g. "ollama" becomes OLLAMA_API_KEY.
                default -> provider.toUpperCase(java.util.Locale.ROOT) + "_API_KEY";
            };
        }
    }

    public record StateInfo(
        String name,
        String description,
        Class<?> type,
        Field field,
        String template,
        String[] invariants
    ) {}

    /**
     * State value extracted from a role instance, combining state info with current value.
     */
    public record StateValue(
        String name,
        Class<?> type,
        Object value
    ) {
        /**
         * String representation for prompts (handles nulls and arrays).
         */
        public String valueAsString() {
            if (value == null) {
                return "null";
            }
            // Handle arrays specially; wrapping also covers primitive arrays
            if (value.getClass().isArray()) {
                // Wrapping the value in an Object array lets deepToString handle primitive and
                // nested arrays; stripping the outer brackets, e.g. "[[1, 2]]", gives "[1, 2]".
                String wrapped = java.util.Arrays.deepToString(new Object[] {value});
                return wrapped.substring(1, wrapped.length() - 1);
            }
            return value.toString();
        }
    }
    /**
     * Safety constraint record extracted from @ActionSpec annotations.
     *
     * <p>Note: This is NOT used for action metadata extraction - use ActionDiscovery for that.
     */
    public record ResponsibilityInfo(
        String name,
        String description,
        String actionName,
        String[] mustNever,
        String[] mustAlways
    ) {}
}
