/*
 * Converts an IdempotencyEntry to and from JSON text holding result or failure, storedAt and
 * firstAttemptId. encode flattens the entry into an ordered map before Jackson writes it. decode
 * reads an untyped map, unwraps any Optional-style wrappers, and picks success or failure by which
 * of the two fields remains. The entry is then rebuilt through the record constructor, so its
 * one-of-result-or-failure rule is checked again on every read.
 */
package com.zalsavan.idempotency;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * JSON codec for {@link IdempotencyEntry}. Uses a Jackson ObjectMapper with
 * Jdk8Module (handles {@link java.util.Optional}) and JavaTimeModule (handles
 * {@link java.time.Instant}).
 *
 * <p>The codec is package-private because the wire format is an
 * implementation detail of
 * {@link com.zalsavan.idempotency.PostgresIdempotencyStore} — consumers interact
 * with entries via {@link IdempotencyEntry} directly.</p>
 */
final class IdempotencyEntryCodec {

    /**
     * One mapper is shared by every call; Jackson mappers may be shared across threads only while
     * their configuration stays unchanged after setup.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    private IdempotencyEntryCodec() {
    }

    /** Serialise an entry to its JSON wire format. */
    static String encode(IdempotencyEntry entry) {
        // Insertion order fixes the JSON key order: result or failure first, then storedAt, then
        // firstAttemptId.
        Map<String, Object> map = new LinkedHashMap<>();
        if (entry.result().isPresent()) {
            map.put("result", entry.result().get());
        }
        if (entry.failure().isPresent()) {
            IdempotencyEntry.FailureSnapshot snap = entry.failure().get();
            Map<String, String> failureMap = new LinkedHashMap<>();
            failureMap.put("exceptionClass", snap.exceptionClass());
            failureMap.put("message", snap.message());
            map.put("failure", failureMap);
        }
        // Stored as Instant.toString text so that decode can read it back with Instant.parse.
        map.put("storedAt", entry.storedAt().toString());
        map.put("firstAttemptId", entry.firstAttemptId());

        try {
            return MAPPER.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(
                    "Failed to serialize IdempotencyEntry to JSON: " + e.getMessage(), e);
        }
    }

    /** Deserialise an entry from its JSON wire format. */
    static IdempotencyEntry decode(String json) {
        try {
            // Reading into a plain Map means a stored result comes back as Jackson's generic types
            // (maps, lists, strings, numbers, booleans), not as its original class.
            @SuppressWarnings("unchecked")
            Map<String, Object> raw = MAPPER.readValue(json, Map.class);
            return decodeFromMap(raw);
        } catch (IOException e) {
            throw new IllegalStateException(
                    "Failed to deserialize IdempotencyEntry from JSON: " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static IdempotencyEntry decodeFromMap(Map<String, Object> raw) {
        // A value may appear either raw or as a {present, value} wrapper —
        // both disambiguated in unwrapOptional below.
        Object resultRaw = unwrapOptional(raw.get("result"));
        Object failureRaw = unwrapOptional(raw.get("failure"));

        // A missing firstAttemptId gives null here and the record constructor then throws; a
        // missing storedAt becomes the text "null", which Instant.parse rejects.
        String firstAttemptId = (String) raw.get("firstAttemptId");
        Instant storedAt = Instant.parse(String.valueOf(raw.get("storedAt")));

        // A JSON null result reads as Java null, so it counts as absent.
        if (resultRaw != null && failureRaw == null) {
            return new IdempotencyEntry(
                    Optional.of(resultRaw),
                    Optional.empty(),
                    storedAt,
                    firstAttemptId);
        }
        if (failureRaw != null && resultRaw == null) {
            // A missing exceptionClass or message yields null, which FailureSnapshot rejects.
            Map<String, String> fmap = (Map<String, String>) failureRaw;
            IdempotencyEntry.FailureSnapshot snapshot = new IdempotencyEntry.FailureSnapshot(
                    fmap.get("exceptionClass"),
                    fmap.get("message"));
            return new IdempotencyEntry(
                    Optional.empty(),
                    Optional.of(snapshot),
                    storedAt,
                    firstAttemptId);
        }

        // Reached when both fields are present or when neither is.
        throw new IllegalStateException(
                "IdempotencyEntry JSON has neither a result nor a failure: " + raw);
    }

    /**
     * Returns the inner value when present is Boolean true, and null when present is false or any
     * other value. Anything else, including a map that lacks either key, is returned unchanged. A
     * genuine result map that happens to hold both keys is unwrapped as well.
     */
    private static Object unwrapOptional(Object value) {
        if (value == null) return null;
        if (value instanceof Map<?, ?> m && m.containsKey("present") && m.containsKey("value")) {
            return Boolean.TRUE.equals(m.get("present")) ? m.get("value") : null;
        }
        return value;
    }
}
