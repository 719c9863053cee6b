package com.zalsavan.observability.errors;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each report as JSON through SLF4J.
 */
public final class Slf4jErrorReportPublisher implements ErrorReportPublisher {

    // Pre-configured ObjectMapper: Jdk8Module for Optional, JavaTimeModule for Instant/Duration,
    // ISO-8601 string timestamps.
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    private static final Logger SELF_LOGGER = LoggerFactory.getLogger(Slf4jErrorReportPublisher.class);
    private static final Logger UMBRELLA =
            LoggerFactory.getLogger(ErrorReport.class);

    /**
     * Serialises {@code report} to JSON and emits it twice:
     * <ol>
     *   <li>through a per-error-class logger named after {@link ErrorReport#errorClass()}; and</li>
     *   <li>through {@link #UMBRELLA} ({@code com.zalsavan.observability.errors.ErrorReport}).</li>
     * </ol>
     * <p>
     * Log level is selected from {@link ErrorReport#category()}:
     * </p>
     * <ul>
     *   <li>{@code TRANSIENT}, {@code RESOURCE}, {@code EXTERNAL} → {@link Logger#warn(String)}</li>
     *   <li>all other categories → {@link Logger#error(String)}</li>
     * </ul>
     *
     * @param report the error report to log; silently ignored if {@code null}
     */
    @Override
    public void publish(ErrorReport report) {
        if (report == null) return;
        String json = serialize(report);
        Logger perError = perErrorLogger(report);
        emit(perError, report, json);
        // Avoid double-emit when the per-error logger *is* the umbrella logger.
        if (perError != UMBRELLA) {
            emit(UMBRELLA, report, json);
        }
    }

    private static void emit(Logger logger, ErrorReport report, String json) {
        switch (report.category()) {
            case TRANSIENT, RESOURCE, EXTERNAL -> logger.warn(json);
            default -> logger.error(json);
        }
    }

    private static Logger perErrorLogger(ErrorReport report) {
        String name = report.errorClass();
        // Blank names would give an unnamed logger, so they go to the umbrella logger.
        if (name == null || name.isBlank()) return UMBRELLA;
        try {
            return LoggerFactory.getLogger(name);
        } catch (RuntimeException e) {
            // Defensive: a failing logger lookup shouldn't wedge error publishing.
            return UMBRELLA;
        }
    }

    private static String serialize(ErrorReport report) {
        try {
            return MAPPER.writeValueAsString(report);
        } catch (JsonProcessingException e) {
            // Fallback embeds fields without JSON escaping, so quotes in them can make the output
            // invalid JSON.
            SELF_LOGGER.warn("Failed to serialize ErrorReport (fingerprint={}, errorClass={}): {}",
                    report.fingerprint(), report.errorClass(), e.getMessage());
            // Fall back to a minimal representation so we never lose the report entirely.
            return "{\"fingerprint\":\"" + report.fingerprint() + "\",\"errorClass\":\""
                    + report.errorClass() + "\",\"errorCode\":\"" + report.errorCode()
                    + "\",\"category\":\"" + report.category()
                    + "\",\"serializationFallback\":true}";
        }
    }
}
