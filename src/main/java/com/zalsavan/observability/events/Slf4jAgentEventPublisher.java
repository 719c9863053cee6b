package com.zalsavan.observability.events;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.zalsavan.events.ZalsaVanEvent;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link AgentEventPublisher}: serializes every event as a JSON payload
 * to a {@link Logger} whose name is the event's class.
 *
 * <p>Each event is logged at the SLF4J level matching the level it was published at
 * ({@code debug/info/warn/error}; {@link EventLevel#CRITICAL} goes to {@code error}).
 *
 * <p>Serialization is best-effort: if Jackson cannot serialize the event (e.g.
 * unregistered custom type) the publisher falls back to {@code event.toString()}
 * so the observation is never lost.
 *
 * <p><b>Thread-safety</b>: Logger lookups are thread-safe; a single shared
 * {@link ObjectMapper} is reused (thread-safe for serialization after configuration).
 */
public class Slf4jAgentEventPublisher implements AgentEventPublisher {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    private static final Logger SELF_LOGGER = LoggerFactory.getLogger(Slf4jAgentEventPublisher.class);

    private final EventLevel threshold;

    public Slf4jAgentEventPublisher() {
        this(EventLevel.DEBUG);
    }

    /**
     * Creates a publisher that drops events below {@code threshold}. Use to silence
     * DEBUG-level chatter in production; the no-arg constructor accepts every level.
     */
    public Slf4jAgentEventPublisher(EventLevel threshold) {
        // A null threshold is stored as given and makes isEnabled throw on the first publish.
        this.threshold = threshold;
    }

    @Override
    public void publish(ZalsaVanEvent event) {
        // The context is taken from the calling thread, so it matches only when publish is called
        // on the emitting thread.
        publish(event, EventLevel.INFO, AgentContext.currentOptional().orElse(EventContext.empty()));
    }

    @Override
    public void publish(ZalsaVanEvent event, EventLevel level, EventContext context) {
        // Checked before the logger lookup and serialization so dropped levels cost nothing
        // further.
        if (!isEnabled(level)) return;

        // Route to a logger named after the event class so consumers can set per-event
        // levels in their logging configuration.
        Logger logger = LoggerFactory.getLogger(event.getClass());
        // Serialization always runs, even when the SLF4J logger has this level turned off.
        String json = serialize(event, level, context);

        switch (level) {
            case DEBUG    -> logger.debug(json);
            case INFO     -> logger.info(json);
            case WARN     -> logger.warn(json);
            case ERROR    -> logger.error(json);
            case CRITICAL -> logger.error(json);   // SLF4J has no level above error
            default       -> { /* unreachable: all enum values are handled above */ }
        }
    }

    @Override
    public boolean isEnabled(EventLevel level) {
        return level.atLeast(threshold);
    }

    /**
     * Serializes event + level + context into a single JSON envelope.
     * The outer object carries the level and context as top-level fields so
     * structured-log consumers can filter without walking the event body.
     */
    private String serialize(ZalsaVanEvent event, EventLevel level, EventContext context) {
        // A HashMap, so key order in the JSON output is not guaranteed.
        Map<String, Object> payload = new HashMap<>();
        payload.put("eventId",   event.eventId());
        payload.put("eventType", event.eventType());
        payload.put("timestamp", event.timestamp());
        payload.put("level",     level.name());
        payload.put("context",   context);
        payload.put("event",     event);
        try {
            return MAPPER.writeValueAsString(payload);
        } catch (JsonProcessingException e) {
            // Best-effort: never drop an observation because the event type is not JSON-friendly.
            SELF_LOGGER.warn("Failed to serialize {} as JSON, falling back to toString: {}",
                event.getClass().getSimpleName(), e.getMessage());
            // The fallback text carries no level or context envelope, only the event's own
            // toString.
            return event.toString();
        }
    }
}
