/*
 * Builds an immutable name-to-tool index for one agent from public instance methods annotated with
 * @Tool on the supplied objects, plus any explicit dynamic tools. It also records side-effect and
 * idempotency metadata for the annotated methods. The constructor runs discover on each object.
 * discover walks the class's public methods, maps each through canonicalClassMethod so that bridge
 * methods resolve to the real inherited method, and builds a StaticToolMethod whose parameters
 * come from extractParameters. register rejects a duplicate name from either source. Once
 * construction finishes, both maps are unmodifiable copies and are never changed.
 */
package com.zalsavan.tools.method;

import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of all {@link ToolMethod}s available to a single agent.
 * Discovers tool methods two ways:
 *
 * <ol>
 *   <li>By scanning {@code @Tool}-annotated methods on every POJO in
 *       the supplied collection (the standard path).</li>
 *   <li>By accepting an explicit list of {@link DynamicToolMethod}s
 *       registered by another subsystem — they don't correspond to
 *       any POJO.</li>
 * </ol>
 *
 * Both sources feed the same lookup-by-name surface, so the agent's
 * runtime code doesn't need to know which kind of method it's invoking.
 */
public final class ToolMethodRegistry {

    private static final Logger logger =
            LoggerFactory.getLogger(ToolMethodRegistry.class);

    /**
     * Holds static and dynamic tools together; Map.copyOf does not keep the LinkedHashMap
     * insertion order, so the iteration order of all() is unspecified.
     */
    private final Map<String, ToolMethod> byName;
    /**
     * Only annotated static tools get an entry here; a dynamic tool name falls through to NONE in
     * reliabilityMetadata.
     */
    private final Map<String, ToolReliabilityMetadata> reliabilityByName;

    public ToolMethodRegistry(Collection<?> toolBearingObjects) {
        // No dynamic tools, so only annotated POJO methods are registered.
        this(toolBearingObjects, List.of());
    }

    /**
     * Build the registry from a mix of POJO tool holders and explicit
     * dynamic tool methods.
     *
     * <p>Fails fast if two tools resolve to the same name.</p>
     *
     * @param toolBearingObjects POJOs scanned for {@code @Tool} methods
     * @param dynamicTools explicit invocable tools (may be empty/null)
     * @throws IllegalArgumentException when two tool methods resolve to
     *         the same name
     */
    public ToolMethodRegistry(
            Collection<?> toolBearingObjects,
            Collection<DynamicToolMethod> dynamicTools) {
        Map<String, ToolMethod> index = new LinkedHashMap<>();
        Map<String, ToolReliabilityMetadata> reliabilityIndex = new LinkedHashMap<>();

        for (Object obj : toolBearingObjects) {
            // Null holders are skipped rather than failing construction.
            if (obj == null) continue;
            for (StaticToolMethod tm : discover(obj)) {
                register(index, tm);
                ToolReliabilityMetadata metadata =
                        ToolReliabilityMetadata.from(tm.method());
                // This runs after register, so a duplicate name has already thrown before it could
                // overwrite an earlier tool's metadata.
                reliabilityIndex.put(tm.name(), metadata);
                // Only the EXTERNAL plus NONE combination warns; registration still succeeds.
                if (metadata.sideEffect() == com.zalsavan.annotations.SideEffect.EXTERNAL
                        && metadata.idempotencyHint()
                        == com.zalsavan.annotations.IdempotencyHint.NONE) {
                    logger.warn(
                            "Tool '{}' declares sideEffect=EXTERNAL without an "
                                    + "idempotencyHint; retries may duplicate an "
                                    + "irreversible effect",
                            tm.name());
                }
            }
        }
        // A null dynamic collection is treated as empty, and null entries are skipped.
        if (dynamicTools != null) {
            for (DynamicToolMethod tm : dynamicTools) {
                if (tm == null) continue;
                register(index, tm);
            }
        }

        // Any exception thrown above aborts construction, so a partly filled index is never
        // published.
        this.byName = Map.copyOf(index);
        this.reliabilityByName = Map.copyOf(reliabilityIndex);
        logger.debug("ToolMethodRegistry: indexed {} tool(s): {}",
                byName.size(), byName.keySet());
    }

