package com.zalsavan.rag;

import com.zalsavan.actions.ActionDiscovery;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.AgentSpec;
import com.zalsavan.annotations.ClassConfig;
import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.KnowledgePolicy;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.Search;
import com.zalsavan.enums.ActionType;
import com.zalsavan.metadata.ActionMetadata;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The rules of knowledge declarations, shared by every path that reads them.
 *
 * <p>Whether a unit declares knowledge at all is {@link #declaresKnowledge}.
 * What a unit declares ({@link #declared}) reads both declaration levels — a
 * {@link RoleSpec} carries documents of the unit, an {@link AgentSpec} adds chat
 * knowledge — and rejects a name declared twice. What an action uses
 * ({@link #forAction}) overlays the action on that declaration.
 */
public final class KnowledgeDeclarations {

    private KnowledgeDeclarations() {
    }

    /**
     * The knowledge declared by the host's {@link RoleSpec} and {@link AgentSpec},
     * with their configuration levels layered on. Chat has at most one
     * {@link Knowledge.Type#MEMORY} source.
     *
     * @throws IllegalStateException when a name repeats, a role declares a
     *         {@code MEMORY} source, chat declares two, a policy is invalid, or
     *         search settings conflict
     */
    public static List<KnowledgeEntry> declared(Class<?> host) {
        Objects.requireNonNull(host, "host");
        RoleSpec role = host.getAnnotation(RoleSpec.class);
        AgentSpec spec = host.getAnnotation(AgentSpec.class);
        String roleWhere = "@RoleSpec on " + host.getName() + configured(host, role, null);
        String agentWhere = "@AgentSpec on " + host.getName() + configured(host, null, spec);
        String where = where(host);
        List<Knowledge> roleDeclarations = roleKnowledgeOf(host, role);
        List<Knowledge> declarations = new ArrayList<>(roleDeclarations);
        declarations.addAll(agentKnowledgeOf(host, spec));
        List<KnowledgeEntry> entries = new ArrayList<>(declarations.size());
        Set<String> names = new LinkedHashSet<>();
        for (Knowledge declaration : declarations) {
            // Entries are added in declaration order, role first, so an index below the role count
            // marks a role declaration; this holds only because every pass either adds one entry
            // or throws.
            boolean roleDeclaration = entries.size() < roleDeclarations.size();
            String declaredOn = roleDeclaration ? roleWhere : agentWhere;
            String name = requireName(declaration, declaredOn);
            // Names are compared after stripping, so " docs" and "docs" count as one name and the
            // second is rejected.
            if (!names.add(name)) {
                throw new IllegalStateException(where + " declares knowledge '" + name + "' twice");
            }
            requireSingleValues(declaration, declaredOn);
            if (roleDeclaration && declaration.type() == Knowledge.Type.MEMORY) {
                throw new IllegalStateException(declaredOn + ": knowledge '" + name
                        + "' has type MEMORY, which is chat knowledge; declare it on @AgentSpec");
            }
            entries.add(entry(source(declaration, declaredOn), use(declaration), maxTokens(declaration), search(declaration), declaredOn));
        }
        if (role != null) {
            requirePolicies(role.knowledgePolicy(), role.knowledge(), roleDeclarations, roleWhere);
        }
        if (spec != null) {
            requirePolicies(spec.knowledgePolicy(), spec.knowledge(),
                    declarations.subList(roleDeclarations.size(), declarations.size()), agentWhere);
        }
        // The one-MEMORY rule covers only chat scope, so a disabled MEMORY source or one with a
        // use other than SEARCH or DIRECT does not count toward the limit.
        requireOneMemory(chatScope(entries), where);
        // The result is discarded; the call only validates, throwing when merged search settings
        // conflict or fail to build.
        mergedSearchByKind(entries, where);
        return List.copyOf(entries);
    }

    /**
     * Chat knowledge with {@code overrides} laid over the host's own: an override
     * replaces the declared entry of its name, a new name is added. A MEMORY
     * override may not take the name of a {@link RoleSpec} document.
     *
     * @throws IllegalStateException as {@link #declared(Class)}, and when
     *         overrides give two entries one name or a MEMORY entry replaces a
     *         role document
     */
    public static List<KnowledgeEntry> declared(Class<?> host,
                                                List<KnowledgeEntry> overrides, String overridesWhere) {
        Objects.requireNonNull(host, "host");
        Objects.requireNonNull(overrides, "overrides");
        Objects.requireNonNull(overridesWhere, "overridesWhere");
        AgentSpec spec = host.getAnnotation(AgentSpec.class);
        // Without an AgentSpec the host has no chat knowledge of its own, so its RoleSpec
        // documents are not read as a base here, and overrides start from an empty map.
        List<KnowledgeEntry> base = spec == null ? List.of() : declared(host);
        // With no overrides the base comes back unchanged, already checked by declared(host).
        if (overrides.isEmpty()) {
            return base;
        }
        RoleSpec role = host.getAnnotation(RoleSpec.class);
        Set<String> roleNames = new LinkedHashSet<>();
        if (spec != null) {
            // Role names are collected only when the host has an AgentSpec, because only then can
            // an override replace a role entry held in the base.
            roleKnowledgeOf(host, role).forEach(declaration -> roleNames.add(declaration.name().strip()));
        }
        Map<String, KnowledgeEntry> byName = new LinkedHashMap<>();
        // Entries from declared(host) already have unique names, so put never drops a base entry
        // here.
        base.forEach(entry -> byName.put(entry.name(), entry));
        Set<String> given = new LinkedHashSet<>();
        for (KnowledgeEntry override : overrides) {
            String name = Objects.requireNonNull(override, "override").name();
            if (!given.add(name)) {
                throw new IllegalStateException(overridesWhere + " gives knowledge '" + name + "' twice");
            }
            if (roleNames.contains(name) && isMemory(override)) {
                throw new IllegalStateException(overridesWhere + ": knowledge '" + name
                        + "' has type MEMORY, which is chat knowledge, and replaces the @RoleSpec knowledge of "
                        + host.getName() + "; give it a name of its own");
            }
            // Replacing a key in a LinkedHashMap keeps its first position, so an override sits
            // where the declared entry was, and a new name goes at the end.
            byName.put(name, override);
        }
        List<KnowledgeEntry> entries = List.copyOf(byName.values());
        // The checks run again on the merged list, since overrides can add a second MEMORY source
        // or bring a search setting that conflicts with a declared one.
        String where = where(host, overridesWhere);
        requireOneMemory(chatScope(entries), where);
        mergedSearchByKind(entries, where);
        return entries;
    }

    /**
     * The policy for {@code name}, taken from the level — role first, then agent —
     * that both gives the policy and declares the name; empty otherwise.
     */
    public static Optional<KnowledgePolicy> policy(Class<?> host, String name) {
        Objects.requireNonNull(host, "host");
        Objects.requireNonNull(name, "name");
        RoleSpec role = host.getAnnotation(RoleSpec.class);
        if (role != null) {
            Optional<KnowledgePolicy> found = policyNamed(role.knowledgePolicy(), name);
            // A policy counts only at the level that also declares the name; a role policy for a
            // name that only the agent declares falls through to the agent level.
            if (found.isPresent() && declaresName(roleKnowledgeOf(host, role), name)) {
                return found;
            }
        }
        AgentSpec spec = host.getAnnotation(AgentSpec.class);
        if (spec != null) {
            Optional<KnowledgePolicy> found = policyNamed(spec.knowledgePolicy(), name);
            if (found.isPresent()
                    && declaresName(agentKnowledgeOf(host, spec), name)) {
                return found;
            }
        }
        return Optional.empty();
    }

    private static Optional<KnowledgePolicy> policyNamed(KnowledgePolicy[] policies, String name) {
        return Arrays.stream(policies).filter(policy -> policy.source().strip().equals(name)).findFirst();
    }

    private static boolean declaresName(List<Knowledge> declarations, String name) {
        return declarations.stream().anyMatch(declaration -> declaration.name().strip().equals(name));
    }

    /**
     * A level's {@link KnowledgePolicy} rules: each policy names a declared source,
     * one policy per source, and WHEN_CONFIGURED applies only to a non-DIRECT FILE
     * source with a compiled path.
     */
    private static void requirePolicies(
            KnowledgePolicy[] policies, Knowledge[] compiled, List<Knowledge> declarations, String where) {
        // With no policies there is nothing to check, and the layered declarations are left
        // unread.
        if (policies.length == 0) {
            return;
        }
        Map<String, Knowledge> byName = new LinkedHashMap<>();
        // Policies match against the layered declarations, but the blank-path check below reads
        // the compiled annotation, so a path added only by configuration does not satisfy
        // WHEN_CONFIGURED.
        declarations.forEach(declared -> byName.put(declared.name().strip(), declared));
        Set<String> governed = new HashSet<>();
        for (KnowledgePolicy policy : policies) {
            String name = policy.source().strip();
            Knowledge declaration = byName.get(name);
            if (declaration == null) {
                throw new IllegalStateException(where + " gives a knowledge policy for '"
                        + name + "', which its knowledge does not declare");
            }
            if (!governed.add(name)) {
                throw new IllegalStateException(where + " gives knowledge '" + name
                        + "' two policies");
            }
            if (policy.presence() == KnowledgePolicy.Presence.WHEN_CONFIGURED) {
                if (declaration.type() != Knowledge.Type.FILE) {
                    throw new IllegalStateException(where + ": knowledge '" + name
                            + "' has presence WHEN_CONFIGURED, which applies to a FILE source only");
                }
                if (use(declaration) == Knowledge.Use.DIRECT) {
                    throw new IllegalStateException(where + ": knowledge '" + name
                            + "' has presence WHEN_CONFIGURED and use DIRECT; a DIRECT source is"
                            + " prompt text and must load");
                }
                // Only a compiled entry with the same name and a blank path fails; if no compiled
                // entry has that name, the check passes.
                boolean blankCompiledPath = Arrays.stream(compiled)
                        .anyMatch(knowledge -> knowledge.name().strip().equals(name) && knowledge.path().isBlank());
                if (blankCompiledPath) {
                    throw new IllegalStateException(where + ": knowledge '" + name
                            + "' has presence WHEN_CONFIGURED and no compiled path; WHEN_CONFIGURED"
                            + " needs a compiled path for a configuration to move");
                }
            }
        }
    }

    /** Chat searches at most one MEMORY source. */
    private static void requireOneMemory(List<KnowledgeEntry> chat, String where) {
        List<String> memory = chat.stream()
                .filter(KnowledgeDeclarations::isMemory)
                .map(KnowledgeEntry::name)
                .toList();
        if (memory.size() > 1) {
            throw new IllegalStateException(where + ": chat has MEMORY knowledge " + memory
                    + "; chat searches at most one MEMORY knowledge");
        }
    }

    /**
     * Validates the merged search settings of the entries. When MEMORY sits beside
     * other SEARCH sources in chat, MEMORY and the rest are merged separately.
     */
    private static void mergedSearchByKind(List<KnowledgeEntry> entries, String where) {
        if (!memoryBesideSearch(entries)) {
            mergedSearch(entries, where, RetrievalConfig::builder);
            return;
        }
        // MEMORY settings are merged apart from the other SEARCH sources, so a setting on MEMORY
        // may differ from the same setting on a document without a conflict.
        mergedSearch(entries.stream().filter(entry -> !isMemory(entry)).toList(),
                where, RetrievalConfig::builder);
        mergedSearch(entries.stream().filter(KnowledgeDeclarations::isMemory).toList(),
                where, RetrievalConfig::builder);
    }

    private static boolean memoryBesideSearch(List<KnowledgeEntry> entries) {
        List<KnowledgeEntry> search = chatScope(entries).stream()
                .filter(entry -> entry.use() == Knowledge.Use.SEARCH)
                .toList();
        // This is true only for a mix: at least one MEMORY and at least one non-MEMORY SEARCH
        // entry in chat scope. All MEMORY, or none, is false.
        return search.stream().anyMatch(KnowledgeDeclarations::isMemory)
                && !search.stream().allMatch(KnowledgeDeclarations::isMemory);
    }

    /**
     * Checks an action's own {@code @Knowledge}: the entries carry names and may
     * set only use, maxTokens and search.
     *
     * @throws IllegalStateException when the action is neither {@code LLM} nor
     *         {@code LOCAL}, sets a source member, names one source twice, gives
     *         more than one value for a member, or sets an invalid dedupeThreshold
     */
    public static void validateAction(Method method) {
        Objects.requireNonNull(method, "method");
        Knowledge[] named = actionKnowledge(method);
        if (named.length == 0) {
            return;
        }
        String where = where(method);
        // getAnnotation is not null here, because a non-empty knowledge array can only come from
        // an ActionSpec.
        ActionType type = method.getAnnotation(ActionSpec.class).type();
        if (type != ActionType.LLM && type != ActionType.LOCAL) {
            throw new IllegalStateException(where + " is a " + type
                    + " action; knowledge is valid on LLM and LOCAL actions only");
        }
        Set<String> names = new LinkedHashSet<>();
        for (Knowledge entry : named) {
            String name = requireName(entry, where);
            if (!names.add(name)) {
                throw new IllegalStateException(where + " names knowledge '" + name + "' twice");
            }
            List<String> set = sourceMembersSet(entry);
            // Source members must stay at their defaults; any change, even one that names the same
            // source, is rejected, because the source comes from the declaration.
            if (!set.isEmpty()) {
                throw new IllegalStateException(where + ": knowledge '" + name
                        + "' sets " + String.join(", ", set) + "; an action may set only use, maxTokens"
                        + " and search. Declare the source in @RoleSpec or @AgentSpec.");
            }
            requireSingleValues(entry, where);
            // Every Search element is checked, but requireSingleValues above has already allowed
            // at most one.
            requireConsistentSearch(entry, where);
        }
    }

    /** Rejects a dedupeThreshold outside [0.0, 1.0] when deduplicate is set. */
    private static void requireConsistentSearch(Knowledge entry, String where) {
        for (Search search : entry.search()) {
            SearchSettings settings = SearchSettings.of(search);
            // An unset threshold is read as 0.0, which passes; the range is enforced only when
            // deduplicate is true.
            double threshold = settings.dedupeThreshold().orElse(0.0);
            if (settings.deduplicate().orElse(false)
                    && (!Double.isFinite(threshold) || threshold < 0.0 || threshold > 1.0)) {
                throw new IllegalStateException(where + ": knowledge '" + entry.name().strip()
                        + "' sets search.dedupeThreshold " + threshold
                        + "; it must be between 0.0 and 1.0");
            }
        }
    }

    /**
     * The action's {@code @Knowledge} entries resolved against the available
     * entries, and the one search they merge into. Empty when the action names no
     * knowledge.
     */
    public static KnowledgeSelection forAction(Method method, List<KnowledgeEntry> available) {
        return forAction(method, available, Map.of());
    }

    /**
     * As {@link #forAction(Method, List)}, except that names given in
     * {@code actionKnowledge} for the method replace its {@code @Knowledge}
     * annotation.
     *
     * @throws IllegalStateException as {@link #forAction(Method, List)}, and when
     *         a name is undeclared or resolves to MEMORY knowledge
     */
    public static KnowledgeSelection forAction(
            Method method, List<KnowledgeEntry> available, Map<String, List<String>> actionKnowledge) {
        Objects.requireNonNull(method, "method");
        Objects.requireNonNull(available, "available");
        Objects.requireNonNull(actionKnowledge, "actionKnowledge");
        // Configured names are keyed by the method's simple name, so overloads with that name
        // share one entry.
        List<String> given = actionKnowledge.get(method.getName());
        if (given != null) {
            // A configured list, even an empty one, replaces the annotation fully; the
            // annotation's use, maxTokens and search are then not applied.
            return forActionNames(method, given, available);
        }
        Knowledge[] named = actionKnowledge(method);
        if (named.length == 0) {
            return KnowledgeSelection.EMPTY;
        }
        // validateAction runs before resolution, so a malformed annotation is reported before any
        // missing name.
        validateAction(method);
        String where = where(method);
        Map<String, KnowledgeEntry> byName = byName(available);
        List<KnowledgeEntry> entries = new ArrayList<>(named.length);
        for (Knowledge entry : named) {
            KnowledgeEntry role = inReach(entry.name().strip(), byName, where);
            entries.add(overlay(role, entry, where));
        }
        // The GRAPH check runs on the overlaid entries, since an action can name GRAPH only
        // through a declared entry.
        requireGraphAlone(entries, where);
        return select(entries, where);
    }

    /**
     * The configured knowledge names of one action, resolved to the available
     * entries as they are. An empty list selects nothing.
     */
    private static KnowledgeSelection forActionNames(
            Method method, List<String> names, List<KnowledgeEntry> available) {
        if (names.isEmpty()) {
            return KnowledgeSelection.EMPTY;
        }
        String where = where(method) + " via actionKnowledge";
        ActionSpec spec = method.getAnnotation(ActionSpec.class);
        // A method without an ActionSpec is treated as LOCAL, so configured names are accepted for
        // it.
        ActionType type = spec == null ? ActionType.LOCAL : spec.type();
        if (type != ActionType.LLM && type != ActionType.LOCAL) {
            throw new IllegalStateException(where + ": the action is a " + type
                    + " action; knowledge is valid on LLM and LOCAL actions only");
        }
        Map<String, KnowledgeEntry> byName = byName(available);
        Set<String> seen = new LinkedHashSet<>();
        List<KnowledgeEntry> entries = new ArrayList<>(names.size());
        for (String given : names) {
            String name = Objects.requireNonNull(given, "entry name").strip();
            if (name.isEmpty()) {
                throw new IllegalStateException(where + " names knowledge with a blank name");
            }
            if (!seen.add(name)) {
                throw new IllegalStateException(where + " names knowledge '" + name + "' twice");
            }
            entries.add(inReach(name, byName, where));
        }
        requireGraphAlone(entries, where);
        return select(entries, where);
    }

    private static Map<String, KnowledgeEntry> byName(List<KnowledgeEntry> available) {
        Map<String, KnowledgeEntry> byName = new LinkedHashMap<>();
        // Later entries win on a repeated name; in validate, an outer entry replaces a declared
        // entry of the same name.
        available.forEach(entry -> byName.put(entry.name(), entry));
        return byName;
    }

    /**
     * The declared entry an action names; an undeclared name and MEMORY knowledge
     * are rejected.
     */
    private static KnowledgeEntry inReach(String name, Map<String, KnowledgeEntry> byName, String where) {
        KnowledgeEntry role = byName.get(name);
        if (role == null) {
            throw new IllegalStateException(where + " names knowledge '" + name
                    + "', which is not declared; declared: " + byName.keySet());
        }
        if (isMemory(role)) {
            throw new IllegalStateException(where + " names MEMORY knowledge '" + name
                    + "'; MEMORY is chat knowledge the application supplies at runtime,"
                    + " and no action searches it");
        }
        return role;
    }

    /**
     * {@link #forAction}'s result, or empty when the action names knowledge that
     * the available entries do not contain.
     */
    public static Optional<KnowledgeSelection> forActionIfResolvable(
            Method method, List<KnowledgeEntry> available) {
        return forActionIfResolvable(method, available, Map.of());
    }

    /** As {@link #forActionIfResolvable(Method, List)}, with configured action knowledge names. */
    public static Optional<KnowledgeSelection> forActionIfResolvable(
            Method method, List<KnowledgeEntry> available, Map<String, List<String>> actionKnowledge) {
        Objects.requireNonNull(method, "method");
        Objects.requireNonNull(available, "available");
        Objects.requireNonNull(actionKnowledge, "actionKnowledge");
        // This check is done first so a missing name gives an empty result, but forAction can
        // still throw for MEMORY, a GRAPH mix or a setting conflict.
        Set<String> reach = new LinkedHashSet<>();
        available.forEach(entry -> reach.add(entry.name()));
        List<String> given = actionKnowledge.get(method.getName());
        List<String> named = given != null ? given
                : Arrays.stream(actionKnowledge(method)).map(entry -> entry.name().strip()).toList();
        for (String name : named) {
            // A null configured name counts as unresolvable here rather than failing the null
            // check in forActionNames.
            if (name == null || !reach.contains(name.strip())) {
                return Optional.empty();
            }
        }
        return Optional.of(forAction(method, available, actionKnowledge));
    }

    /**
     * The entries as one selection with their merged search. Empty entries select
     * nothing.
     *
     * @throws IllegalStateException when the merge conflicts
     */
    public static KnowledgeSelection select(List<KnowledgeEntry> entries, String where) {
        Objects.requireNonNull(entries, "entries");
        if (entries.isEmpty()) {
            return KnowledgeSelection.EMPTY;
        }
        // The fixed defaults come from RetrievalConfig.builder, not chatSearchDefaults; the
        // overload below takes a different starting builder.
        return new KnowledgeSelection(entries, mergedSearch(entries, where, RetrievalConfig::builder));
    }

    /**
     * As {@link #select(List, String)}, starting the merged search from the
     * builder {@code defaults} supplies.
     */
    public static KnowledgeSelection select(
            List<KnowledgeEntry> entries, String where, Supplier<RetrievalConfig.Builder> defaults) {
        Objects.requireNonNull(entries, "entries");
        Objects.requireNonNull(defaults, "defaults");
        if (entries.isEmpty()) {
            return KnowledgeSelection.EMPTY;
        }
        return new KnowledgeSelection(entries, mergedSearch(entries, where, defaults));
    }

    /**
     * Resolves every discovered action of {@code host} against its declared
     * knowledge plus {@code outer}, as {@link #forAction} resolves them.
     *
     * @throws IllegalStateException as {@link #forAction} resolves it
     */
    public static void validate(Class<?> host, List<KnowledgeEntry> outer) {
        validate(host, outer, Map.of());
    }

    /** As {@link #validate(Class, List)}, with configured action knowledge names. */
    public static void validate(
            Class<?> host, List<KnowledgeEntry> outer, Map<String, List<String>> actionKnowledge) {
        Objects.requireNonNull(outer, "outer");
        Objects.requireNonNull(actionKnowledge, "actionKnowledge");
        // declared(host) goes first, so an outer entry with the same name replaces the declared
        // one when byName is built.
        List<KnowledgeEntry> inherited = new ArrayList<>(declared(host));
        inherited.addAll(outer);
        for (ActionMetadata action : ActionDiscovery.discoverActions(host).getActions()) {
            Method method = action.getMethod();
            // Discovered actions with no Method are skipped because there is no annotation or
            // method name to resolve.
            if (method != null) {
                forAction(method, inherited, actionKnowledge);
            }
        }
    }

    /** Whether the method's {@code @ActionSpec} names any knowledge. */
    public static boolean hasKnowledge(Method method) {
        return actionKnowledge(Objects.requireNonNull(method, "method")).length > 0;
    }

    /** As {@link #hasKnowledge(Method)}, with configured names taking precedence. */
    public static boolean hasKnowledge(Method method, Map<String, List<String>> actionKnowledge) {
        Objects.requireNonNull(method, "method");
        List<String> given = Objects.requireNonNull(actionKnowledge, "actionKnowledge").get(method.getName());
        // An empty configured list means no knowledge, even when the annotation names some.
        return given != null ? !given.isEmpty() : hasKnowledge(method);
    }

    /** Whether the role, the agent or any discovered action of the host declares knowledge. */
    public static boolean declaresKnowledge(Class<?> host) {
        Objects.requireNonNull(host, "host");
        if (!roleKnowledgeOf(host, host.getAnnotation(RoleSpec.class)).isEmpty()
                || !agentKnowledgeOf(host, host.getAnnotation(AgentSpec.class)).isEmpty()) {
            return true;
        }
        // The cheap reflection scan runs first, so action discovery happens only when some method
        // names knowledge.
        return anyMethodNamesKnowledge(host)
                && ActionDiscovery.discoverActions(host).getActions().stream()
                        .map(ActionMetadata::getMethod)
                        .filter(Objects::nonNull)
                        .anyMatch(KnowledgeDeclarations::hasKnowledge);
    }

    /** Where the host declares its knowledge, for messages. */
    public static String where(Class<?> host) {
        Objects.requireNonNull(host, "host");
        return where(host, host.getAnnotation(RoleSpec.class), host.getAnnotation(AgentSpec.class));
    }

    /**
     * {@code overridesWhere}, preceded by the host's declaration when the host has
     * an {@link AgentSpec}.
     */
    public static String where(Class<?> host, String overridesWhere) {
        Objects.requireNonNull(host, "host");
        Objects.requireNonNull(overridesWhere, "overridesWhere");
        return host.isAnnotationPresent(AgentSpec.class)
                ? where(host) + " and " + overridesWhere
                : overridesWhere;
    }

    private static String where(Class<?> host, RoleSpec role, AgentSpec spec) {
        String declaredOn = role == null
                ? "@AgentSpec on "
                : spec == null ? "@RoleSpec on " : "@RoleSpec and @AgentSpec on ";
        return declaredOn + host.getName() + configured(host, role, spec);
    }

    /** The role's knowledge with its {@link ClassConfig} levels layered on. */
    private static List<Knowledge> roleKnowledgeOf(Class<?> host, RoleSpec role) {
        if (role == null) {
            return List.of();
        }
        List<Knowledge> layered = List.of(role.knowledge());
        for (ClassConfig.Level level : ClassConfig.roleLevels(host)) {
            layered = level.layer(layered);
        }
        return layered;
    }

    private static List<Knowledge> agentKnowledgeOf(Class<?> host, AgentSpec spec) {
        // The levels are read before the null check, so any failure in reading them shows up even
        // for a host without an AgentSpec.
        List<ClassConfig.Level> levels = ClassConfig.levels(host, null);
        if (spec == null) {
            return List.of();
        }
        List<Knowledge> layered = List.of(spec.knowledge());
        for (ClassConfig.Level level : levels) {
            layered = level.layer(layered);
        }
        return layered;
    }

    /** The levels that contributed knowledge to a declaration, for messages. */
    private static String configured(Class<?> host, RoleSpec role, AgentSpec spec) {
        List<String> sources = new ArrayList<>();
        if (role != null) {
            ClassConfig.roleLevels(host).stream()
                    .filter(ClassConfig.Level::hasKnowledge)
                    .map(ClassConfig.Level::where)
                    .forEach(sources::add);
        }
        if (spec != null) {
            ClassConfig.levels(host, null).stream()
                    .filter(ClassConfig.Level::hasKnowledge)
                    .map(ClassConfig.Level::where)
                    .forEach(sources::add);
        }
        return sources.isEmpty() ? "" : " with " + String.join(" and ", sources);
    }

    /**
     * Whether any public method, or any method declared up the class hierarchy,
     * names knowledge in its {@code @ActionSpec}.
     */
    private static boolean anyMethodNamesKnowledge(Class<?> host) {
        for (Method method : host.getMethods()) {
            if (actionKnowledge(method).length > 0) {
                return true;
            }
        }
        // getMethods lists only public members, so each class up the hierarchy is also scanned for
        // non-public declared methods.
        for (Class<?> declaring = host; declaring != null; declaring = declaring.getSuperclass()) {
            for (Method method : declaring.getDeclaredMethods()) {
                if (actionKnowledge(method).length > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The enabled SEARCH and DIRECT entries chat may use; GRAPH entries are left out. */
    public static List<KnowledgeEntry> chatScope(List<KnowledgeEntry> entries) {
        return Objects.requireNonNull(entries, "entries").stream()
                .filter(entry -> entry.source().enabled())
                .filter(entry -> entry.use() == Knowledge.Use.SEARCH
                        || entry.use() == Knowledge.Use.DIRECT)
                .filter(entry -> entry.source().type() != Knowledge.Type.GRAPH)
                .toList();
    }

    /** The entries without MEMORY when MEMORY sits beside other SEARCH sources in chat. */
    public static List<KnowledgeEntry> withoutMemoryBesideSearch(List<KnowledgeEntry> entries) {
        return memoryBesideSearch(entries)
                ? entries.stream().filter(entry -> !isMemory(entry)).toList()
                : entries;
    }

    /** Chat's retrieval defaults: minimum score 0.0, caching on, continue on failure. */
    public static RetrievalConfig.Builder chatSearchDefaults() {
        return RetrievalConfig.builder()
                .minScore(0.0)
                .cache(true)
                .onFailure(Search.FallbackAction.CONTINUE);
    }

    /**
     * The role's name: the explicit {@code @RoleSpec.name} or, when blank, the
     * class simple name, or the full name for a class without one.
     */
    public static String roleName(Class<?> roleClass) {
        Objects.requireNonNull(roleClass, "roleClass");
        RoleSpec spec = roleClass.getAnnotation(RoleSpec.class);
        // A blank or whitespace name falls back to the class name, as when no RoleSpec is present.
        String name = spec == null ? "" : spec.name().strip();
        if (!name.isEmpty()) {
            return name;
        }
        // Anonymous classes have an empty simple name, so the binary name is used instead.
        return roleClass.getSimpleName().isEmpty() ? roleClass.getName() : roleClass.getSimpleName();
    }

    /** Rejects two distinct role classes with one {@link #roleName}. */
    public static void requireUniqueRoleNames(Collection<Class<?>> roleClasses, String agent) {
        Map<String, Class<?>> seen = new LinkedHashMap<>();
        for (Class<?> roleClass : roleClasses) {
            Class<?> previous = seen.putIfAbsent(roleName(roleClass), roleClass);
            // Seeing one class twice is not a clash; only two different classes with one name are
            // rejected.
            if (previous != null && previous != roleClass) {
                throw new IllegalStateException("Agent " + agent + " has two roles named '"
                        + roleName(roleClass) + "': " + previous.getName() + " and "
                        + roleClass.getName() + ". Set @RoleSpec(name) to tell them apart.");
            }
        }
    }

    /**
     * Whether a {@link Knowledge#maxTokens()} declared under {@code below} is kept
     * under {@code use}: when the use is unchanged or is DIRECT.
     *
     * @param below the use of the entry that declares the value
     * @param use   the use it is kept under
     */
    public static boolean keepsMaxTokens(Knowledge.Use below, Knowledge.Use use) {
        return keeps(below, use, Knowledge.Use.DIRECT);
    }

    /**
     * Whether {@link SearchSettings} declared under {@code below} are kept under
     * {@code use}: when the use is unchanged or is SEARCH.
     *
     * @param below the use of the entry that declares the settings
     * @param use   the use they are kept under
     */
    public static boolean keepsSearch(Knowledge.Use below, Knowledge.Use use) {
        return keeps(below, use, Knowledge.Use.SEARCH);
    }

    private static boolean keeps(Knowledge.Use below, Knowledge.Use use, Knowledge.Use memberMode) {
        Objects.requireNonNull(below, "below");
        Objects.requireNonNull(use, "use");
        // For example, a maxTokens declared under SEARCH is kept when the action switches to
        // DIRECT, and dropped when it switches from DIRECT to SEARCH.
        return below == use || use == memberMode;
    }

    /** A GRAPH source must be the only knowledge an action names. */
    private static void requireGraphAlone(List<KnowledgeEntry> entries, String where) {
        List<String> graph = entries.stream().filter(KnowledgeDeclarations::isGraph)
                .map(KnowledgeEntry::name).toList();
        if (graph.isEmpty()) {
            return;
        }
        List<String> documents = entries.stream().filter(entry -> !isGraph(entry))
                .map(KnowledgeEntry::name).toList();
        if (!documents.isEmpty()) {
            // A mix is reported before more than one GRAPH, so a list with two GRAPH sources and
            // one document gets the mix message.
            throw new IllegalStateException(where + " names GRAPH knowledge '" + graph.getFirst()
                    + "' together with document knowledge " + documents
                    + "; search them in separate actions");
        }
        if (graph.size() > 1) {
            throw new IllegalStateException(where + " names GRAPH knowledge " + graph
                    + "; an action may search one GRAPH knowledge");
        }
    }

    private static boolean isGraph(KnowledgeEntry entry) {
        return entry.source().type() == Knowledge.Type.GRAPH;
    }

    private static boolean isMemory(KnowledgeEntry entry) {
        return entry.source().type() == Knowledge.Type.MEMORY;
    }

    /**
     * The action's {@code use}, {@code maxTokens} and {@code search} win over the
     * declared entry; a declared value the action does not set is kept only where
     * {@link #keepsMaxTokens} or {@link #keepsSearch} allow.
     */
    private static KnowledgeEntry overlay(KnowledgeEntry declared, Knowledge action, String where) {
        // Only the first value is read, because validateAction has already rejected more than one.
        Knowledge.Use use = action.use().length == 0 ? declared.use() : action.use()[0];
        OptionalInt maxTokens = action.maxTokens().length > 0
                ? maxTokens(action)
                : keepsMaxTokens(declared.use(), use) ? declared.maxTokens() : OptionalInt.empty();
        Optional<SearchSettings> search = action.search().length > 0
                ? search(action)
                : keepsSearch(declared.use(), use) ? declared.search() : Optional.empty();
        // The source always comes from the declaration; an action can change only how it is used.
        return entry(declared.source(), use, maxTokens, search, where);
    }

    /** The declaration's source, with {@code where} prefixed to any error. */
    private static KnowledgeSourceConfig source(Knowledge declaration, String where) {
        try {
            return KnowledgeSourceConfig.from(declaration);
        } catch (IllegalArgumentException invalid) {
            throw new IllegalStateException(where + ": " + invalid.getMessage(), invalid);
        }
    }

    /** One entry resolved, with {@code where} prefixed to any error. */
    private static KnowledgeEntry entry(
            KnowledgeSourceConfig source, Knowledge.Use use, OptionalInt maxTokens,
            Optional<SearchSettings> search, String where) {
        try {
            return new KnowledgeEntry(source, use, maxTokens, search);
        } catch (IllegalArgumentException invalid) {
            throw new IllegalStateException(where + ": " + invalid.getMessage(), invalid);
        }
    }

    /**
     * Merges the search settings of the SEARCH entries into one retrieval config.
     * GRAPH entries join only when every SEARCH entry is GRAPH. A setting given
     * two different values is rejected.
     */
    private static Optional<RetrievalConfig> mergedSearch(
            List<KnowledgeEntry> entries, String where, Supplier<RetrievalConfig.Builder> defaults) {
        List<String> names = new ArrayList<>();
        Map<String, Object> settings = new LinkedHashMap<>();
        Map<String, String> setBy = new LinkedHashMap<>();
        // With no SEARCH entries allMatch is true, but names stays empty, so the result is empty
        // anyway.
        boolean graphOnly = entries.stream()
                .filter(scoped -> scoped.use() == Knowledge.Use.SEARCH)
                .allMatch(KnowledgeDeclarations::isGraph);
        for (KnowledgeEntry entry : entries) {
            // Mixed with document sources, a GRAPH entry is left out of the merge, so its settings
            // neither conflict nor join.
            if (entry.use() != Knowledge.Use.SEARCH || !graphOnly && isGraph(entry)) {
                continue;
            }
            names.add(entry.name());
            // An entry without settings is still listed as a source of the merged config.
            if (entry.search().isEmpty()) {
                continue;
            }
            for (Map.Entry<String, Object> setting : entry.search().orElseThrow().values().entrySet()) {
                // Two entries conflict only when both set a member to different values; one that
                // leaves it unset agrees with any value.
                Object previous = settings.putIfAbsent(setting.getKey(), setting.getValue());
                if (previous == null) {
                    setBy.put(setting.getKey(), entry.name());
                } else if (!previous.equals(setting.getValue())) {
                    throw new IllegalStateException(where + ": conflicting search setting in one scope: "
                            + setting.getKey() + " is " + previous + " on '" + setBy.get(setting.getKey())
                            + "' and " + setting.getValue() + " on '" + entry.name() + "'");
                }
            }
        }
        if (names.isEmpty()) {
            return Optional.empty();
        }
        if (graphOnly) {
            // A strategy set explicitly on a GRAPH entry is kept; GRAPH is only the fallback.
            settings.putIfAbsent("strategy", Search.Strategy.GRAPH);
        }
        // The sources come from the SEARCH entries in the order given; the merged settings are
        // then applied over the defaults.
        RetrievalConfig.Builder builder = defaults.get().sources(names);
        settings.forEach((member, value) -> SearchSettings.apply(builder, member, value));
        try {
            // A build failure is turned into IllegalStateException, with the location added, so it
            // matches the other declaration errors.
            return Optional.of(builder.build());
        } catch (IllegalArgumentException invalid) {
            throw new IllegalStateException(where + ": " + invalid.getMessage(), invalid);
        }
    }

    /** Single-value members are arrays; each may hold at most one value. */
    private static void requireSingleValues(Knowledge declaration, String where) {
        String name = declaration.name().strip();
        requireAtMostOne(declaration.use().length, "use", name, where);
        requireAtMostOne(declaration.maxTokens().length, "maxTokens", name, where);
        requireAtMostOne(declaration.search().length, "search", name, where);
        for (Search search : declaration.search()) {
            SearchSettings.valueCounts(search).forEach((member, count) ->
                    requireAtMostOne(count, "search." + member, name, where));
        }
    }

    private static void requireAtMostOne(int count, String member, String name, String where) {
        if (count > 1) {
            throw new IllegalStateException(where + ": knowledge '" + name + "' gives " + member
                    + " " + count + " values; give at most one");
        }
    }

    /** The source members a {@link Knowledge} sets away from their defaults, for the rejection message. */
    private static List<String> sourceMembersSet(Knowledge entry) {
        List<String> set = new ArrayList<>();
        // Each check compares a member with its default, so a member set to its default value
        // cannot be told from an unset one and is allowed.
        if (entry.type() != Knowledge.Type.FILE) {
            set.add("type");
        }
        if (entry.format() != DocumentFormat.AUTO) {
            set.add("format");
        }
        if (!entry.path().isEmpty()) {
            set.add("path");
        }
        if (!entry.connection().isEmpty()) {
            set.add("connection");
        }
        if (!entry.query().isEmpty()) {
            set.add("query");
        }
        if (!entry.enabled()) {
            set.add("enabled");
        }
        if (!entry.select().isEmpty()) {
            set.add("select");
        }
        if (entry.include().length > 0) {
            set.add("include");
        }
        if (entry.exclude().length > 0) {
            set.add("exclude");
        }
        if (entry.unit() != KnowledgeUnit.AUTO) {
            set.add("unit");
        }
        if (entry.chunkContext() != ChunkContext.NONE) {
            set.add("chunkContext");
        }
        if (!entry.chunkContextModel().isEmpty()) {
            set.add("chunkContextModel");
        }
        if (!entry.refresh().isEmpty()) {
            set.add("refresh");
        }
        return set;
    }

    /** The stripped name, refused when blank. */
    private static String requireName(Knowledge declaration, String where) {
        String name = declaration.name().strip();
        if (name.isEmpty()) {
            throw new IllegalStateException(where + " declares knowledge with a blank name");
        }
        return name;
    }

    /** The declared use; SEARCH when none is given. */
    private static Knowledge.Use use(Knowledge declaration) {
        // The annotation holds use as an array to tell an unset value from a set one; an empty
        // array falls back to SEARCH.
        return declaration.use().length == 0 ? Knowledge.Use.SEARCH : declaration.use()[0];
    }

    private static OptionalInt maxTokens(Knowledge declaration) {
        return declaration.maxTokens().length == 0 ? OptionalInt.empty() : OptionalInt.of(declaration.maxTokens()[0]);
    }

    private static Optional<SearchSettings> search(Knowledge declaration) {
        return declaration.search().length == 0
                ? Optional.empty()
                : Optional.of(SearchSettings.of(declaration.search()[0]));
    }

    private static Knowledge[] actionKnowledge(Method method) {
        ActionSpec annotation = method.getAnnotation(ActionSpec.class);
        return annotation == null ? new Knowledge[0] : annotation.knowledge();
    }

    /** An action's position, for messages. */
    private static String where(Method method) {
        return "Action " + method.getDeclaringClass().getName() + "." + method.getName();
    }
}
