/*
 * Stores checkpoints in an S3 bucket as one JSON object per run and step. save turns a checkpoint
 * into a map envelope with base64 state and uploads it. history lists every object under the run's
 * prefix page by page, downloads and decodes each, then sorts them by step index. latest and
 * truncate are both built on history. The only shared state is the client, bucket and prefix set
 * at construction, plus one static mapper.
 */
package com.zalsavan.reliability;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import software.amazon.awssdk.core.ResponseBytes;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * {@link CheckpointStore} backed by Amazon S3.
 *
 * <h2>Key layout</h2>
 * Objects live under a configurable {@code keyPrefix} (default
 * {@code "zalsavan/checkpoints/"}) as:
 * <pre>
 *   {keyPrefix}{runId}/{stepIndex}.json
 * </pre>
 *
 * <h2>Serialisation</h2>
 * Each checkpoint is stored as a Jackson-encoded JSON document. The
 * {@code state} byte array is base64-encoded; metadata is preserved as a
 * JSON object.
 *
 * <h2>Thread-safety</h2>
 * S3Client is thread-safe; this store is safe for concurrent use.
 */
public final class S3CheckpointStore implements CheckpointStore {

    private final S3Client s3;
    private final String bucket;
    /**
     * Prepended to the run id with no separator added, so prefix "cp" with run "r1" and step 3
     * gives key "cpr1/3.json". An empty prefix is accepted.
     */
    private final String keyPrefix;

    /** Default key prefix: {@value}. */
    public static final String DEFAULT_KEY_PREFIX = "zalsavan/checkpoints/";

    /**
     * Built once and shared by every instance. A Jackson ObjectMapper may be used from many
     * threads once it has been configured.
     */
    private static final ObjectMapper MAPPER = buildMapper();

    /**
     * @param s3     a configured {@link S3Client}; never {@code null}
     * @param bucket target bucket; never {@code null}, never blank
     */
    public S3CheckpointStore(final S3Client s3, final String bucket) {
        this(s3, bucket, DEFAULT_KEY_PREFIX);
    }

    /**
     * @param s3        a configured {@link S3Client}; never {@code null}
     * @param bucket    target bucket; never {@code null}, never blank
     * @param keyPrefix prefix for every key; never {@code null}
     */
    public S3CheckpointStore(final S3Client s3, final String bucket, final String keyPrefix) {
        this.s3 = Objects.requireNonNull(s3, "s3 cannot be null");
        this.bucket = Objects.requireNonNull(bucket, "bucket cannot be null");
        this.keyPrefix = Objects.requireNonNull(keyPrefix, "keyPrefix cannot be null");
        // This check runs after the null checks, so isBlank is never called on null. Only the
        // bucket is tested for blankness.
        if (bucket.isBlank()) {
            throw new IllegalArgumentException("bucket cannot be blank");
        }
    }

