package com.zalsavan.agents.lifecycle;

import com.zalsavan.agents.Agent;
import com.zalsavan.annotations.Lifecycle;
import com.zalsavan.exceptions.ZalsaVanException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages agent lifecycle by discovering and executing {@link Lifecycle}
 * annotated methods.
 *
 * <p>This singleton scans agent classes for lifecycle annotations and
 * executes them in the configured order for each phase.
 * It supports both synchronous and asynchronous execution, timeouts,
 * and error handling.
 *
 * <h2>Usage</h2>
 * <pre>{@code
 * LifecycleManager mgr = LifecycleManager.getInstance();
 *
 * // Execute a phase
 * mgr.executePhase(agent, phase);
 *
 * // Execute ERROR phase
 * mgr.executeErrorPhase(agent, exception);
 * }</pre>
 */
public final class LifecycleManager {

    private static final Logger logger = LoggerFactory.getLogger(LifecycleManager.class);
    private static final LifecycleManager INSTANCE = new LifecycleManager();

    private final ExecutorService asyncExecutor;
    private final Map<Class<?>, Map<Lifecycle.Phase, List<LifecycleMethod>>> methodCache;

    private LifecycleManager() {
        // The cached pool grows a new daemon thread for each concurrent task, and it also runs the
        // timeout-wrapped calls submitted by executeWithTimeout.
        this.asyncExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Lifecycle-Async");
            t.setDaemon(true);
            return t;
        });
        this.methodCache = new ConcurrentHashMap<>();
        logger.info("LifecycleManager initialized");
    }

    public static LifecycleManager getInstance() {
        return INSTANCE;
    }

    /**
     * Executes all lifecycle methods for a given phase.
     *
     * @param agent the agent instance
     * @param phase the lifecycle phase to execute
     * @throws LifecycleException if a required method fails
     */
    public void executePhase(Agent agent, Lifecycle.Phase phase) throws LifecycleException {
        List<LifecycleMethod> methods = getMethodsForPhase(agent.getClass(), phase);

        if (methods.isEmpty()) {
            logger.debug("No lifecycle methods for phase {} on {}", phase, agent.getClass().getSimpleName());
            return;
        }

        logger.debug("Executing {} {} phase methods for {}", methods.size(), phase, agent.getName());

        for (LifecycleMethod lm : methods) {
            try {
                executeMethod(agent, lm);
            } catch (Exception e) {
                // A required failure stops the loop, so later methods in the phase do not run;
                // optional failures are logged and the loop goes on.
                if (lm.required) {
                    throw new LifecycleException(
                        "Required lifecycle method failed: " + lm.method.getName(),
                        e,
                        phase
                    );
                } else {
                    logger.warn("Optional lifecycle method {} failed: {}",
                        lm.method.getName(), e.getMessage());
                }
            }
        }
    }

    /**
     * Executes a single lifecycle method with timeout and async handling.
     */
    private void executeMethod(Agent agent, LifecycleMethod lm) throws Exception {
        Method method = lm.method;
        method.setAccessible(true);

        // Reflection failures are wrapped in ExecutionException so that executeWithTimeout can
        // unwrap them the same way for direct calls and for futures.
        Callable<Object> task = () -> {
            try {
                // Only parameterless methods are invoked
                if (method.getParameterCount() == 0) {
                    // Methods with parameters are skipped with a warning instead of failing, so
                    // they never count as a required failure.
                    return method.invoke(agent);
                } else {
                    logger.warn("Lifecycle method {} has parameters but no context provided", method.getName());
                    return null;
                }
            } catch (Exception e) {
                throw new ExecutionException(e);
            }
        };

        // Async methods never throw to the caller, so required has no effect on them, and
        // executePhase moves on before they finish.
        if (lm.async) {
            // Execute asynchronously
            asyncExecutor.submit(() -> {
                try {
                    if (lm.timeout > 0) {
                        // With a timeout, an async method holds two pool threads: one waiting and
                        // one running the task.
                        executeWithTimeout(task, lm.timeout, method.getName());
                    } else {
                        task.call();
                    }
                } catch (Exception e) {
                    logger.error("Async lifecycle method {} failed: {}", method.getName(), e.getMessage());
                }
            });
            logger.debug("Started async lifecycle method: {}", method.getName());
        } else {
            // Execute synchronously
            if (lm.timeout > 0) {
                executeWithTimeout(task, lm.timeout, method.getName());
            } else {
                task.call();
            }
            logger.debug("Executed lifecycle method: {}", method.getName());
        }
    }

    /**
     * Executes a task with timeout.
     */
    private Object executeWithTimeout(Callable<Object> task, int timeoutMs, String methodName) throws Exception {
        Future<Object> future = asyncExecutor.submit(task);
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // cancel(true) only interrupts the worker thread, so a method that ignores interrupts
            // keeps running after the timeout is reported.
            future.cancel(true);
            throw new LifecycleTimeoutException(
                "Lifecycle method " + methodName + " timed out after " + timeoutMs + "ms"
            );
        } catch (ExecutionException e) {
            // The cause is unwrapped, so for a direct call this is the ExecutionException built in
            // the task and a required failure reports that as its cause.
            throw (Exception) e.getCause();
        }
    }

    /**
     * Executes error handling phase with exception context.
     *
     * @param agent the agent instance
     * @param error the exception that occurred
     */
    public void executeErrorPhase(Agent agent, Throwable error) {
        List<LifecycleMethod> methods = getMethodsForPhase(agent.getClass(), Lifecycle.Phase.ERROR);

        for (LifecycleMethod lm : methods) {
            try {
                Method method = lm.method;
                method.setAccessible(true);

                // Pass error as parameter if method accepts it
                if (method.getParameterCount() == 1 &&
                    Throwable.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    method.invoke(agent, error);
                } else if (method.getParameterCount() == 0) {
                    method.invoke(agent);
                }

                logger.debug("Executed error handler: {}", method.getName());
            } catch (Exception e) {
                logger.error("Error handler {} failed: {}", lm.method.getName(), e.getMessage());
            }
        }
    }

    /**
     * Gets or scans lifecycle methods for an agent class.
     *
     * @param agentClass the agent class
     * @param phase the lifecycle phase
     * @return list of lifecycle methods for the phase
     */
    private List<LifecycleMethod> getMethodsForPhase(Class<?> agentClass, Lifecycle.Phase phase) {
        Map<Lifecycle.Phase, List<LifecycleMethod>> phaseMethods =
            methodCache.computeIfAbsent(agentClass, this::scanLifecycleMethods);

        return phaseMethods.getOrDefault(phase, List.of());
    }

    /**
     * Scans an agent class for lifecycle annotated methods.
     *
     * @param agentClass the class to scan
     * @return map of phase to list of methods
     */
    private Map<Lifecycle.Phase, List<LifecycleMethod>> scanLifecycleMethods(Class<?> agentClass) {
        Map<Lifecycle.Phase, List<LifecycleMethod>> result = new ConcurrentHashMap<>();

        // Scan class and all superclasses
        Set<String> seenSignatures = new HashSet<>();
        Class<?> clazz = agentClass;
        while (clazz != null && clazz != Object.class) {
            // getDeclaredMethods includes private methods, which is why setAccessible is needed
            // before invoking them. A superclass method overridden without the annotation is still
            // listed and is invoked through the override.
            for (Method method : clazz.getDeclaredMethods()) {
                Lifecycle lifecycle = method.getAnnotation(Lifecycle.class);
                if (lifecycle != null) {
                    // An annotated override already listed from a subclass replaces the superclass method
                    int mods = method.getModifiers();
                    if (!Modifier.isPrivate(mods) && !Modifier.isStatic(mods)
                            && !seenSignatures.add(method.getName() + Arrays.toString(method.getParameterTypes()))) {
                        continue;
                    }
                    LifecycleMethod lm = new LifecycleMethod(
                        method,
                        lifecycle.phase(),
                        lifecycle.order(),
                        lifecycle.required(),
                        lifecycle.timeout(),
                        lifecycle.async(),
                        lifecycle.description()
                    );

                    result.computeIfAbsent(lifecycle.phase(), k -> new ArrayList<>()).add(lm);
                }
            }
            clazz = clazz.getSuperclass();
        }

        // Sort each phase by order
        result.values().forEach(list ->
            list.sort(Comparator.comparingInt(lm -> lm.order))
        );

        logger.debug("Scanned {} lifecycle methods from {}",
            result.values().stream().mapToInt(List::size).sum(),
            agentClass.getSimpleName()
        );

        return result;
    }

    /**
     * Clears the method cache.
     */
    public void clearCache() {
        methodCache.clear();
    }

    /**
     * Shuts down the async executor.
     */
    public void shutdown() {
        logger.info("Shutting down LifecycleManager");
        asyncExecutor.shutdownNow();
    }

    /**
     * Represents a discovered lifecycle method with its configuration.
     */
    private record LifecycleMethod(
        Method method,
        Lifecycle.Phase phase,
        int order,
        boolean required,
        int timeout,
        boolean async,
        String description
    ) {}

    /**
     * Exception thrown when a lifecycle method times out.
     */
    public static class LifecycleTimeoutException extends ZalsaVanException {
        public LifecycleTimeoutException(String message) {
            // A timeout is marked recoverable, unlike LifecycleException. On the synchronous path
            // it also comes out of executeMethod, so a required method that times out is wrapped
            // as a non-recoverable LifecycleException.
            super(message, true); // recoverable
        }
    }

    /**
     * Exception thrown when a required lifecycle method fails.
     */
    public static class LifecycleException extends ZalsaVanException {
        private final Lifecycle.Phase phase;

        public LifecycleException(String message, Throwable cause, Lifecycle.Phase phase) {
            super(message, cause, false); // non-recoverable
            this.phase = phase;
        }

        public Lifecycle.Phase getPhase() {
            return phase;
        }
    }
}
