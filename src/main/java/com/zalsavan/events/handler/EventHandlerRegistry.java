package com.zalsavan.events.handler;

import com.zalsavan.events.ZalsaVanEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-agent registry that routes events to @EventHandler methods.
 *
 * <p>Registration:
 * <ol>
 *   <li>Calls {@link EventHandlerProcessor#extractHandlers(Class)} (cached per class)</li>
 *   <li>Registers each handler under its event name (or glob pattern)</li>
 *   <li>Pre-sorts per-event handler lists by order</li>
 * </ol>
 *
 * <p>Dispatch (at runtime, per event):
 * <ol>
 *   <li>Exact-match lookup: O(1) ConcurrentHashMap lookup</li>
 *   <li>Pattern matching: iterate only pattern-form handlers, glob match</li>
 *   <li>Invoke handlers in order; sync handlers inline, async handlers on virtual thread</li>
 *   <li>Retry failed handlers per @EventHandler config</li>
 * </ol>
 *
 * <p>No annotation scanning in the dispatch path — only {@code Method.invoke()}.
 */
public class EventHandlerRegistry {

    private static final Logger logger = LoggerFactory.getLogger(EventHandlerRegistry.class);

    /**
     * Event class simple name → canonical dot-notation event name.
     * Covers the built-in ZalsaVanEvent hierarchy.
     */
    private static final Map<String, String> EVENT_NAME_MAP = Map.ofEntries(
            Map.entry("RunStartEvent",          "agent.started"),
            Map.entry("RunEndEvent",             "agent.stopped"),
            Map.entry("ToolCallStartEvent",      "action.started"),
            Map.entry("ToolCallEndEvent",        "action.completed"),
            Map.entry("ErrorEvent",              "error.occurred"),
            Map.entry("TextDeltaEvent",          "llm.response"),
            Map.entry("ThoughtEvent",            "llm.thought"),
            Map.entry("BDIUpdateEvent",          "bdi.updated"),
            Map.entry("StatusEvent",             "status.updated"),
            Map.entry("ArtifactEvent",           "artifact.created"),
            Map.entry("ApprovalRequestEvent",    "approval.requested"),
            Map.entry("AgentHierarchyEvent",     "agent.hierarchy"),
            Map.entry("UiComponentEvent",        "ui.component")
    );

    /** Exact-match handlers: eventName → sorted list */
    private final Map<String, List<RegisteredHandler>> exactHandlers = new ConcurrentHashMap<>();

    /** Pattern-match handlers: iterated on each dispatch */
    private final List<RegisteredHandler> patternHandlers = Collections.synchronizedList(new ArrayList<>());

    private final ExecutorService asyncExecutor;

    /** Owner agent's ID */
    private final String ownerAgentId;

    /**
     * Each registry owns its own virtual-thread executor, which must be released through
     * shutdown().
     */
    public EventHandlerRegistry(String ownerAgentId) {
        this.ownerAgentId = ownerAgentId;
        this.asyncExecutor = Executors.newVirtualThreadPerTaskExecutor();
    }

    // ── Registration ──────────────────────────────────────────────────────────

    /**
     * Scan an object for @EventHandler methods and register them all.
     *
     * @param target the object instance to scan
     */
    public void registerHandlers(Object target) {
        // Throws NullPointerException on a null target. Calling this twice with the same target
        // registers every handler twice.
        List<EventHandlerMetadata> handlers = EventHandlerProcessor.extractHandlers(target.getClass());

        for (EventHandlerMetadata metadata : handlers) {
            register(target, metadata);
        }

        if (!handlers.isEmpty()) {
            logger.debug("Registered {} event handlers from {}",
                    handlers.size(), target.getClass().getSimpleName());
        }
    }

    /**
     * Register a single handler method.
     */
    public void register(Object target, EventHandlerMetadata metadata) {
        RegisteredHandler handler = new RegisteredHandler(target, metadata);

        if (metadata.pattern()) {
            // The list is re-sorted on every add, so registering n pattern handlers costs O(n² log
            // n). This only runs at registration, not at dispatch.
            patternHandlers.add(handler);
            // Re-sort so pattern handlers respect order
            patternHandlers.sort((a, b) -> Integer.compare(a.metadata.order(), b.metadata.order()));
        } else {
            // The exact-match list is created on first use and never removed, so an event name
            // keeps an empty or filled entry for the registry's lifetime.
            exactHandlers
                    .computeIfAbsent(metadata.eventName(), k -> Collections.synchronizedList(new ArrayList<>()))
                    .add(handler);
            // Keep sorted by order
            exactHandlers.get(metadata.eventName())
                    .sort((a, b) -> Integer.compare(a.metadata.order(), b.metadata.order()));
        }
    }

    // ── Dispatch ─────────────────────────────────────────────────────────────

    /**
     * Dispatch an event to all matching handlers.
     *
     * @param eventName dot-notation event name (e.g. "agent.started")
     * @param event     the event payload
     */
    public void dispatch(String eventName, ZalsaVanEvent event) {
        // The result is a fresh copy, so handlers registered during dispatch only see later
        // events.
        List<RegisteredHandler> matching = findMatchingHandlers(eventName);
        if (matching.isEmpty()) return;

        for (RegisteredHandler handler : matching) {
            if (handler.metadata.async()) {
                // Async handlers run concurrently with each other and with later sync handlers, so
                // order is only honoured at submit time. After shutdown, submit throws
                // RejectedExecutionException.
                asyncExecutor.submit(() -> invokeHandler(handler, event, eventName));
            } else {
                // A sync handler blocks the dispatching thread, including any retry sleeps in
                // between.
                invokeHandler(handler, event, eventName);
            }
        }
    }

    /**
     * Consumer adapter: dispatches the event by its canonical name.
     */
    public java.util.function.Consumer<ZalsaVanEvent> asEventConsumer() {
        return event -> {
            String eventName = eventNameFor(event);
            dispatch(eventName, event);
        };
    }

    /**
     * Map a ZalsaVanEvent to its canonical dot-notation name.
     * Uses EVENT_NAME_MAP first, then falls back to camelToDot conversion.
     */
    public static String eventNameFor(ZalsaVanEvent event) {
        String simpleName = event.getClass().getSimpleName();
        // Names missing from the map fall back to camelCase conversion, e.g. "FooBarEvent" becomes
        // "foo.bar.event".
        return EVENT_NAME_MAP.getOrDefault(simpleName, camelToDot(simpleName));
    }

    /** Number of registered handlers */
    public int getHandlerCount() {
        // Reads from live concurrent collections, so the count can be stale if registration runs
        // at the same time.
        int count = patternHandlers.size();
        for (List<RegisteredHandler> handlers : exactHandlers.values()) {
            count += handlers.size();
        }
        return count;
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /**
     * Shutdown the async executor. Call when the agent is stopped.
     */
    public void shutdown() {
        // close() waits for submitted async handlers to finish before returning.
        asyncExecutor.close();
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private List<RegisteredHandler> findMatchingHandlers(String eventName) {
        List<RegisteredHandler> result = new ArrayList<>();

        // 1. Exact match — O(1)
        List<RegisteredHandler> exact = exactHandlers.get(eventName);
        if (exact != null) {
            result.addAll(exact);
        }

        // 2. Pattern match — iterate pattern list
        for (RegisteredHandler handler : patternHandlers) {
            if (matchesPattern(handler.metadata.eventName(), eventName)) {
                result.add(handler);
            }
        }

        // 3. Sort combined list by order (exact + pattern may interleave)
        result.sort((a, b) -> Integer.compare(a.metadata.order(), b.metadata.order()));
        return result;
    }

    private void invokeHandler(RegisteredHandler handler, ZalsaVanEvent event, String eventName) {
        // maxRetries 0 means one attempt, and 3 means four attempts. A negative value means no
        // attempt at all.
        int maxAttempts = 1 + handler.metadata.maxRetries();
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                Method m = handler.metadata.method();
                if (m.getParameterCount() == 0) {
                    // No-arg handler
                    m.invoke(handler.target);
                } else {
                    // 1-arg handler: pass event if type-compatible, event name for String parameters
                    Class<?> paramType = m.getParameterTypes()[0];
                    // A more specific event parameter that matches the runtime type gets the event
                    // directly.
                    if (event != null && paramType.isInstance(event)) {
                        m.invoke(handler.target, event);
                    } else if (event != null && paramType == String.class) {
                        m.invoke(handler.target, eventName);
                    } else if (event != null && !paramType.isAssignableFrom(ZalsaVanEvent.class)) {
                        // Parameter type can't accept the event — skip this handler
                        logger.debug("Skipping handler {} - parameter type {} not compatible with {}",
                                m.getName(), paramType.getSimpleName(),
                                event != null ? event.getClass().getSimpleName() : "null");
                        // Returning here skips the handler without a retry or an error log.
                        return;
                    } else {
                        // This is reached when the event is null, or when the parameter is a
                        // supertype of ZalsaVanEvent such as Object. The event is then passed as is,
                        // and a null event into a primitive parameter fails.
                        m.invoke(handler.target, event);
                    }
                }
                return; // success
            } catch (Exception e) {
                // A reflective invoke wraps the handler's own exception, so the cause carries the
                // real failure message.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                if (attempt < maxAttempts) {
                    logger.warn("Handler {}.{}() failed (attempt {}/{}): {}",
                            handler.target.getClass().getSimpleName(),
                            handler.metadata.method().getName(),
                            attempt, maxAttempts, cause.getMessage());
                    try {
                        // The retry delay is fixed, not exponential, and blocks the thread. For a
                        // sync handler that is the dispatcher thread.
                        Thread.sleep(handler.metadata.retryBackoffMs());
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        // On interrupt the interrupt flag is restored and the remaining retries
                        // are abandoned without an error log.
                        return;
                    }
                } else {
                    logger.error("Handler {}.{}() failed after {} attempts: {}",
                            handler.target.getClass().getSimpleName(),
                            handler.metadata.method().getName(),
                            maxAttempts, cause.getMessage());
                }
            }
        }
    }

    /**
     * Glob pattern matching: * matches a single dot-segment, ** matches any sequence.
     * Convert glob to regex: "agent.*" → "agent\.[^.]+" (matched against the whole name).
     */
    static boolean matchesPattern(String pattern, String eventName) {
        // Escape dots, then replace ** with .* and * with [^.]+  (match non-dot chars)
        String regex = pattern
                .replace(".", "\\.")
                .replace("**", "<<<DOUBLE>>>")
                .replace("*", "[^.]+")
                .replace("<<<DOUBLE>>>", ".*");
        // Only dots and stars are escaped, so other regex characters in a pattern keep their regex
        // meaning. Pattern.matches requires a full match, e.g. "agent.*" matches "agent.started"
        // but not "agent.a.b", while "agent.**" matches both.
        return Pattern.matches(regex, eventName);
    }

    /**
     * Convert SimpleClassName like "AgentStartedEvent" to "agent.started.event".
     */
    static String camelToDot(String name) {
        // The split is only made at a lowercase-to-uppercase boundary, so runs of capitals stay
        // together: "BDIUpdateEvent" becomes "bdiupdate.event".
        return name.replaceAll("([a-z])([A-Z])", "$1.$2").toLowerCase(Locale.ROOT);
    }

    // ── Internal types ────────────────────────────────────────────────────────

    private record RegisteredHandler(Object target, EventHandlerMetadata metadata) {}
}