    private static ObjectMapper buildMapper() {
        ObjectMapper m = new ObjectMapper();
        m.registerModule(new JavaTimeModule());
        m.registerModule(new Jdk8Module());
        // Date-time values are written as ISO-8601 text rather than numeric timestamps.
        m.disable(com.fasterxml.jackson.databind.SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        m.disable(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return m;
    }

    @Override
    public void save(final Checkpoint cp) {
        Objects.requireNonNull(cp, "cp cannot be null");
        // The run id is checked before the key is built, so a "/" in it cannot place the object
        // under another run's prefix.
        validateRunId(cp.runId());
        byte[] body = encode(cp);
        s3.putObject(
                PutObjectRequest.builder()
                        .bucket(bucket)
                        .key(objectKey(cp.runId(), cp.stepIndex()))
                        .contentType("application/json")
                        .build(),
                RequestBody.fromBytes(body));
    }

    @Override
    public Optional<Checkpoint> latest(final String runId) {
        Objects.requireNonNull(runId, "runId cannot be null");
        // A null id fails with NullPointerException on the line above, before validateRunId can
        // raise IllegalArgumentException.
        validateRunId(runId);
        List<Checkpoint> all = history(runId);
        // history returns the list in ascending step order, so the last element has the highest
        // step. Every checkpoint of the run is downloaded just to return this one.
        return all.isEmpty() ? Optional.empty() : Optional.of(all.get(all.size() - 1));
    }

    @Override
    public List<Checkpoint> history(final String runId) {
        Objects.requireNonNull(runId, "runId cannot be null");
        validateRunId(runId);
        // The trailing "/" stops run "r1" from also matching objects of run "r10".
        String prefix = keyPrefix + runId + "/";
        ListObjectsV2Request listReq = ListObjectsV2Request.builder()
                .bucket(bucket)
                .prefix(prefix)
                .build();
        List<Checkpoint> out = new ArrayList<>();
        String continuation = null;
        ListObjectsV2Response resp;
        do {
            // The first page is requested without a token. Each later page reuses the same request
            // with the token from the previous response.
            ListObjectsV2Request paged = (continuation == null)
                    ? listReq
                    : listReq.toBuilder().continuationToken(continuation).build();
            resp = s3.listObjectsV2(paged);
            for (S3Object obj : resp.contents()) {
                // Objects under the prefix that lack the ".json" suffix are ignored.
                if (!obj.key().endsWith(".json")) continue;
                try {
                    // An object can vanish between the listing and the download, for example
                    // through a concurrent truncate. That case is skipped rather than failing the
                    // whole history.
                    out.add(getCheckpoint(obj.key()));
                } catch (NoSuchKeyException e) {
                    // race &mdash; skip
                }
            }
            continuation = resp.nextContinuationToken();
        } while (Boolean.TRUE.equals(resp.isTruncated()));
        // S3 lists keys as strings, so "10.json" comes before "2.json". Sorting by the numeric
        // step restores the real order.
        out.sort(java.util.Comparator.comparingInt(Checkpoint::stepIndex));
        return Collections.unmodifiableList(out);
    }

    @Override
    public void truncate(final String runId, final Instant before) {
        Objects.requireNonNull(runId, "runId cannot be null");
        Objects.requireNonNull(before, "before cannot be null");
        validateRunId(runId);
        List<Checkpoint> all = history(runId);
        if (all.isEmpty()) return;
        // The highest step is always kept, even if it is older than the cutoff. With steps 1, 2
        // and 3 all captured before the cutoff, 1 and 2 are deleted and 3 stays.
        Checkpoint keep = all.get(all.size() - 1);
        for (Checkpoint cp : all) {
            // Comparing by reference works here because keep is taken from this same list.
            if (cp == keep) continue;
            if (!cp.capturedAt().isBefore(before)) continue;
            // Objects are deleted one request at a time. If a delete throws, the earlier deletions
            // remain done and the later ones are not attempted.
            s3.deleteObject(DeleteObjectRequest.builder()
                    .bucket(bucket)
                    .key(objectKey(cp.runId(), cp.stepIndex()))
                    .build());
        }
    }

    // ----- helpers -----

    private Checkpoint getCheckpoint(final String key) {
        ResponseBytes<GetObjectResponse> resp = s3.getObjectAsBytes(
                GetObjectRequest.builder()
                        .bucket(bucket)
                        .key(key)
                        .build());
        return decode(resp.asByteArray());
    }

    private String objectKey(final String runId, final int stepIndex) {
        // The step is written in decimal, so step 7 maps to "7.json" and step -1 to "-1.json".
        return keyPrefix + runId + "/" + stepIndex + ".json";
    }

    private static void validateRunId(final String runId) {
        if (runId == null || runId.isBlank()) {
            throw new IllegalArgumentException("runId cannot be null or blank");
        }
        // A "/" or "\" would nest the key under another path, and indexOf(0) detects a NUL
        // character.
        if (runId.contains("/") || runId.contains("\\") || runId.indexOf(0) >= 0) {
            throw new IllegalArgumentException("runId contains forbidden characters: " + runId);
        }
    }

    private static byte[] encode(final Checkpoint cp) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("runId", cp.runId());
        envelope.put("stepIndex", cp.stepIndex());
        // Instant.toString gives ISO-8601 text, which decode turns back into an Instant with
        // Instant.parse.
        envelope.put("capturedAt", cp.capturedAt().toString());
        envelope.put("stateBase64", Base64.getEncoder().encodeToString(cp.state()));
        envelope.put("metadata", cp.metadata());
        // The key is left out when there is no previous id. decode then reads the missing value
        // back as Optional.empty.
        cp.previousCheckpointId().ifPresent(p -> envelope.put("previousCheckpointId", p));
        try {
            return MAPPER.writeValueAsBytes(envelope);
        } catch (java.io.IOException e) {
            throw new UncheckedIOException("Failed to encode checkpoint " + cp.checkpointId(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Checkpoint decode(final byte[] body) {
        try {
            // The JSON is read into a generic map, so numbers arrive as Integer or Long. That is
            // why stepIndex is cast to Number.
            Map<String, Object> env = MAPPER.readValue(body, Map.class);
            String runId = (String) env.get("runId");
            int stepIndex = ((Number) env.get("stepIndex")).intValue();
            Instant capturedAt = Instant.parse((String) env.get("capturedAt"));
            // runId, stepIndex, capturedAt and stateBase64 must all be present; only metadata and
            // previousCheckpointId have fallbacks.
            byte[] state = Base64.getDecoder().decode((String) env.get("stateBase64"));
            Map<String, Object> metadata = (Map<String, Object>) env.getOrDefault("metadata", Map.of());
            Optional<String> prev = Optional.ofNullable((String) env.get("previousCheckpointId"));
            return new Checkpoint(runId, stepIndex, capturedAt, state, metadata, prev);
        } catch (java.io.IOException e) {
            throw new UncheckedIOException("Failed to decode checkpoint JSON", e);
        } catch (SdkException e) {
            throw new IllegalStateException("S3 SDK error during checkpoint decode", e);
        }
    }
}
