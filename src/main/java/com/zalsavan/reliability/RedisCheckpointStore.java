package com.zalsavan.reliability;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import redis.clients.jedis.RedisClient;

/**
 * Redis-backed {@link CheckpointStore} for multi-pod production deploys,
 * built on the Jedis {@link RedisClient}. Storage layout:
 *
 * <ul>
 *   <li>{@code <prefix><runId>:<stepIndex>} — STRING value containing the
 *       Jackson-serialized {@link Checkpoint} envelope ({@code capturedAt}
 *       written as an ISO-8601 string; {@code state[]} Base64-encoded so JSON
 *       stays UTF-8 safe).
 *   <li>{@code <prefix><runId>:idx} — SORTED SET, {@code member} =
 *       stepIndex (decimal string), {@code score} = stepIndex (so ZRANGE
 *       returns step order). Used for {@link #latest} (ZRANGE -1 -1)
 *       and {@link #history} (full ZRANGE).
 * </ul>
 *
 * <p>{@link #save} writes blob then index. The two writes are not jointly
 * atomic; on a partial failure the blob exists without an index entry,
 * which is safe because {@code latest} and {@code history} only return
 * indexed entries.
 */
public final class RedisCheckpointStore implements CheckpointStore {

    /** Default key prefix — combine with run id and step index. */
    public static final String DEFAULT_KEY_PREFIX = "zalsavan:cp:";

    /**
     * The mapper is shared across all instances; ObjectMapper is thread-safe once configured, and
     * it is never reconfigured after buildMapper.
     */
    private static final ObjectMapper MAPPER = buildMapper();

    private final RedisClient client;
    private final String keyPrefix;

    /** Uses {@link #DEFAULT_KEY_PREFIX}. */
    public RedisCheckpointStore(RedisClient client) {
        this(client, DEFAULT_KEY_PREFIX);
    }

    /** Custom-prefix constructor — primarily for tests / multi-tenant deploys. */
    public RedisCheckpointStore(RedisClient client, String keyPrefix) {
        this.client = Objects.requireNonNull(client, "client cannot be null");
        this.keyPrefix = Objects.requireNonNull(keyPrefix, "keyPrefix cannot be null");
    }

    private static ObjectMapper buildMapper() {
        ObjectMapper m = new ObjectMapper();
        m.registerModule(new JavaTimeModule());
        m.registerModule(new Jdk8Module());
        // Dates are written as ISO-8601 text rather than numeric timestamps. encode already stores
        // capturedAt as a string, so this setting covers any temporal values in metadata.
        m.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // Unknown envelope fields are ignored, so blobs that carry extra keys still decode.
        m.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return m;
    }

    @Override
    public void save(Checkpoint cp) {
        Objects.requireNonNull(cp, "cp cannot be null");
        String blobKey = blobKey(cp.runId(), cp.stepIndex());
        String indexKey = indexKey(cp.runId());
        // 1) blob first
        client.set(blobKey, encode(cp));
        // 2) then index entry (so a partial failure leaves an unindexed blob
        //    rather than an index entry pointing at a missing blob)
        client.zadd(indexKey, cp.stepIndex(), String.valueOf(cp.stepIndex()));
    }

    @Override
    public Optional<Checkpoint> latest(String runId) {
        Objects.requireNonNull(runId, "runId cannot be null");
        // ZRANGE -1 -1 returns the single highest-scored member, i.e. the largest step index.
        List<String> highest = client.zrange(indexKey(runId), -1, -1);
        if (highest == null || highest.isEmpty()) {
            return Optional.empty();
        }
        int stepIndex = Integer.parseInt(highest.get(0));
        String blob = client.get(blobKey(runId, stepIndex));
        // An index entry whose blob is missing yields empty rather than falling back to an older
        // checkpoint.
        return blob == null ? Optional.<Checkpoint>empty() : Optional.of(decode(blob));
    }

