package com.zalsavan.events.handler;

import com.zalsavan.annotations.EventHandler;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans classes for {@link EventHandler @EventHandler} annotations and extracts
 * handler metadata. Results are cached per class — reflection is paid once.
 *
 * <p>Supports:
 * <ul>
 *   <li>Annotated methods declared anywhere in the superclass chain</li>
 *   <li>Auto-setAccessible for private/protected methods</li>
 * </ul>
 */
public final class EventHandlerProcessor {

    private static final Logger logger = LoggerFactory.getLogger(EventHandlerProcessor.class);

    /**
     * Keyed by the scanned class itself, so a subclass gets its own entry even when all its
     * handlers are inherited.
     */
    private static final ConcurrentHashMap<Class<?>, List<EventHandlerMetadata>> CACHE =
            new ConcurrentHashMap<>();

    private EventHandlerProcessor() {} // utility

    /**
     * Extract all @EventHandler metadata from a class hierarchy.
     * Scans the class and its entire superclass chain (interfaces are not scanned).
     *
     * @param clazz the class to scan
     * @return immutable list of handler metadata (may be empty)
     */
    public static List<EventHandlerMetadata> extractHandlers(Class<?> clazz) {
        // computeIfAbsent runs the scan at most once per class for concurrent callers; the cached
        // list is unmodifiable, so every caller can share it.
        return CACHE.computeIfAbsent(clazz, EventHandlerProcessor::extractHandlersUncached);
    }

    /**
     * True if the class (or any superclass) has at least one @EventHandler.
     */
    public static boolean hasEventHandlers(Class<?> clazz) {
        return !extractHandlers(clazz).isEmpty();
    }

    /**
     * Clear the metadata cache.
     */
    public static void clearCache() {
        // After clearing, the next extractHandlers call rescans and builds new metadata and Method
        // objects.
        CACHE.clear();
    }

    // ── Internal scanning ─────────────────────────────────────────────────────

    private static List<EventHandlerMetadata> extractHandlersUncached(Class<?> clazz) {
        List<EventHandlerMetadata> handlers = new ArrayList<>();
        Set<String> registeredSignatures = new HashSet<>();

        // Walk the superclass chain up to, but excluding, Object
        Class<?> current = clazz;
        // Stopping at Object skips its methods, and a null superclass ends the walk for
        // interfaces, primitives and Object itself; interfaces are never scanned.
        while (current != null && current != Object.class) {
            // getDeclaredMethods includes private methods but not inherited ones, so each level of
            // the chain is read separately. An overridden annotated method is registered only at
            // the lowest level, since invoking the superclass method dispatches to the override.
            for (Method method : current.getDeclaredMethods()) {
                EventHandler annotation = method.getAnnotation(EventHandler.class);
                if (annotation == null) {
                    continue;
                }

                // Validate handler method shape
                if (!validateHandlerMethod(method, annotation)) {
                    // Invalid methods are logged and skipped, not rejected, so one malformed
                    // handler does not stop the others from registering.
                    continue;
                }

                String signature = method.getName() + Arrays.toString(method.getParameterTypes());
                if (!Modifier.isPrivate(method.getModifiers()) && !registeredSignatures.add(signature)) {
                    continue;
                }

                // Ensure accessible for private/protected methods
                method.setAccessible(true);

                // The declaring class is recorded as the level where the method was found, which
                // is not necessarily the scanned class.
                handlers.add(new EventHandlerMetadata(
                        annotation.event(),
                        annotation.pattern(),
                        annotation.async(),
                        annotation.order(),
                        annotation.receiveSelf(),
                        annotation.condition(),
                        annotation.maxRetries(),
                        annotation.retryBackoffMs(),
                        annotation.timeout(),
                        method,
                        current
                ));
            }
            current = current.getSuperclass();
        }

        // Sort by order (lower = higher priority, runs first)
        Collections.sort(handlers);

        logger.debug("Extracted {} event handlers from {}", handlers.size(), clazz.getSimpleName());
        // Collections.sort is stable, so handlers with equal order keep their discovery order:
        // subclass methods first, then superclass methods, each in getDeclaredMethods order, which
        // the JVM does not guarantee.
        return Collections.unmodifiableList(handlers);
    }

    /**
     * Validate that an annotated method has the correct shape:
     * - Must not be static
     * - Must declare a non-blank event
     * - Must have exactly 0 or 1 parameters (0 = no-arg handler, 1 = receives event)
     */
    private static boolean validateHandlerMethod(Method method, EventHandler annotation) {
        // Reject static methods
        if (java.lang.reflect.Modifier.isStatic(method.getModifiers())) {
            logger.warn("@EventHandler on static method {} in {} - skipping",
                    method.getName(), method.getDeclaringClass().getSimpleName());
            return false;
        }

        // Reject blank event declarations
        if (annotation.event().isBlank()) {
            logger.warn("@EventHandler with blank event on method {} in {} - skipping",
                    method.getName(), method.getDeclaringClass().getSimpleName());
            return false;
        }

        // Reject methods with more than one parameter
        int paramCount = method.getParameterCount();
        // Only the count is checked here. The single parameter's type is checked at dispatch time,
        // where a handler with an incompatible type is skipped silently.
        if (paramCount > 1) {
            logger.warn("@EventHandler method {} in {} has {} parameters (expected 0 or 1) - skipping",
                    method.getName(), method.getDeclaringClass().getSimpleName(), paramCount);
            return false;
        }

        return true;
    }
}
