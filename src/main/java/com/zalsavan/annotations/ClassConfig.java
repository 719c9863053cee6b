package com.zalsavan.annotations;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.zalsavan.rag.DocumentFormat;
import com.zalsavan.rag.KnowledgeDeclarations;
import com.zalsavan.rag.StructuralPath;
import com.zalsavan.spi.SpiLoader;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceConfigurationError;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The declarative sections configuring a class: {@code llm} settings and
 * {@code knowledge} sources.
 *
 * <p>A class's own section comes from the {@code @Config} file its
 * {@code @AgentSpec} or {@code @RoleSpec} names. A run file's {@code Agents}
 * section adds one section per agent type, keyed by binary or simple class
 * name. An agent section may carry nested {@code roles.<name>} sections for
 * the roles the agent plays; a role class takes run file settings only
 * through such a nested section.
 *
 * <p>A {@code @Config} file may be JSON or YAML, chosen by
 * {@link Config#format()} or, for {@code AUTO}, by its extension. A YAML file
 * may hold several documents, addressed by {@code $document[n]} in
 * {@link Config#select()}; an empty file is rejected. Every section object
 * rejects unknown and explicitly null fields.
 *
 * <p>The base directory, run sections and their caches form one generation,
 * swapped as a unit; every {@link ConfigReset} is reset after a swap.
 */
public final class ClassConfig {

    /**
     * The config of a class with no section.
     */
    private static final ClassConfig NONE = new ClassConfig("", Level.EMPTY, Map.of());

    /**
     * The root of an agent section. A role section drops {@code roles}.
     */
    private static final Set<String> ROOT_FIELDS = Set.of("llm", "knowledge", "roles");

    private static final Set<String> ROLE_FIELDS = Set.of("llm", "knowledge");

    /**
     * The typed {@code llm} settings tree: field to the JSON node type a value must have.
     */
    private static final Map<String, String> LLM_FIELDS = Map.of(
            "provider", "text", "model", "text", "endpoint", "text",
            "apiKeyEnv", "text", "temperature", "number", "maxTokens", "number");

    /**
     * The list-valued members of a {@code @Knowledge} source.
     */
    private static final Set<String> LIST_MEMBERS = Set.of("include", "exclude");

    private static final Map<String, Method> KNOWLEDGE_MEMBERS = members(Knowledge.class);

    private static final Map<String, Method> SEARCH_MEMBERS = members(Search.class);

    /**
     * Lock guarding the generation swap and the role binding slots.
     */
    private static final Object REGISTRY = new Object();

    /**
     * The current generation; readers take one snapshot of it, so they never
     * mix two generations.
     */
    private static volatile Generation current = new Generation(null, Map.of(), null);

    /**
     * The declaration epoch: bumped on every generation swap and whenever a
     * role slot carrying declarations is first bound or vacated.
     */
    private static final AtomicLong EPOCH = new AtomicLong();

    /**
     * One configuration generation: the base directory, the run sections and
     * the caches derived from them, replaced together in one volatile write.
     */
    private static final class Generation {

        private final Path base;

        /**
         * Per class: its own {@code @Config} file section.
         */
        private final ClassValue<ClassConfig> cache;

        /**
         * Per role class: its bound roles sections and their holders.
         */
        private final ClassValue<Slot> overlays;

        /**
         * The parsed run file of this generation, per agent type.
         */
        private final Map<String, ClassConfig> runs;

        /**
         * The run sections resolved against the run's agent types, or
         * {@code null} when no agent types were given.
         */
        private final Map<Class<?>, ClassConfig> resolved;

        /**
         * Simple name to the first class matched by it: a simple name shared
         * by two classes is ambiguous and must be keyed by binary name.
         */
        private final Map<String, Class<?>> claimed = new ConcurrentHashMap<>();

        /**
         * Per class: its run file section.
         */
        private final ClassValue<ClassConfig> run;

        private Generation(Path base, Map<String, ClassConfig> runs, Map<Class<?>, ClassConfig> resolved) {
            this.base = base;
            this.runs = runs;
            this.resolved = resolved;
            this.cache = new ClassValue<>() {
                @Override
                protected ClassConfig computeValue(Class<?> type) {
                    return ClassConfig.read(type, base);
                }
            };
            this.overlays = new ClassValue<>() {
                @Override
                protected Slot computeValue(Class<?> type) {
                    return new Slot();
                }
            };
            this.run = new ClassValue<>() {
                @Override
                protected ClassConfig computeValue(Class<?> type) {
                    return ClassConfig.runSection(type, Generation.this);
                }
            };
        }
    }

    /**
     * A role class's bindings and the roles sections they share.
     */
    private static final class Slot {

        /**
         * The role's roles section as adopted from its first holder; null while no holder is
         * bound, EMPTY when bound holders give none.
         */
        private Level level;

        /**
         * The run file roles section of this role class, adopted from the
         * first bound holder; every holder must give it the same one, or none.
         */
        private Level run;

        /**
         * Binding count per holder class.
         */
        private final Map<Class<?>, Integer> holders = new LinkedHashMap<>();

        private final Map<Class<?>, String> where = new LinkedHashMap<>();

        /**
         * The source of the run file roles section, per holder.
         */
        private final Map<Class<?>, String> runWhere = new LinkedHashMap<>();
    }

    private final String source;

    private final Level level;

    private final Map<String, Level> roles;

    private ClassConfig(String source, Level level, Map<String, Level> roles) {
        this.source = source;
        this.level = level;
        this.roles = roles;
    }

    /**
     * Returns whether a section was found.
     */
    public boolean isPresent() {
        // Identity comparison: a file that parses to a section with no fields still counts as
        // present.
        return this != NONE;
    }

    /**
     * Holder of role bindings made outside any agent.
     */
    private static final class Ownerless {
    }

    private static final String OWNERLESS = "ownerless dispatch";

    private static String holderName(Class<?> holder) {
        return holder == Ownerless.class ? OWNERLESS : holder.getName();
    }

    /**
     * The handle of one binding of roles in one generation: releases the
     * counts the binding took exactly once, and only inside the same generation.
     */
    public static final class RoleBinding {

        private final Generation generation;

        private final Class<?> agentClass;

        private final List<Class<?>> held;

        private boolean released;

        private RoleBinding(Generation generation, Class<?> agentClass, List<Class<?>> held) {
            this.generation = generation;
            this.agentClass = agentClass;
            // The held list is the roles actually counted, which can differ from those requested
            // only when bind() failed, in which case no handle is returned.
            this.held = List.copyOf(held);
        }

        /**
         * Drops this binding's counts; a generation swap already dropped them
         * with the old registry, so a stale handle releases nothing.
         */
        public void release() {
            synchronized (REGISTRY) {
                // release() is idempotent: the flag under REGISTRY makes a second call a no-op.
                if (released) {
                    return;
                }
                released = true;
                // A handle from an older generation only marks itself released; its counts lived
                // in the old generation's slots, which the swap discarded.
                if (generation == current) {
                    ClassConfig.release(generation, agentClass, held);
                }
            }
        }
    }

    /**
     * A class's own section, read once per generation.
     *
     * @param type an {@code @AgentSpec} or {@code @RoleSpec} class
     * @return its config
     */
    public static ClassConfig of(Class<?> type) {
        return current.cache.get(Objects.requireNonNull(type, "type"));
    }

    /**
     * The run file section configuring a class in the current generation, or
     * none. A role class has no run section of its own.
     */
    public static ClassConfig ofRun(Class<?> type) {
        return current.run.get(Objects.requireNonNull(type, "type"));
    }

    /**
     * Where this section came from.
     */
    public String source() {
        return source;
    }

    /**
     * The section's own level.
     */
    public Level level() {
        return level;
    }

    /**
     * The roles section of the named role, or the empty level.
     */
    public Level role(String roleName) {
        return roles.getOrDefault(Objects.requireNonNull(roleName, "roleName"), Level.EMPTY);
    }

    /**
     * The role names this section has roles sections for.
     */
    public Set<String> roleNames() {
        return roles.keySet();
    }

    /**
     * Rejects a roles section naming a role that is not played.
     */
    public void requireKnownRoles(Collection<String> played) {
        Set<String> unknown = new LinkedHashSet<>(roles.keySet());
        unknown.removeAll(Set.copyOf(played));
        if (!unknown.isEmpty()) {
            throw new IllegalStateException(source + ": roles " + unknown
                    + " are not played by this agent; its roles are " + played);
        }
    }

    /**
     * The base directory the file sections load relative to, or empty when paths
     * are taken as written.
     */
    public static Optional<Path> baseDirectory() {
        return Optional.ofNullable(current.base);
    }

    /**
     * Sets the directory {@code @Config} file paths are resolved against and
     * starts a fresh generation without run sections: the section caches
     * reload and every {@link ConfigReset} is reset.
     *
     * @param base the directory the paths are taken relative to; {@code null} for none
     */
    public static void useBaseDirectory(Path base) {
        start(base == null ? null : base.toAbsolutePath().normalize(), Map.of(), null);
    }

    /**
     * A run file: its base directory, its source name for messages, its
     * {@code Agents} section text and, optionally, the agent types of the run.
     */
    public static final class RunFile {

        private final Path base;

        private final String source;

        private final String agents;

        private final List<Class<?>> agentTypes;

        private RunFile(Path base, String source, String agents, List<Class<?>> agentTypes) {
            this.base = base;
            this.source = source;
            this.agents = agents;
            this.agentTypes = agentTypes;
        }

        /**
         * A run file without agent types; {@code base} may be {@code null},
         * {@code source} may not.
         */
        public static RunFile of(Path base, String source, String agents) {
            return new RunFile(base, Objects.requireNonNull(source, "source"), agents, null);
        }

        /**
         * The agent classes the run contains, copied without duplicates; run
         * sections are resolved against them.
         */
        public RunFile agentTypes(Collection<Class<?>> types) {
            List<Class<?>> copy = List.copyOf(new LinkedHashSet<>(Objects.requireNonNull(types, "types")));
            return new RunFile(base, source, agents, copy);
        }

        /**
         * The base directory, absolute and normalized, or {@code null}.
         */
        private Path directory() {
            return base == null ? null : base.toAbsolutePath().normalize();
        }
    }

    /**
     * Parses the run file's {@code Agents} section, resolves it against the
     * run's agent types when they are given, and starts a fresh generation.
     */
    public static void useBaseDirectory(RunFile run) {
        Objects.requireNonNull(run, "run");
        Path directory = run.directory();
        Map<String, ClassConfig> runs = runSections(run.source, run.agents, directory);
        start(directory, runs, run.agentTypes == null ? null : resolve(runs, run.agentTypes));
    }

    /**
     * Same as {@link #useBaseDirectory(RunFile)} for a run file without agent types.
     *
     * @param base the run file's base directory, or {@code null} for none
     * @param source the run file's name for messages
     * @param agents the {@code Agents} section, or {@code null}
     */
    public static void useBaseDirectory(Path base, String source, String agents) {
        useBaseDirectory(RunFile.of(base, source, agents));
    }

    /**
     * Parses and resolves a run file exactly as activation would, throwing
     * its errors without starting a generation.
     */
    public static void checkAgents(RunFile run) {
        Objects.requireNonNull(run, "run");
        Map<String, ClassConfig> runs = runSections(run.source, run.agents, run.directory());
        if (run.agentTypes != null) {
            resolve(runs, run.agentTypes);
        }
    }

    /**
     * Matches the run sections against the run's agent types by binary or
     * simple name. A section matching no agent type, two agent types or a
     * role class, and two sections configuring one class, are errors.
     */
    private static Map<Class<?>, ClassConfig> resolve(Map<String, ClassConfig> runs, List<Class<?>> types) {
        // Insertion order follows the run file's key order, so conflict errors name the earlier
        // section first.
        Map<Class<?>, ClassConfig> resolved = new LinkedHashMap<>();
        for (Map.Entry<String, ClassConfig> entry : runs.entrySet()) {
            String key = entry.getKey();
            ClassConfig section = entry.getValue();
            // A key may match by binary name on one class and simple name on another; both count,
            // and the agents-only filter then decides.
            List<Class<?>> named = types.stream()
                    .filter(type -> type.getName().equals(key) || type.getSimpleName().equals(key))
                    .toList();
            List<Class<?>> agents = named.stream()
                    .filter(type -> !isRoleOnly(type))
                    .toList();
            if (agents.isEmpty()) {
                if (!named.isEmpty()) {
                    // A key matching only role classes gets the dedicated message pointing to the
                    // nested roles section.
                    throw roleKeyed(section, named.get(0));
                }
                throw new IllegalStateException(section.source() + " names no agent type of the run;"
                        + " its agent types are " + types.stream()
                        .filter(type -> !isRoleOnly(type)).map(Class::getName).toList());
            }
            if (agents.size() > 1) {
                throw new IllegalStateException(section.source() + " matches both "
                        + agents.get(0).getName() + " and " + agents.get(1).getName()
                        + "; key the section by the binary name of the one it configures");
            }
            Class<?> type = agents.get(0);
            // putIfAbsent catches two keys, such as binary and simple name, both resolving to one
            // class.
            ClassConfig earlier = resolved.putIfAbsent(type, section);
            if (earlier != null) {
                throw new IllegalStateException(earlier.source() + " and " + section.source()
                        + " both configure " + type.getName() + "; keep one");
            }
            requireAgentKnowledge(section, type);
        }
        return Collections.unmodifiableMap(resolved);
    }

    /**
     * A class with {@code @RoleSpec} and no {@code @AgentSpec}: it takes run
     * file settings only from an agent's {@code roles} section.
     */
    private static boolean isRoleOnly(Class<?> type) {
        return type.isAnnotationPresent(RoleSpec.class)
                && !type.isAnnotationPresent(AgentSpec.class);
    }

    private static IllegalStateException roleKeyed(ClassConfig section, Class<?> roleClass) {
        return new IllegalStateException(section.source() + " names " + roleClass.getName()
                + ", a role class; a role takes its run settings under"
                + " Agents.<Type>.roles." + KnowledgeDeclarations.roleName(roleClass));
    }

    /**
     * Knowledge in a run section needs an {@code @AgentSpec} on the class to
     * declare agent knowledge.
     */
    private static void requireAgentKnowledge(ClassConfig section, Class<?> type) {
        if (section.level().hasKnowledge() && !type.isAnnotationPresent(AgentSpec.class)) {
            throw new IllegalStateException(section.source() + " gives knowledge to "
                    + type.getName() + ", which has no @AgentSpec to declare agent knowledge");
        }
    }

    /**
     * Installs the generation and bumps the epoch under the same lock, then
     * resets every {@link ConfigReset}.
     */
    private static void start(Path directory, Map<String, ClassConfig> runs,
                              Map<Class<?>, ClassConfig> resolved) {
        // Providers are loaded before the lock so a slow or failing service lookup does not hold
        // REGISTRY, and a load failure leaves the old generation in place.
        List<ConfigReset> resets = SpiLoader.load(ConfigReset.class);
        synchronized (REGISTRY) {
            // Swapping and bumping under REGISTRY keeps bind() and RoleBinding.release(), which
            // check current under the same lock, from seeing the new generation with the old
            // epoch.
            current = new Generation(directory, runs, resolved);
            EPOCH.incrementAndGet();
        }
        // The swap is committed; every reset runs so one throwing reset cannot
        // skip the rest.
        Throwable failure = null;
        for (ConfigReset reset : resets) {
            try {
                reset.reset();
            } catch (RuntimeException | LinkageError | ServiceConfigurationError failed) {
                if (failure == null) {
                    failure = failed;
                } else {
                    failure.addSuppressed(failed);
                }
            }
        }
        // Errors are rethrown as they are; the only checked-free failures collected are
        // RuntimeException, LinkageError and ServiceConfigurationError, so the cast below cannot
        // fail.
        if (failure instanceof Error error) {
            throw error;
        }
        if (failure != null) {
            throw (RuntimeException) failure;
        }
    }

    /**
     * The declaration epoch: a counter that changes on every generation swap
     * and whenever a role slot carrying declarations is first bound or
     * vacated. A runtime may cache resolutions and validate them against it.
     */
    public static long declarationEpoch() {
        return EPOCH.get();
    }

    /**
     * The configuration levels for an agent and a role class, read from one
     * generation snapshot, most specific first, leaving out absent layers.
     *
     * @param agentClass the agent class, or {@code null} for none
     * @param roleClass the role class, or {@code null} for none
     * @return the levels, most specific first
     */
    public static List<Level> levels(Class<?> agentClass, Class<?> roleClass) {
        // One read of the volatile field; every level below comes from this snapshot even if a
        // swap happens meanwhile.
        Generation generation = current;
        // Order here is the precedence order: agent file, role overlay, role file, agent run
        // section, role run overlay.
        List<Level> levels = new ArrayList<>(5);
        if (agentClass != null) {
            ownAgentLevel(generation, agentClass).ifPresent(levels::add);
        }
        // Role-side levels are taken from one slot snapshot under the
        // registry.
        Level runRole = null;
        if (roleClass != null) {
            Level overlay;
            synchronized (REGISTRY) {
                Slot slot = generation.overlays.get(roleClass);
                overlay = slot.level;
                runRole = slot.run;
            }
            // EMPTY is the overlay taken from a holder with no roles section; it adds nothing, so
            // it is skipped.
            if (overlay != null && overlay != Level.EMPTY) {
                levels.add(overlay);
            }
            ownRoleLevel(generation, roleClass).ifPresent(levels::add);
        }
        if (agentClass != null) {
            Level runAgent = generation.run.get(agentClass).level();
            if (runAgent != Level.EMPTY) {
                levels.add(runAgent);
            }
        }
        if (runRole != null && runRole != Level.EMPTY) {
            levels.add(runRole);
        }
        return List.copyOf(levels);
    }

    /**
     * The levels of a role class without an agent.
     */
    public static List<Level> roleLevels(Class<?> roleClass) {
        return levels(null, Objects.requireNonNull(roleClass, "roleClass"));
    }

    /**
     * A role class's own {@code @Config} file level, or empty when its
     * {@code @RoleSpec} names no file.
     */
    public static Optional<Level> ownRoleLevel(Class<?> roleClass) {
        return ownRoleLevel(current, Objects.requireNonNull(roleClass, "roleClass"));
    }

    private static Optional<Level> ownRoleLevel(Generation generation, Class<?> roleClass) {
        RoleSpec spec = roleClass.getAnnotation(RoleSpec.class);
        return spec == null || spec.config().path().isBlank()
                ? Optional.empty() : Optional.of(generation.cache.get(roleClass).level());
    }

    /**
     * An agent class's own {@code @Config} file level, or empty when its
     * {@code @AgentSpec} names no file; the agent counterpart of {@link
     * #ownRoleLevel(Class)}.
     */
    public static Optional<Level> ownAgentLevel(Class<?> agentClass) {
        return ownAgentLevel(current, Objects.requireNonNull(agentClass, "agentClass"));
    }

    private static Optional<Level> ownAgentLevel(Generation generation, Class<?> agentClass) {
        AgentSpec spec = agentClass.getAnnotation(AgentSpec.class);
        return spec == null || spec.config().path().isBlank()
                ? Optional.empty() : Optional.of(generation.cache.get(agentClass).level());
    }

    /**
     * Binds the roles an agent plays to the agent's roles sections in the
     * current generation. A role class takes one roles section per process
     * and one run file roles section per run, so every holder must give it
     * the same ones, or none.
     *
     * @return the binding handle; {@link RoleBinding#release()} it once the
     *         owning instance lives no more
     */
    public static RoleBinding bindRoles(Class<?> agentClass, String agent, Collection<Class<?>> played) {
        Objects.requireNonNull(agentClass, "agentClass");
        // The copy makes the later checks and bind() work on one stable list even if the caller's
        // collection changes.
        List<Class<?>> roles = List.copyOf(Objects.requireNonNull(played, "played"));
        // played roles must have distinct role names
        KnowledgeDeclarations.requireUniqueRoleNames(roles, agent);
        // every roles section must name a played role
        List<String> names = roles.stream()
                .map(KnowledgeDeclarations::roleName).distinct().toList();
        // Both the agent's own file and its run section must only name played roles; the check
        // reads current, while bind() reads its own snapshot.
        of(agentClass).requireKnownRoles(names);
        current.run.get(agentClass).requireKnownRoles(names);
        return bind(agentClass, roles);
    }

    /**
     * Binds one role to an agent's roles sections, without the played-role
     * checks of {@link #bindRoles}.
     *
     * @return the binding handle; {@link RoleBinding#release()} it once the
     *         owning instance lives no more
     */
    public static RoleBinding bindRole(Class<?> agentClass, Class<?> roleClass) {
        return bind(Objects.requireNonNull(agentClass, "agentClass"),
                List.of(Objects.requireNonNull(roleClass, "roleClass")));
    }

    /**
     * Binds one role used outside any agent.
     */
    public static RoleBinding bindOwnerless(Class<?> roleClass) {
        return bind(Ownerless.class, List.of(Objects.requireNonNull(roleClass, "roleClass")));
    }

    private static RoleBinding bind(Class<?> agentClass, List<Class<?>> roles) {
        bindings:
        while (true) {
            // Retry when the generation changed while its sections were read,
            // so the binding never lands in a newer generation's registry.
            Generation generation = current;
            ClassConfig config = generation.cache.get(agentClass);
            ClassConfig run = generation.run.get(agentClass);
            RoleBinding binding;
            synchronized (REGISTRY) {
                if (generation != current) {
                    continue bindings;
                }
                binding = new RoleBinding(generation, agentClass,
                        bind(generation, config, run, agentClass, roles));
            }
            return binding;
        }
    }

    /**
     * REGISTRY is reentrant for the caller, which already holds it; taking it again keeps this
     * method correct if called directly.
     */
    private static List<Class<?>> bind(Generation generation, ClassConfig config, ClassConfig run,
                                       Class<?> agentClass, List<Class<?>> roles) {
        List<Class<?>> held = new ArrayList<>(roles.size());
        synchronized (REGISTRY) {
            try {
                for (Class<?> roleClass : roles) {
                    String name = KnowledgeDeclarations.roleName(roleClass);
                    Level offered = config.role(name);
                    String where = offered == Level.EMPTY
                            ? holderName(agentClass) + " (no roles." + name + " section)"
                            : offered.where;
                    Level runOffered = run.role(name);
                    String runWhere = runOffered == Level.EMPTY
                            ? holderName(agentClass) + " (no run file roles." + name + " section)"
                            : runOffered.where;
                    Slot slot = generation.overlays.get(roleClass);
                    // Roles sections are compared by JSON content, so identical sections from
                    // different holders or files still agree.
                    if (slot.level != null && !slot.level.node.equals(offered.node)) {
                        // The first holder by insertion order is named as the conflicting side.
                        Class<?> holder = slot.holders.keySet().iterator().next();
                        throw new IllegalStateException("Role " + roleClass.getName()
                                + " is configured by " + slot.where.get(holder)
                                + " and differently by " + where + "; a role class takes"
                                + " one roles section per process, so "
                                + holderName(holder) + " and " + holderName(agentClass)
                                + " must give it the same one, or none");
                    }
                    if (slot.run != null && !slot.run.node.equals(runOffered.node)) {
                        Class<?> holder = slot.holders.keySet().iterator().next();
                        throw new IllegalStateException("Role " + roleClass.getName()
                                + " is configured by " + slot.runWhere.get(holder)
                                + " and differently by " + runWhere
                                + "; a role class takes one run file roles section per run, so "
                                + holderName(holder) + " and " + holderName(agentClass)
                                + " must give it the same one, or none");
                    }
                    // Only the first holder sets both overlays; later holders were checked to
                    // match them above, so nothing changes.
                    if (slot.level == null) {
                        slot.level = offered;
                        slot.run = runOffered;
                        // The epoch moves only when the binding changes what levels() returns;
                        // binding empty sections leaves it.
                        if (offered != Level.EMPTY || runOffered != Level.EMPTY) {
                            EPOCH.incrementAndGet();
                        }
                    }
                    // Counts are per holder class, so one agent class bound twice needs two
                    // releases before its slot entry goes.
                    slot.holders.merge(agentClass, 1, Integer::sum);
                    // putIfAbsent keeps the description from the holder's first binding for later
                    // error messages.
                    slot.where.putIfAbsent(agentClass, where);
                    slot.runWhere.putIfAbsent(agentClass, runWhere);
                    held.add(roleClass);
                }
            } catch (RuntimeException failure) {
                // release what this call already took, so a rejected binding
                // holds nothing
                release(generation, agentClass, held);
                throw failure;
            }
        }
        return held;
    }

    /**
     * Drops the counts one binding took in its generation; the slot goes
     * back to the vacant state when the last holder exits.
     */
    private static void release(Generation generation, Class<?> agentClass, List<Class<?>> held) {
        synchronized (REGISTRY) {
            for (Class<?> roleClass : held) {
                Slot slot = generation.overlays.get(roleClass);
                Integer count = slot.holders.get(agentClass);
                // A role absent from holders was never counted for this holder, or was already
                // released; it is skipped rather than driving a count below zero.
                if (count == null) {
                    continue;
                }
                if (count > 1) {
                    slot.holders.put(agentClass, count - 1);
                } else {
                    slot.holders.remove(agentClass);
                    slot.where.remove(agentClass);
                    slot.runWhere.remove(agentClass);
                }
                if (slot.holders.isEmpty()) {
                    // vacating a slot that carried declarations changes
                    // resolution, so it bumps the epoch
                    boolean declared = slot.level != Level.EMPTY || slot.run != Level.EMPTY;
                    slot.level = null;
                    slot.run = null;
                    if (declared) {
                        EPOCH.incrementAndGet();
                    }
                }
            }
        }
    }

    /**
     * One configuration layer: {@code llm} settings by field and
     * {@code knowledge} members by source name, merged over declared
     * knowledge field by field.
     */
    public static final class Level {

        /**
         * EMPTY's node is an empty object, so a holder with no roles section equals another holder
         * giving an empty section when bindings are compared.
         */
        static final Level EMPTY = new Level("", Map.of(), Map.of(),
                JsonNodeFactory.instance.objectNode(), null);

        private final String where;

        private final Map<String, Object> llm;

        /**
         * Knowledge name to its given members.
         */
        private final Map<String, Map<String, Object>> knowledge;

        /**
         * A copy of the section's JSON, compared between role bindings.
         */
        private final JsonNode node;

        /**
         * The base directory this level loads relative to, or {@code null};
         * {@link #layer} resolves relative {@code FILE} paths against it.
         */
        private final Path base;

        private Level(String where, Map<String, Object> llm, Map<String, Map<String, Object>> knowledge,
                      JsonNode node, Path base) {
            this.where = where;
            this.llm = llm;
            this.knowledge = knowledge;
            this.node = node;
            this.base = base;
        }

        /**
         * The {@code llm} settings given here, keyed by field.
         */
        public Map<String, Object> llm() {
            return llm;
        }

        /**
         * Whether this level gives any knowledge sources.
         */
        public boolean hasKnowledge() {
            return !knowledge.isEmpty();
        }

        /**
         * The source names this level gives.
         */
        public Set<String> knowledgeNames() {
            return knowledge.keySet();
        }

        /**
         * The members this level gives the named source.
         */
        public Set<String> knowledgeMembers(String name) {
            Map<String, Object> given = knowledge.get(Objects.requireNonNull(name, "name"));
            return given == null ? Set.of() : Collections.unmodifiableSet(given.keySet());
        }

        /**
         * The given knowledge layered over a declared list by name: a
         * declared entry keeps every member this level leaves out, and
         * sources not declared are appended in name order.
         *
         * @param declared the declared knowledge
         */
        public List<Knowledge> layer(List<Knowledge> declared) {
            Objects.requireNonNull(declared, "declared");
            if (knowledge.isEmpty()) {
                // With no knowledge given, the declared list is returned unchanged apart from
                // being copied into an immutable list.
                return List.copyOf(declared);
            }
            List<Knowledge> layered = new ArrayList<>(declared.size() + knowledge.size());
            Set<String> overridden = new LinkedHashSet<>();
            for (Knowledge entry : declared) {
                // Declared names are stripped before lookup because configured names are required
                // to be unpadded.
                String name = entry.name().strip();
                Map<String, Object> given = knowledge.get(name);
                // only the first declared entry of a name is layered; later
                // copies pass through as declared
                if (given != null && overridden.add(name)) {
                    layered.add(ClassConfig.knowledge(entry, name, given, base));
                } else {
                    layered.add(entry);
                }
            }
            // sources given here but not declared are appended
            new TreeMap<>(knowledge).forEach((extraName, extraGiven) -> {
                if (!overridden.contains(extraName)) {
                    layered.add(ClassConfig.knowledge(null, extraName, extraGiven, base));
                }
            });
            return List.copyOf(layered);
        }

        /**
         * Where this layer came from.
         */
        public String where() {
            return where;
        }
    }

    private static ClassConfig read(Class<?> type, Path base) {
        AgentSpec agentSpec = type.getAnnotation(AgentSpec.class);
        RoleSpec roleSpec = type.getAnnotation(RoleSpec.class);
        boolean agentFile = agentSpec != null && !agentSpec.config().path().isBlank();
        boolean roleFile = roleSpec != null && !roleSpec.config().path().isBlank();
        // A class takes its own section from one file only.
        if (agentFile && roleFile) {
            throw new IllegalStateException(type.getName() + " names a @Config file"
                    + " in both @AgentSpec and @RoleSpec; keep one");
        }
        if (!agentFile && !roleFile) {
            return NONE;
        }
        Config config = agentFile ? agentSpec.config() : roleSpec.config();
        Path file = Paths.get(config.path().strip());
        // A relative path resolves against the generation's base directory when one is set,
        // otherwise against the working directory; the result is absolute and normalized either
        // way.
        file = (base == null ? file : base.resolve(file)).toAbsolutePath().normalize();
        String source = "@Config file " + file + " of " + type.getName();
        JsonNode root = select(parse(file, config.format(), source), config.select(), source);
        requireObject(root, source);
        // An agent section may contain role sections; a role section may not
        // contain `roles`.
        requireFields(root, agentFile ? ROOT_FIELDS : ROLE_FIELDS, source);
        Level top = level(root, source, base);
        Map<String, Level> roles = new LinkedHashMap<>();
        JsonNode rolesNode = root.get("roles");
        if (rolesNode != null) {
            requireObject(rolesNode, source + " roles");
            Iterator<Map.Entry<String, JsonNode>> it = rolesNode.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> role = it.next();
                String where = source + " roles." + role.getKey();
                requireObject(role.getValue(), where);
                requireFields(role.getValue(), ROLE_FIELDS, where);
                roles.put(role.getKey(), level(role.getValue(), where, base));
            }
        }
        return new ClassConfig(source, top, Collections.unmodifiableMap(roles));
    }

    /**
     * Parses the run file's {@code Agents} section into one section per
     * agent type; duplicate object names are parse errors.
     */
    private static Map<String, ClassConfig> runSections(String source, String agents, Path base) {
        if (agents != null && !agents.isBlank()) {
            String at = "run file " + source + " Agents";
            ObjectMapper mapper = new ObjectMapper();
            // Duplicate agent keys would otherwise let the later section silently replace the
            // earlier one.
            mapper.enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION);
            JsonNode root;
            try {
                root = mapper.readTree(agents);
            } catch (IOException unparsable) {
                throw new IllegalStateException(at + " does not parse: "
                        + unparsable.getMessage(), unparsable);
            }
            requireObject(root, at);
            Map<String, ClassConfig> sections = new LinkedHashMap<>();
            Iterator<Map.Entry<String, JsonNode>> it = root.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> agent = it.next();
                String type = agent.getKey();
                String where = at + "." + type;
                // a blank or padded section name can never match a class
                // name, so reject it instead of silently ignoring the settings
                if (type.isBlank() || !type.equals(type.strip())) {
                    throw new IllegalStateException(where
                            + ": an agent type must not be blank or padded");
                }
                JsonNode node = agent.getValue();
                requireObject(node, where);
                requireFields(node, ROOT_FIELDS, where);
                Level top = level(node, where, base);
                Map<String, Level> roles = new LinkedHashMap<>();
                JsonNode rolesNode = node.get("roles");
                if (rolesNode != null) {
                    requireObject(rolesNode, where + " roles");
                    Iterator<Map.Entry<String, JsonNode>> r = rolesNode.fields();
                    while (r.hasNext()) {
                        Map.Entry<String, JsonNode> role = r.next();
                        String roleWhere = where + " roles." + role.getKey();
                        requireObject(role.getValue(), roleWhere);
                        requireFields(role.getValue(), ROLE_FIELDS, roleWhere);
                        roles.put(role.getKey(), level(role.getValue(), roleWhere, base));
                    }
                }
                sections.put(type, new ClassConfig(where, top, Collections.unmodifiableMap(roles)));
            }
            return Collections.unmodifiableMap(sections);
        }
        return Map.of();
    }

    /**
     * The run section of a class: the section resolved at activation when
     * agent types were given, otherwise the section keyed by its binary or
     * simple name. A role-only class has none, and a section keyed by its
     * binary name is an error.
     */
    private static ClassConfig runSection(Class<?> type, Generation generation) {
        Map<String, ClassConfig> runs = generation.runs;
        // The Ownerless holder never has a run section, whatever the run file keys.
        if (!runs.isEmpty() && type != Ownerless.class) {
            // resolved once, at activation
            if (generation.resolved != null) {
                // With agent types given, every match and conflict was already settled by
                // resolve(), so a class outside the run gets NONE.
                return generation.resolved.getOrDefault(type, NONE);
            }
            // without agent types there is no activation resolution: apply
            // the role rule per lookup
            if (isRoleOnly(type)) {
                // A top-level class's binary and simple names are equal, so only a nested or
                // packaged role class can be caught by a binary-name key; a simple-name key is
                // ignored for role-only classes.
                ClassConfig keyed = type.getName().equals(type.getSimpleName())
                        ? null : runs.get(type.getName());
                if (keyed != null) {
                    throw roleKeyed(keyed, type);
                }
                return NONE;
            }
            List<ClassConfig> matched = new ArrayList<>(2);
            // The set drops the simple name when it equals the binary name, so one section is
            // never counted twice.
            for (String key : new LinkedHashSet<>(List.of(type.getName(), type.getSimpleName()))) {
                ClassConfig section = runs.get(key);
                if (section != null) {
                    matched.add(section);
                }
            }
            if (matched.isEmpty()) {
                return NONE;
            }
            String simple = type.getSimpleName();
            if (!simple.equals(type.getName()) && runs.containsKey(simple)) {
                // The first class looking up a shared simple name claims it for this generation; a
                // second distinct class doing so is the ambiguity error, found lazily in lookup
                // order.
                Class<?> first = generation.claimed.putIfAbsent(simple, type);
                if (first != null && first != type) {
                    throw new IllegalStateException(runs.get(simple).source()
                            + " matches both " + first.getName() + " and "
                            + type.getName() + "; key the section by the binary name"
                            + " of the one it configures");
                }
            }
            // Keys for the binary and the simple name both present is a conflict even for a single
            // class.
            if (matched.size() > 1) {
                throw new IllegalStateException(matched.get(0).source() + " and "
                        + matched.get(1).source() + " both configure "
                        + type.getName() + "; keep one");
            }
            ClassConfig section = matched.get(0);
            requireAgentKnowledge(section, type);
            return section;
        }
        return NONE;
    }

    private static List<Document> parse(Path file, DocumentFormat format, String source) {
        // The switch covers JSON, YAML and AUTO; any other DocumentFormat constant is rejected so
        // it never falls through to JSON.
        boolean yaml = switch (format) {
            case YAML -> true;
            case JSON -> false;
            case AUTO -> {
                String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                // AUTO matches the extension case-insensitively, so .YML is YAML; every other
                // extension, including none, is parsed as JSON.
                yield name.endsWith(".yaml") || name.endsWith(".yml");
            }
            default -> throw new IllegalStateException(
                    source + ": format " + format + " is not supported; use JSON, YAML or AUTO");
        };
        ObjectMapper mapper = yaml
                ? new ObjectMapper(new YAMLFactory())
                : new ObjectMapper();
        mapper.enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION);
        try {
            String text = Files.readString(file);
            List<Document> documents = new ArrayList<>();
            if (yaml) {
                // a YAML file may hold several documents separated by `---`;
                // each is addressed by $document[n]
                try (MappingIterator<JsonNode> values =
                             mapper.readerFor(JsonNode.class).readValues(text)) {
                    while (values.hasNextValue()) {
                        documents.add(new Document(
                                "$document" + StructuralPath.index(documents.size() + 1),
                                values.nextValue()));
                    }
                }
            } else {
                JsonNode root = mapper.readTree(text);
                // A whitespace-only JSON file reads as missing or null and adds no document, which
                // then fails as empty below.
                if (root != null && !root.isMissingNode()) {
                    documents.add(new Document("$", root));
                }
            }
            if (documents.isEmpty()) {
                throw new IllegalStateException(source + " is empty");
            }
            return documents;
        } catch (IOException unreadable) {
            throw new IllegalStateException(source + " cannot be read: " + unreadable.getMessage(), unreadable);
        }
    }

    /**
     * One parsed document and the path of its root.
     */
    private record Document(String path, JsonNode node) {
    }

    /**
     * The node a selector names, or the only document when the selector is
     * blank.
     */
    private static JsonNode select(List<Document> documents, String selector, String source) {
        String path = selector.strip();
        if (path.isEmpty()) {
            // A blank selector is only unambiguous for a single document; a multi-document YAML
            // file must name one.
            if (documents.size() != 1) {
                throw new IllegalStateException(source + " holds " + documents.size()
                        + " YAML documents; select one, as in $document[1]");
            }
            return documents.get(0).node();
        }
        if (!path.startsWith("$")) {
            throw new IllegalStateException(source + ": select '" + path + "' does not start at the root $");
        }
        // Documents are searched in file order and the first match wins.
        for (Document document : documents) {
            JsonNode found = find(document.node(), document.path(), path);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalStateException(source + ": select '" + path + "' matches nothing in the file");
    }

    private static JsonNode find(JsonNode node, String path, String selector) {
        // An exact path match returns the node before any descent, so a selector naming a
        // container returns the whole container.
        if (path.equals(selector)) {
            return node;
        }
        // A subtree is descended only when its path can still lead to the selector, which keeps
        // the search from walking unrelated branches.
        if (!StructuralPath.selects(path, selector)) {
            return null;
        }
        if (node.isObject()) {
            // Declaration order makes the first match deterministic.
            Iterator<Map.Entry<String, JsonNode>> it = node.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> field = it.next();
                JsonNode found = find(field.getValue(), path + StructuralPath.property(field.getKey()), selector);
                if (found != null) {
                    return found;
                }
            }
        } else if (node.isArray()) {
            for (int index = 0; index < node.size(); index++) {
                JsonNode found = find(node.get(index), path + StructuralPath.index(index), selector);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads one section object: the typed {@code llm} tree with per-field
     * types, and the {@code knowledge} members by the {@link Knowledge} and
     * {@link Search} attribute names.
     */
    private static Level level(JsonNode node, String where, Path base) {
        Map<String, Object> llm = new LinkedHashMap<>();
        JsonNode llmNode = node.get("llm");
        if (llmNode != null) {
            String at = where + " llm";
            requireObject(llmNode, at);
            requireFields(llmNode, LLM_FIELDS.keySet(), at);
            Iterator<Map.Entry<String, JsonNode>> it = llmNode.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> field = it.next();
                JsonNode value = field.getValue();
                String kind = LLM_FIELDS.get(field.getKey());
                // A value whose JSON type does not match its LLM_FIELDS kind is an error; a number
                // is never coerced to text or back.
                if ("text".equals(kind) && value.isTextual()) {
                    llm.put(field.getKey(), value.textValue());
                } else if ("number".equals(kind) && value.isNumber()) {
                    llm.put(field.getKey(), value.numberValue());
                } else {
                    throw new IllegalStateException(at + "." + field.getKey()
                            + " must be JSON " + kind + ", not " + describe(value));
                }
            }
        }
        Map<String, Map<String, Object>> knowledge = new LinkedHashMap<>();
        JsonNode knowledgeNode = node.get("knowledge");
        if (knowledgeNode != null) {
            requireObject(knowledgeNode, where + " knowledge");
            Iterator<Map.Entry<String, JsonNode>> it = knowledgeNode.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> entry = it.next();
                String name = entry.getKey();
                String at = where + " knowledge." + name;
                // the name is the layering key: padding would never match a
                // declared source
                if (name.isBlank() || !name.equals(name.strip())) {
                    throw new IllegalStateException(at
                            + ": a knowledge name must not be blank or padded");
                }
                knowledge.put(name, members(entry.getValue(), at));
            }
        }
        return new Level(where, Collections.unmodifiableMap(llm),
                Map.copyOf(knowledge), node.deepCopy(), base);
    }

    private static Map<String, Object> members(JsonNode entry, String where) {
        requireObject(entry, where);
        // the key is the source name; a name field would be a second identity
        if (entry.has("name")) {
            throw new IllegalStateException(where
                    + ": an entry takes its name from its key; remove the name field");
        }
        Map<String, Object> given = new LinkedHashMap<>();
        Iterator<Map.Entry<String, JsonNode>> it = entry.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> field = it.next();
            Method member = KNOWLEDGE_MEMBERS.get(field.getKey());
            if (member == null) {
                throw new IllegalStateException(where + ": unknown field '" + field.getKey()
                        + "'; known: " + new TreeMap<>(KNOWLEDGE_MEMBERS).keySet());
            }
            String at = where + "." + field.getKey();
            JsonNode value = field.getValue();
            if (member.getName().equals("search")) {
                given.put("search", searchMembers(value, at));
            } else if (LIST_MEMBERS.contains(member.getName())) {
                given.put(member.getName(), list(value, member.getReturnType(), at));
            } else if (member.getReturnType().isArray()) {
                given.put(member.getName(), single(value, member.getReturnType(), at));
            } else {
                given.put(member.getName(), scalar(value, member.getReturnType(), at));
            }
        }
        return Map.copyOf(given);
    }

    private static Map<String, Object> searchMembers(JsonNode search, String where) {
        requireObject(search, where);
        Map<String, Object> given = new LinkedHashMap<>();
        Iterator<Map.Entry<String, JsonNode>> it = search.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> field = it.next();
            Method member = SEARCH_MEMBERS.get(field.getKey());
            if (member == null) {
                throw new IllegalStateException(where + ": unknown field '" + field.getKey()
                        + "'; known: " + new TreeMap<>(SEARCH_MEMBERS).keySet());
            }
            given.put(member.getName(),
                    single(field.getValue(), member.getReturnType(), where + "." + field.getKey()));
        }
        return Map.copyOf(given);
    }

    /** An array member written as a single value: a one-element array of the member's type. */
    private static Object single(JsonNode value, Class<?> arrayType, String where) {
        // A list here would be silently narrowed, so it is rejected; only LIST_MEMBERS take
        // several values.
        if (value.isArray()) {
            throw new IllegalStateException(where + " takes one value, not a list");
        }
        Object array = Array.newInstance(arrayType.getComponentType(), 1);
        Array.set(array, 0, scalar(value, arrayType.getComponentType(), where));
        return array;
    }

    private static Object list(JsonNode value, Class<?> arrayType, String where) {
        if (!value.isArray()) {
            throw new IllegalStateException(where + " must be a JSON list, not " + describe(value));
        }
        // An empty JSON list yields an empty array, which overrides the declared entry's values
        // rather than leaving them.
        Object array = Array.newInstance(arrayType.getComponentType(), value.size());
        for (int i = 0; i < value.size(); i++) {
            Array.set(array, i, scalar(value.get(i), arrayType.getComponentType(), where + "[" + i + "]"));
        }
        return array;
    }

    private static Object scalar(JsonNode value, Class<?> type, String where) {
        if (value.isNull()) {
            throw new IllegalStateException(where + " is null; leave the field out to unset it");
        }
        if (type == String.class && value.isTextual()) {
            return value.textValue();
        }
        if (type == boolean.class && value.isBoolean()) {
            return value.booleanValue();
        }
        // canConvertToInt rejects integers outside the int range instead of truncating them; a
        // fractional number is rejected by isIntegralNumber.
        if (type == int.class && value.isIntegralNumber() && value.canConvertToInt()) {
            return value.intValue();
        }
        // Any JSON number, integral or not, is accepted for a double member.
        if (type == double.class && value.isNumber()) {
            return value.doubleValue();
        }
        if (type.isEnum() && value.isTextual()) {
            // exact constant name match
            for (Object constant : type.getEnumConstants()) {
                // Matching is case-sensitive on the constant name; there is no fallback to a
                // lower-case or trimmed form.
                if (((Enum<?>) constant).name().equals(value.textValue())) {
                    return constant;
                }
            }
            throw new IllegalStateException(where + ": '" + value.textValue()
                    + "' is not one of " + Arrays.toString(type.getEnumConstants()));
        }
        String expected = type == int.class ? "a whole number"
                : type == double.class ? "a number"
                : type == boolean.class ? "true or false"
                : type.isEnum() ? "a constant name" : "text";
        throw new IllegalStateException(where + " must be " + expected + ", not " + describe(value));
    }

    private static void requireObject(JsonNode node, String where) {
        if (node == null || !node.isObject()) {
            throw new IllegalStateException(where + " must be an object, not "
                    + (node == null ? "absent" : describe(node)));
        }
    }

    /**
     * Every object key is checked against the allowed set, and a field present but null is
     * rejected as well; checking happens before any value is read.
     */
    private static void requireFields(JsonNode node, Set<String> known, String where) {
        Iterator<Map.Entry<String, JsonNode>> it = node.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> field = it.next();
            if (!known.contains(field.getKey())) {
                // an LLM setting written at section level belongs under llm
                String hint = known.contains("llm") && LLM_FIELDS.containsKey(field.getKey())
                        ? "; an LLM setting goes under llm, as {\"llm\": {\""
                        + field.getKey() + "\": ...}}" : "";
                throw new IllegalStateException(where + ": unknown field '" + field.getKey()
                        + "'; known: " + new TreeSet<>(known) + hint);
            }
            // an explicit null would silently drop the field, so it is an error
            if (field.getValue().isNull()) {
                throw new IllegalStateException(where + "." + field.getKey()
                        + " is null; leave the field out to unset it");
            }
        }
    }

    private static String describe(JsonNode value) {
        return value.getNodeType().name().toLowerCase(Locale.ROOT) + " " + value;
    }

    private static Map<String, Method> members(Class<? extends Annotation> type) {
        Map<String, Method> members = new LinkedHashMap<>();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getParameterCount() == 0 && !Modifier.isStatic(method.getModifiers())) {
                members.put(method.getName(), method);
            }
        }
        // The source name is carried by the knowledge key, never by a member, so "name" is dropped
        // from the accepted field set.
        members.remove("name");
        return Map.copyOf(members);
    }

    /**
     * The layered entry carrying this level's given members; omitted members are taken from the base.
     */
    private static Knowledge knowledge(Knowledge base, String name, Map<String, Object> given, Path directory) {
        Map<String, Object> values = new LinkedHashMap<>(given);
        values.put("name", name);
        // a relative path resolves against the level's directory, but only
        // for a FILE source; other source types keep the path as written
        if (directory != null && values.get("path") instanceof String path) {
            // The effective type decides whether the path is a file path: the type given here
            // wins, then the base entry's type, then the annotation default.
            Object type = values.containsKey("type") ? values.get("type")
                    : base != null ? base.type() : KNOWLEDGE_MEMBERS.get("type").getDefaultValue();
            Optional<Path> relative = relativePath(path);
            // Only a FILE source with a relative path is rebased; an absolute, blank or unparsable
            // path is kept as written.
            if (type == Knowledge.Type.FILE && relative.isPresent()) {
                values.put("path", directory.resolve(relative.get()).normalize().toString());
            }
        }
        // search members layer over the base entry's single search spec
        Object search = values.get("search");
        if (search != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> searchGiven = (Map<String, Object>) search;
            // Search fields layer over the base entry only when it declares exactly one search
            // spec; with none or several they layer over the Search defaults.
            Search searchBase = base != null && base.search().length == 1 ? base.search()[0] : null;
            values.put("search", new Search[] {annotation(Search.class, searchBase, searchGiven)});
        }
        // Only the first element of the given use array decides which inherited members survive.
        if (base != null && given.get("use") instanceof Knowledge.Use[] use) {
            // A base with no use counts as SEARCH, so a change of use is judged against that.
            Knowledge.Use below = base.use().length == 0 ? Knowledge.Use.SEARCH : base.use()[0];
            // a changed use clears the inherited maxTokens and search unless
            // they are given here or the use change keeps them
            if (!given.containsKey("maxTokens")
                    && !KnowledgeDeclarations.keepsMaxTokens(below, use[0])) {
                // An empty array clears the inherited maxTokens, since annotation() would
                // otherwise copy the base's value.
                values.put("maxTokens", new int[0]);
            }
            if (!given.containsKey("search")
                    && !KnowledgeDeclarations.keepsSearch(below, use[0])) {
                values.put("search", new Search[0]);
            }
        }
        return annotation(Knowledge.class, base, values);
    }

    /**
     * A relative path literal, or empty for a blank, unparsable or absolute path.
     */
    private static Optional<Path> relativePath(String path) {
        if (path.isBlank()) {
            return Optional.empty();
        }
        try {
            Path parsed = Paths.get(path.strip());
            return parsed.isAbsolute() ? Optional.empty() : Optional.of(parsed);
        } catch (InvalidPathException unparsable) {
            return Optional.empty();
        }
    }

    /**
     * An annotation instance whose members are the given ones where
     * {@code given} names them, the base's where it does not, and the
     * annotation defaults without a base.
     */
    private static <A extends Annotation> A annotation(Class<A> type, A base, Map<String, Object> given) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Method member : type.getDeclaredMethods()) {
            if (member.getParameterCount() == 0 && !Modifier.isStatic(member.getModifiers())) {
                Object value = given.containsKey(member.getName()) ? given.get(member.getName())
                        : base != null ? invoke(member, base) : member.getDefaultValue();
                // A member with no given value, no base and no default cannot form a valid
                // annotation, so it is rejected here rather than at proxy read.
                if (value == null) {
                    throw new IllegalStateException("@" + type.getSimpleName() + "." + member.getName()
                            + " has no value");
                }
                values.put(member.getName(), value);
            }
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                new Values(type, Map.copyOf(values))));
    }

    private static Object invoke(Method member, Annotation target) {
        try {
            return member.invoke(target);
        } catch (IllegalAccessException | InvocationTargetException unreadable) {
            throw new IllegalStateException("Cannot read @" + member.getDeclaringClass().getSimpleName()
                    + "." + member.getName(), unreadable);
        }
    }

    /**
     * The proxy's state: the members by name, with arrays never shared.
     */
    private record Values(Class<? extends Annotation> type, Map<String, Object> values) implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (method.getParameterCount() == 1 && name.equals("equals")) {
                return equalTo(args[0]);
            }
            if (method.getParameterCount() == 0) {
                switch (name) {
                    case "hashCode" -> {
                        return hash();
                    }
                    case "toString" -> {
                        return text();
                    }
                    case "annotationType" -> {
                        return type;
                    }
                    default -> {
                        if (values.containsKey(name)) {
                            return copy(values.get(name));
                        }
                    }
                }
            }
            // Any member this handler does not hold, or an unexpected signature, fails loudly
            // instead of returning null.
            throw new UnsupportedOperationException(method.toString());
        }

        private boolean equalTo(Object other) {
            if (!type.isInstance(other)) {
                return false;
            }
            for (Map.Entry<String, Object> member : values.entrySet()) {
                Object theirs;
                try {
                    // The other side is read through the annotation interface, so it works against
                    // a real annotation instance as well as another proxy of this handler.
                    theirs = type.getMethod(member.getKey()).invoke(other);
                } catch (ReflectiveOperationException unreadable) {
                    return false;
                }
                // deepEquals compares array members by content, matching the deep hash above so
                // equal annotations hash alike.
                if (!Objects.deepEquals(member.getValue(), theirs)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * The annotation-instance hash: {@code sum of (127 * name.hashCode ^ value.hashCode)} — deep array hashes
         * for array members, matching the content equality the proxy implements.
         */
        private int hash() {
            int hash = 0;
            for (Map.Entry<String, Object> member : values.entrySet()) {
                // Multiplication binds tighter than xor, so each term is (127 * name hash) xor
                // value hash, the order the Annotation hashCode contract uses; summing makes the
                // result independent of map iteration order.
                hash += 127 * member.getKey().hashCode() ^ valueHash(member.getValue());
            }
            return hash;
        }

        private String text() {
            StringBuilder text = new StringBuilder("@").append(type.getName()).append('(');
            String separator = "";
            // sorted by member name
            for (Map.Entry<String, Object> member : new TreeMap<>(values).entrySet()) {
                Object value = member.getValue();
                text.append(separator).append(member.getKey()).append('=')
                        .append(value.getClass().isArray() ? Arrays.deepToString(new Object[] {value}).replaceAll("^\\[|]$", "")
                                : value);
                separator = ", ";
            }
            return text.append(')').toString();
        }

        private static int valueHash(Object value) {
            if (!value.getClass().isArray()) {
                return value.hashCode();
            }
            // deep hash of the array itself, works for primitive arrays too
            return Arrays.deepHashCode(new Object[] {value}) - 31;
        }

        /**
         * Every read of an array member returns a fresh copy, so a caller mutating the result
         * cannot change the proxy's stored value or what later reads, equals and hashCode see.
         */
        private static Object copy(Object value) {
            if (!value.getClass().isArray()) {
                return value;
            }
            int length = Array.getLength(value);
            Object copy = Array.newInstance(value.getClass().getComponentType(), length);
            // The copy is shallow: a Search[] shares its proxy elements, which are themselves
            // immutable through this same handler.
            System.arraycopy(value, 0, copy, 0, length);
            return copy;
        }
    }
}