    /**
     * Inserts {@code tm} into {@code index}, failing fast if the name
     * is already taken. Always-on (independent of {@code -ea}).
     */
    private static void register(Map<String, ToolMethod> index, ToolMethod tm) {
        // put runs before the check, so the map briefly holds the newer tool; the throw then
        // discards the whole index.
        ToolMethod existing = index.put(tm.name(), tm);
        if (existing != null) {
            throw new IllegalArgumentException(
                    "Duplicate tool name '" + tm.name() + "' — both "
                    + describe(existing) + " and " + describe(tm)
                    + " resolve to the same name. "
                    + "Tool names must be unique per agent.");
        }
    }

    private static String describe(ToolMethod tm) {
        // The switch has no default, so it relies on StaticToolMethod and DynamicToolMethod
        // covering every ToolMethod.
        return switch (tm) {
            case StaticToolMethod s -> s.method().toString();
            case DynamicToolMethod d -> "dynamic[" + d.name() + "]";
        };
    }

    /**
     * Returns null when no tool has that name.
     */
    public ToolMethod lookup(String name) {
        return byName.get(name);
    }

    public Collection<ToolMethod> all() {
        // This is a view of the unmodifiable map, so callers cannot add or remove tools through
        // it.
        return byName.values();
    }

    public int size() {
        return byName.size();
    }

    /**
     * An unknown name, or the name of a dynamic tool, yields NONE rather than null.
     */
    ToolReliabilityMetadata reliabilityMetadata(String toolName) {
        return reliabilityByName.getOrDefault(
                toolName, ToolReliabilityMetadata.NONE);
    }

    record ToolReliabilityMetadata(
            com.zalsavan.annotations.SideEffect sideEffect,
            com.zalsavan.annotations.IdempotencyHint idempotencyHint) {
        /**
         * Shared fallback meaning no declared side effect and no idempotency hint.
         */
        private static final ToolReliabilityMetadata NONE =
                new ToolReliabilityMetadata(
                        com.zalsavan.annotations.SideEffect.NONE,
                        com.zalsavan.annotations.IdempotencyHint.NONE);

        private static ToolReliabilityMetadata from(Method method) {
            com.zalsavan.annotations.Tool annotation =
                    method.getAnnotation(com.zalsavan.annotations.Tool.class);
            // Returns NONE when the method carries no @Tool, so callers never receive null.
            return annotation == null ? NONE
                    : new ToolReliabilityMetadata(
                            annotation.sideEffect(), annotation.idempotencyHint());
        }

        /**
         * Only the REQUIRED hint counts; a side effect of EXTERNAL on its own does not make this
         * true.
         */
        boolean requiresProtection() {
            return idempotencyHint
                    == com.zalsavan.annotations.IdempotencyHint.REQUIRED;
        }
    }

    private static Method canonicalClassMethod(Method method) {
        if (!method.isBridge()) {
            return method.isSynthetic() ? null : method;
        }

        Class<?> owner = method.getDeclaringClass();
        // The first superclass that declares a matching non-bridge method decides the result;
        // every path after that match returns.
        for (Class<?> parent = owner.getSuperclass(); parent != null;
                parent = parent.getSuperclass()) {
            Method inherited;
            try {
                // Looks the method up by the bridge's erased parameter types.
                inherited = parent.getDeclaredMethod(
                        method.getName(), method.getParameterTypes());
            }
            catch (NoSuchMethodException ignored) {
                continue;
            }
            // A superclass's own bridge or synthetic method is not the real target, so the search
            // keeps climbing.
            if (inherited.isBridge() || inherited.isSynthetic()) {
                continue;
            }
            // Skip the bridge if the parent is public, the found method is not public, it is
            // static, or the return types differ.
            if (Modifier.isPublic(parent.getModifiers())
                    || !Modifier.isPublic(inherited.getModifiers())
                    || Modifier.isStatic(inherited.getModifiers())
                    || inherited.getReturnType() != method.getReturnType()) {
                return null;
            }

            // Maps each superclass type variable between owner and parent to the argument supplied
            // by the class below it; for example, with Sub extends Base<String>, Base's T maps to
            // String.
            Map<java.lang.reflect.TypeVariable<?>, Type> bindings =
                    new HashMap<>();
            for (Class<?> current = owner; current != parent;
                    current = current.getSuperclass()) {
                if (current.getGenericSuperclass()
                        instanceof ParameterizedType generic) {
                    java.lang.reflect.TypeVariable<?>[] variables =
                            current.getSuperclass().getTypeParameters();
                    Type[] arguments = generic.getActualTypeArguments();
                    for (int i = 0; i < variables.length; i++) {
                        bindings.put(variables[i], arguments[i]);
                    }
                }
            }
            // Erases the inherited method's generic parameters as seen from owner; for example,
            // save(T) with T bound to String becomes save(String).
            Class<?>[] parameters = java.util.Arrays.stream(
                            inherited.getGenericParameterTypes())
                    .map(type -> eraseBoundType(type, bindings))
                    .toArray(Class<?>[]::new);
            // If owner declares a real method with those parameters, the bridge belongs to that
            // override. The bridge is then skipped, and the override, if public, comes up as its
            // own getMethods entry.
            for (Method declared : owner.getDeclaredMethods()) {
                if (!declared.isBridge()
                        && !declared.isSynthetic()
                        && declared.getName().equals(method.getName())
                        && java.util.Arrays.equals(
                                declared.getParameterTypes(), parameters)) {
                    return null;
                }
            }
            return inherited;
        }
        // No superclass declares a matching non-bridge method, so the bridge is skipped.
        return null;
    }

