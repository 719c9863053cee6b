package com.zalsavan.idempotency;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

/**
 * Derives idempotency keys for the input-based {@link KeyStrategy strategies}.
 *
 * <ul>
 *   <li>{@link KeyStrategy#HASH_INPUT}: {@code h:<tool>:<sha256>} over the canonical JSON of the
 *       input (map keys and bean properties sorted), so equal inputs give equal keys whatever
 *       the map's iteration order;</li>
 *   <li>{@link KeyStrategy#UUID}: {@code u:<tool>:<random uuid>}, a fresh key per call;</li>
 *   <li>{@link KeyStrategy#EXPLICIT} and {@link KeyStrategy#NONE}: null, because the key comes
 *       from an {@link IdempotencyKeySupplier} or there is none.</li>
 * </ul>
 */
public final class IdempotencyKey {

    /**
     * Sorted map entries and bean properties make the JSON, and so the hash, independent of
     * iteration order; dates are written as ISO strings rather than timestamps.
     */
    private static final ObjectMapper CANONICAL = JsonMapper.builder()
            .addModule(new Jdk8Module())
            .addModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
            .enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
            .build();

    private IdempotencyKey() {
    }

    /**
     * @throws IllegalArgumentException when the input cannot be rendered as JSON
     */
    public static String derive(KeyStrategy strategy, Map<String, Object> input, String toolName) {
        return switch (strategy) {
            // Example: tool "search" with {b=1, a=2} hashes {"a":2,"b":1}, giving h:search:
            // followed by 64 hex characters.
            case HASH_INPUT -> "h:" + toolName + ":" + sha256(canonicalJson(input, toolName));
            // A new random key on each call, so two calls with equal input never share a key.
            case UUID -> "u:" + toolName + ":" + UUID.randomUUID();
            case EXPLICIT, NONE -> null;
        };
    }

    private static String canonicalJson(Map<String, Object> input, String toolName) {
        try {
            // Null input hashes the same as an empty map, as "{}".
            return CANONICAL.writeValueAsString(input == null ? Map.of() : input);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(
                    "Cannot derive an idempotency key for tool '" + toolName
                            + "': input is not serializable (" + e.getOriginalMessage() + ")", e);
        }
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }
}