    @Override
    public List<Checkpoint> history(String runId) {
        Objects.requireNonNull(runId, "runId cannot be null");
        List<String> indices = client.zrange(indexKey(runId), 0, -1);
        if (indices == null || indices.isEmpty()) {
            return List.of();
        }
        List<Checkpoint> out = new ArrayList<>(indices.size());
        for (String idx : indices) {
            int stepIndex = Integer.parseInt(idx);
            String blob = client.get(blobKey(runId, stepIndex));
            if (blob == null) {
                // An entry can lose its blob when truncate's DEL succeeds but its ZREM does not
                // run.
                continue; // index entry without backing blob — truncated mid-flight
            }
            out.add(decode(blob));
        }
        // ZRANGE returns score-ascending, i.e. ordered by step index.
        return Collections.unmodifiableList(out);
    }

    @Override
    public void truncate(String runId, Instant before) {
        Objects.requireNonNull(runId, "runId cannot be null");
        Objects.requireNonNull(before, "before cannot be null");
        // history skips unindexed blobs, so blobs left by a failed save are never truncated and
        // stay in Redis.
        List<Checkpoint> all = history(runId);
        if (all.isEmpty()) {
            return;
        }
        // The newest checkpoint is always kept.
        Checkpoint keep = all.get(all.size() - 1);
        for (Checkpoint cp : all) {
            if (cp == keep) continue;
            // Checkpoints captured exactly at before are kept; only strictly earlier ones are
            // deleted.
            if (!cp.capturedAt().isBefore(before)) continue;
            // Drop blob and its index entry. ZREM is idempotent so retry-safe.
            client.del(blobKey(runId, cp.stepIndex()));
            client.zrem(indexKey(runId), String.valueOf(cp.stepIndex()));
        }
    }

    // ----- key helpers -----

    private String blobKey(String runId, int stepIndex) {
        // The key is plain concatenation, so a runId containing ':' can produce keys that overlap
        // with another run's keys.
        return keyPrefix + runId + ":" + stepIndex;
    }

    private String indexKey(String runId) {
        return keyPrefix + runId + ":idx";
    }

    // ----- (de)serialisation -----

    private static String encode(Checkpoint cp) {
        // Build a flat map so we control the on-disk shape and decouple it
        // from the in-memory record.
        java.util.Map<String, Object> envelope = new java.util.LinkedHashMap<>();
        envelope.put("runId", cp.runId());
        envelope.put("stepIndex", cp.stepIndex());
        envelope.put("capturedAt", cp.capturedAt().toString());
        envelope.put("stateBase64", Base64.getEncoder().encodeToString(cp.state()));
        envelope.put("metadata", cp.metadata());
        // previousCheckpointId is written only when present; decode turns an absent field back
        // into Optional.empty().
        cp.previousCheckpointId().ifPresent(p -> envelope.put("previousCheckpointId", p));
        try {
            return MAPPER.writeValueAsString(envelope);
        } catch (java.io.IOException e) {
            throw new UncheckedIOException(
                    "Failed to encode checkpoint " + cp.checkpointId(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Checkpoint decode(String json) {
        try {
            java.util.Map<String, Object> env =
                    MAPPER.readValue(json, java.util.Map.class);
            String runId = (String) env.get("runId");
            // Jackson may decode the number as Integer or Long, so it is read through Number.
            int stepIndex = ((Number) env.get("stepIndex")).intValue();
            Instant capturedAt = Instant.parse((String) env.get("capturedAt"));
            byte[] state = Base64.getDecoder().decode((String) env.get("stateBase64"));
            // Blobs with no metadata field decode to an empty immutable map.
            java.util.Map<String, Object> metadata =
                    (java.util.Map<String, Object>) env.getOrDefault("metadata", java.util.Map.of());
            Optional<String> prev = Optional.ofNullable((String) env.get("previousCheckpointId"));
            return new Checkpoint(runId, stepIndex, capturedAt, state, metadata, prev);
        } catch (java.io.IOException e) {
            throw new UncheckedIOException("Failed to decode checkpoint JSON", e);
        }
    }

}