    /**
     * Reduces a generic type to a Class. A class is returned as is, a parameterized type becomes
     * its raw type, a generic array becomes the array class of its erased component, and a type
     * variable follows bindings.
     */
    private static Class<?> eraseBoundType(
            Type type, Map<java.lang.reflect.TypeVariable<?>, Type> bindings) {
        if (type instanceof Class<?> clazz) {
            return clazz;
        }
        if (type instanceof ParameterizedType parameterized) {
            return (Class<?>) parameterized.getRawType();
        }
        if (type instanceof GenericArrayType array) {
            // A zero-length array is created only to obtain its class; for example, T[] with T
            // bound to String yields String[].class.
            return java.lang.reflect.Array.newInstance(
                    eraseBoundType(array.getGenericComponentType(), bindings),
                    0).getClass();
        }
        if (type instanceof java.lang.reflect.TypeVariable<?> variable) {
            Type bound = bindings.get(variable);
            // A binding may itself be a type variable from a lower class, so the method recurses
            // through it. An unbound or self-bound variable uses its first declared bound; for
            // example, T extends Number yields Number.
            return eraseBoundType(
                    bound == null || bound.equals(variable)
                            ? variable.getBounds()[0]
                            : bound,
                    bindings);
        }
        // Any other type, such as a wildcard, erases to Object.
        return Object.class;
    }

    private List<StaticToolMethod> discover(Object pojo) {
        Class<?> clazz = pojo.getClass();
        List<StaticToolMethod> results = new ArrayList<>();
        // Different exposed methods can map to the same canonical method, so this set keeps each
        // tool to a single registration.
        Set<Method> canonicalMethods = new HashSet<>();

        for (Method exposedMethod : clazz.getMethods()) {
            Method method = canonicalClassMethod(exposedMethod);
            if (method == null || !canonicalMethods.add(method)) continue;
            Tool tool = method.getAnnotation(Tool.class);
            if (tool == null) continue;

            int mods = method.getModifiers();
            if (Modifier.isStatic(mods)) {
                // Static tool methods would need an instance to invoke;
                // we only deal with instance methods on the supplied POJO.
                logger.debug(
                        "Skipping static @Tool method {} — tools must be instance-level",
                        method);
                continue;
            }
            if (!Modifier.isPublic(mods)) {
                logger.debug("Skipping non-public @Tool method {}", method);
                continue;
            }

            // A method inherited through a bridge belongs to a non-public class, so it may fail
            // reflective access checks. It is made accessible here, and a failure aborts
            // registration instead of surfacing at call time.
            if (method != exposedMethod && !method.canAccess(pojo)
                    && !method.trySetAccessible()) {
                throw new IllegalStateException(
                        "Inherited public @Tool method is not accessible: "
                                + method);
            }
            // A blank @Tool name falls back to the Java method name.
            String toolName = tool.name().isBlank()
                    ? method.getName()
                    : tool.name();
            String description = tool.description();
            // Zero is allowed; only negative timeouts are rejected.
            if (tool.timeoutMs() < 0) {
                throw new IllegalArgumentException(
                        "@Tool.timeoutMs must be >= 0 for method "
                                + method);
            }
            List<String> keywords = java.util.Arrays.asList(tool.keywords());
            boolean idempotent = tool.idempotent();

            List<ToolParameter> params = extractParameters(method);

            results.add(new StaticToolMethod(
                    toolName,
                    description,
                    keywords,
                    idempotent,
                    pojo,
                    method,
                    params,
                    method.getGenericReturnType()));
        }
        return results;
    }

