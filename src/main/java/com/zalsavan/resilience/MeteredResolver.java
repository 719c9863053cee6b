package com.zalsavan.resilience;

import com.zalsavan.annotations.Metered;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.roles.Role;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Resolves {@code @Metered} annotations on action methods and starts {@link MeteredHandle}
 * measurements for the framework to wrap action calls with.
 *
 * <p>Running totals (calls and failures) are kept per metric name for the life of the JVM and
 * reported with every measurement.
 */
public final class MeteredResolver {

    /**
     * Static, so all agents share it. Entries are never removed: one per distinct metric name.
     */
    private static final ConcurrentHashMap<String, Totals> TOTALS = new ConcurrentHashMap<>();

    private MeteredResolver() {}

    /**
     * Start a measurement for the given action. Returns {@link MeteredHandle#NOOP} if the action
     * method has no {@code @Metered}. The caller MUST close the handle.
     *
     * @param action the action being executed
     * @param role the role that runs the action; its class names the meter when @Metered has no name
     */
    public static MeteredHandle start(ActionMetadata action, Role role) {
        Method method = action.getMethod();
        Metered metered = method == null ? null : method.getAnnotation(Metered.class);
        if (metered == null) {
            return MeteredHandle.NOOP;
        }
        // The default name is the simple class name plus the action name, e.g.
        // "BillingRole.charge". Same-named classes in different packages share totals. An
        // anonymous class yields ".charge".
        String name = metered.name().isBlank()
                ? (role == null ? method.getDeclaringClass() : role.getClass()).getSimpleName() + "." + action.getName()
                : metered.name();
        // All handles of one name share a single Totals instance.
        return new MeteredHandle(name, TOTALS.computeIfAbsent(name, key -> new Totals()));
    }

    /** Running totals of one metric. */
    static final class Totals {
        final LongAdder calls = new LongAdder();
        final LongAdder failures = new LongAdder();
    }
}
