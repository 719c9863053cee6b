package com.zalsavan.resilience;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.actions.TypeConverter;
import com.zalsavan.annotations.Fallback;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.metadata.ParamSpec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the {@code @Fallback} method an action declares once its primary execution (including any
 * {@code @Resilience} retries) has failed.
 *
 * <p>{@code @Fallback(value = "name", on = {...})} on the action method names a method of the same
 * class hierarchy that takes the action's parameters in declaration order, optionally followed by
 * one trailing parameter that receives the failure. {@code on} limits the failure types recovered
 * (empty means any). Arguments are taken from the action's parameter map by name, with declared
 * defaults and the usual type conversion; a single POJO parameter is rebuilt from the flattened
 * map.
 */
public final class FallbackResolver {

    private static final Logger logger = LoggerFactory.getLogger(FallbackResolver.class);
    /**
     * Used only for convertValue; one shared instance is enough once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Identity sentinel: no fallback is declared for the action or it does not cover the failure. */
    public static final Object FALLBACK_NOT_FOUND = new Object() {
        @Override
        public String toString() {
            return "FALLBACK_NOT_FOUND";
        }
    };

    private FallbackResolver() {}

    /**
     * Recover from {@code primaryFailure} through the action's declared fallback.
     *
     * @param action         the failed action
     * @param target         the object the action ran on; the fallback runs on it too
     * @param params         the parameters the primary execution ran with
     * @param primaryFailure the primary's final failure; a reflective wrapper is unwrapped
     * @param primary        the checked primary execution; never re-run here, since retries belong
     *                       to {@code @Resilience}
     * @param beforeFallback called with the fallback method before it runs, e.g. for access checks
     * @return the fallback's result, or {@link #FALLBACK_NOT_FOUND}
     * @throws IllegalStateException when the declared fallback method does not exist
     * @throws Exception whatever the fallback or {@code beforeFallback} throws
     */
    public static Object tryRecover(ActionMetadata action, Object target, Map<String, Object> params,
                                    Exception primaryFailure, Callable<Object> primary,
                                    Consumer<Method> beforeFallback) throws Exception {
        Method actionMethod = action.getMethod();
        // An action without a method cannot declare a fallback.
        Fallback declared = actionMethod == null ? null : actionMethod.getAnnotation(Fallback.class);
        if (declared == null) {
            return FALLBACK_NOT_FOUND;
        }
        // Reflective calls wrap the action's exception in InvocationTargetException. It is
        // unwrapped so that `on` and the failure parameter see the real type. A wrapper with no
        // cause is kept.
        Throwable failure = primaryFailure instanceof InvocationTargetException wrapped
                && wrapped.getCause() != null ? wrapped.getCause() : primaryFailure;
        // isInstance lets subclasses of a listed type match.
        if (declared.on().length > 0 && Arrays.stream(declared.on()).noneMatch(type -> type.isInstance(failure))) {
            return FALLBACK_NOT_FOUND;
        }
        List<ParamSpec> specs = action.getParameters();
        // The search starts at the runtime class, so fallbacks declared on a subclass are found. A
        // null target throws here.
        Method fallback = findFallback(target.getClass(), declared.value(), specs.size(), failure);
        if (fallback == null) {
            // A declared but missing fallback is a configuration error, not "not found". The
            // primary failure is kept as the cause.
            throw new IllegalStateException("@Fallback method '" + declared.value() + "' taking the "
                    + specs.size() + " parameter(s) of action '" + action.getName()
                    + "' (plus an optional failure parameter) not found on " + target.getClass().getName(),
                    primaryFailure);
        }
        // Runs before setAccessible and invoke, so a consumer that throws keeps the fallback from
        // running.
        beforeFallback.accept(fallback);
        Object[] args = arguments(fallback, specs, params, failure);
        // Lets private fallbacks be called.
        fallback.setAccessible(true);
        logger.debug("Action '{}' failed with {}; invoking fallback '{}'",
                action.getName(), failure.getClass().getSimpleName(), fallback.getName());
        // An exception thrown by the fallback arrives wrapped in InvocationTargetException.
        return fallback.invoke(target, args);
    }

    /** Prefers the variant with a trailing failure parameter that accepts {@code failure}. */
    private static Method findFallback(Class<?> type, String name, int arity, Throwable failure) {
        // Subclasses are searched before superclasses, so the first plain match kept is the most
        // derived. Within one class the order of getDeclaredMethods is unspecified.
        Method plain = null;
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Method candidate : current.getDeclaredMethods()) {
                if (!candidate.getName().equals(name)) {
                    continue;
                }
                Class<?>[] types = candidate.getParameterTypes();
                // The trailing parameter must accept this failure. For example, with
                // fallback(String, IOException) and a timeout failure, a plain fallback(String) is
                // used if one exists, or else none.
                if (types.length == arity + 1 && types[arity].isInstance(failure)) {
                    return candidate;
                }
                // A plain variant is used only when no failure-accepting variant exists anywhere
                // in the hierarchy.
                if (types.length == arity && plain == null) {
                    plain = candidate;
                }
            }
        }
        return plain;
    }

    private static Object[] arguments(Method fallback, List<ParamSpec> specs, Map<String, Object> params,
                                      Throwable failure) {
        Class<?>[] types = fallback.getParameterTypes();
        // Sized by the fallback's parameters: the action's count, or one more for the failure.
        Object[] args = new Object[types.length];
        for (int i = 0; i < specs.size(); i++) {
            ParamSpec spec = specs.get(i);
            Object value = params.get(spec.getName());
            // A missing key and an explicit null are treated alike; both take the declared
            // default.
            if (value == null && spec.hasDefaultValue()) {
                value = spec.getDefaultValue();
            }
            // A one-parameter action whose POJO has no entry under its own name is rebuilt from
            // the whole map. For example, {"name", "age"} becomes a Person.
            if (value == null && specs.size() == 1 && isPojo(types[i])) {
                value = MAPPER.convertValue(params, types[i]);
            }
            // Converted to the fallback's parameter types, not the action's.
            args[i] = TypeConverter.convert(value, types[i]);
        }
        if (types.length > specs.size()) {
            args[specs.size()] = failure;
        }
        return args;
    }

    private static boolean isPojo(Class<?> type) {
        // The "java." prefix excludes JDK types such as String, Integer and List. Types from other
        // packages count as POJOs.
        return !type.isPrimitive() && !type.isEnum() && !type.isArray() && !type.getName().startsWith("java.");
    }
}