    /**
     * Builds one ToolParameter per Java parameter, in declaration order.
     */
    private List<ToolParameter> extractParameters(Method method) {
        Parameter[] reflectedParams = method.getParameters();

        // Warn when no parameter carries @ToolParam: the LLM would only
        // see bare parameter names without descriptions.
        boolean anyAnnotated = false;
        for (Parameter p : reflectedParams) {
            if (p.isAnnotationPresent(ToolParam.class)) {
                anyAnnotated = true;
                break;
            }
        }
        // Methods with no parameters never warn, and one annotated parameter is enough to suppress
        // the warning for all the others.
        if (!anyAnnotated && reflectedParams.length > 0) {
            logger.warn(
                    "@Tool method {} has {} parameter(s) but no @ToolParam "
                    + "annotations — the LLM will see the tool with bare "
                    + "parameter names and no descriptions, which "
                    + "significantly degrades tool-call quality. Consider "
                    + "annotating each parameter with @ToolParam("
                    + "description = \"...\")",
                    method, reflectedParams.length);
        }

        List<ToolParameter> out = new ArrayList<>(reflectedParams.length);
        for (Parameter p : reflectedParams) {
            ToolParam ann = p.getAnnotation(ToolParam.class);
            // This can throw, which aborts construction of the whole registry.
            String name = resolveParameterName(p, ann, method);
            String description = ann != null ? ann.description() : "";
            // An unannotated parameter counts as required; an annotated one follows its required
            // flag.
            boolean required = ann == null || ann.required();
            String defaultValue = ann != null ? ann.defaultValue() : "";
            out.add(new ToolParameter(
                    name,
                    description,
                    p.getParameterizedType(),
                    required,
                    defaultValue));
        }
        return out;
    }

    /**
     * Resolves the exposed parameter name for a {@code @Tool} method.
     *
     * <p>Precedence (explicit first):</p>
     * <ol>
     *   <li>an explicit, non-blank {@link ToolParam#name()}</li>
     *   <li>the JVM-reported name, when the compiler retained it
     *       ({@code -parameters}) and it is not a synthetic
     *       {@code argN} name</li>
     *   <li>otherwise no meaningful name can be recovered, so fail fast
     *       with actionable guidance rather than registering a tool with
     *       {@code argN} parameters</li>
     * </ol>
     */
    static String resolveParameterName(
            Parameter parameter, ToolParam annotation, Method method) {
        // A missing annotation becomes an empty name, which the overload below treats as absent
        // because it is blank.
        String annotated = annotation == null ? "" : annotation.name();
        return resolveParameterName(
                parameter.getName(),
                parameter.isNamePresent(),
                annotated,
                method.toString());
    }

    /**
     * Depends only on plain values. For example, an annotated name "ticker" wins outright; a blank
     * annotation with a retained name "symbol" gives "symbol"; and a retained name "arg0" throws.
     */
    static String resolveParameterName(
            String reflectedName,
            boolean namePresent,
            String annotatedName,
            String methodLabel) {
        if (annotatedName != null && !annotatedName.isBlank()) {
            return annotatedName;
        }
        // When the compiler kept no name, this throws even if the reported name is not of the argN
        // form.
        if (namePresent && !isSyntheticJvmName(reflectedName)) {
            return reflectedName;
        }
        throw new IllegalStateException(
                "@Tool method " + methodLabel + " parameter '"
                + reflectedName + "' has no @ToolParam(name=...) and the "
                + "compiler did not retain the source name. Annotate the "
                + "parameter or compile with -parameters.");
    }

    /** {@code argN} names carry no semantic meaning for the LLM. */
    static boolean isSyntheticJvmName(String name) {
        // Null or blank counts as synthetic, so it can never be exposed as a name.
        if (name == null || name.isBlank()) return true;
        // Requires "arg" followed by at least one character, all of them digits; for example,
        // "arg12" is synthetic, while "arg", "args" and "argument" are not.
        if (name.length() < 4 || !name.startsWith("arg")) return false;
        for (int i = 3; i < name.length(); i++) {
            if (!Character.isDigit(name.charAt(i))) return false;
        }
        return true;
    }

}
