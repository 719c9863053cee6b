package com.zalsavan.reliability;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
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

/**
 * Filesystem-backed {@link CheckpointStore}, layout
 * {@code <root>/<runId>/<stepIndex>.json}.
 *
 * <p>Each checkpoint is serialized as JSON via Jackson.
 * Writes are crash-safe:
 * <ol>
 *   <li>Bytes are written to {@code <stepIndex>.json.tmp}.</li>
 *   <li>The tmp file is {@link FileChannel#force fsynced} when the channel
 *       is a {@link FileChannel}.</li>
 *   <li>The tmp file is renamed to {@code <stepIndex>.json} via
 *       {@link StandardCopyOption#ATOMIC_MOVE ATOMIC_MOVE}.</li>
 * </ol>
 * This prevents partial-write reads at the cost of one extra
 * {@code open / fsync / rename} sequence.
 *
 * <p>The {@link Checkpoint#state() state} byte array is Base64-encoded as a
 * string field so the JSON document stays self-contained and
 * human-inspectable.
 *
 * <p>Concurrency: per-run synchronization is the caller's responsibility — the
 * runner does not issue concurrent saves for the same {@code runId}.
 * Distinct runs can write concurrently because the directories don't overlap.
 */
public final class FilesystemCheckpointStore implements CheckpointStore {

    /** Single shared mapper — configured once, then thread-safe and reusable. */
    private static final ObjectMapper MAPPER = buildMapper();

    private final Path root;

    /**
     * @param root directory under which {@code <runId>/<stepIndex>.json}
     *             files are written; created if absent
     * @throws java.io.UncheckedIOException if root cannot be created
     */
    public FilesystemCheckpointStore(Path root) {
        this.root = Objects.requireNonNull(root, "root cannot be null");
        try {
            // If root already exists as a directory this succeeds. If a regular file sits at that
            // path, it throws.
            Files.createDirectories(root);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to create checkpoint root: " + root, e);
        }
    }

    private static ObjectMapper buildMapper() {
        // ISO-8601 dates, lenient on unknown fields, nulls omitted.
        ObjectMapper m = new ObjectMapper();
        m.registerModule(new JavaTimeModule());
        m.registerModule(new Jdk8Module());
        m.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        m.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        m.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);
        return m;
    }

    @Override
    public void save(Checkpoint cp) {
        Objects.requireNonNull(cp, "cp cannot be null");
        Path runDir = runDir(cp.runId());
        try {
            Files.createDirectories(runDir);
            // Because the file name is the step index, re-saving the same step overwrites its
            // file. This matches the store contract.
            Path target = runDir.resolve(cp.stepIndex() + ".json");
            Path tmp = runDir.resolve(cp.stepIndex() + ".json.tmp");

            Map<String, Object> envelope = new LinkedHashMap<>();
            envelope.put("runId", cp.runId());
            envelope.put("stepIndex", cp.stepIndex());
            envelope.put("capturedAt", cp.capturedAt().toString());
            envelope.put("stateBase64", Base64.getEncoder().encodeToString(cp.state()));
            envelope.put("metadata", cp.metadata());
            cp.previousCheckpointId().ifPresent(previousId -> envelope.put("previousCheckpointId", previousId));

            byte[] json = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(envelope);
            // TRUNCATE_EXISTING clears a .tmp left behind by an earlier crashed save before the
            // new bytes are written.
            try (SeekableByteChannel ch = Files.newByteChannel(
                    tmp,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE)) {
                ch.write(ByteBuffer.wrap(json));
                // Channels from the default filesystem are FileChannels. Other providers may skip
                // the fsync, but the rename stays atomic.
                if (ch instanceof FileChannel fc) {
                    fc.force(true);
                }
            }
            // ATOMIC_MOVE means readers see either the old file or the complete new one. It throws
            // if the filesystem cannot rename atomically.
            Files.move(tmp, target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to save checkpoint " + cp.checkpointId(), e);
        }
    }

    @Override
    public Optional<Checkpoint> latest(String runId) {
        List<Checkpoint> all = history(runId);
        return all.isEmpty() ? Optional.empty() : Optional.of(all.get(all.size() - 1));
    }

    @Override
    public List<Checkpoint> history(String runId) {
        Objects.requireNonNull(runId, "runId cannot be null");
        Path dir = runDir(runId);
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        List<Checkpoint> out = new ArrayList<>();
        // The "*.json" glob leaves out leftover ".json.tmp" files, so a half-written save is never
        // read.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.json")) {
            for (Path p : stream) {
                // Unreadable files are skipped silently, so latest() can return an older
                // checkpoint than the newest file on disk.
                try {
                    out.add(readCheckpoint(p));
                } catch (IOException e) {
                    // Skip files that cannot be read or parsed; the gap in
                    // the stepIndex sequence remains visible at resume time.
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to list checkpoints under " + dir, e);
        }
        // Files are sorted numerically by index, not by name. For example, 10.json comes after
        // 9.json.
        out.sort(Comparator.comparingInt(Checkpoint::stepIndex));
        return Collections.unmodifiableList(out);
    }

    @Override
    public void truncate(String runId, Instant before) {
        Objects.requireNonNull(runId, "runId cannot be null");
        Objects.requireNonNull(before, "before cannot be null");
        List<Checkpoint> all = history(runId);
        if (all.isEmpty()) return;
        Checkpoint keep = all.get(all.size() - 1);
        for (Checkpoint cp : all) {
            // The newest checkpoint is kept whatever its age, so latest() still has a resume
            // target after truncation.
            if (cp == keep) continue;
            if (cp.capturedAt().isBefore(before)) {
                // Files are found again by step index. A file that was skipped as unreadable
                // during history() is never deleted.
                Path file = runDir(runId).resolve(cp.stepIndex() + ".json");
                try {
                    Files.deleteIfExists(file);
                } catch (IOException e) {
                    throw new UncheckedIOException("Failed to delete checkpoint " + cp.checkpointId(), e);
                }
            }
        }
    }

    private Path runDir(String runId) {
        // Reject path traversal — runIds come from caller and could embed
        // "../" segments.
        validateRunId(runId);
        return root.resolve(runId);
    }

    private static void validateRunId(String runId) {
        if (runId == null || runId.isBlank()) {
            throw new IllegalArgumentException("runId cannot be null or blank");
        }
        // A run id should be a single path segment under root.
        // Reject any non-trivial path component to keep filesystem writes
        // bounded.
        if (runId.contains("/") || runId.contains("\\")
                || runId.contains("..") || runId.indexOf(0) >= 0) {
            throw new IllegalArgumentException("runId contains forbidden path characters: " + runId);
        }
    }

    @SuppressWarnings("unchecked")
    private Checkpoint readCheckpoint(Path file) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        Map<String, Object> env = MAPPER.readValue(bytes, Map.class);
        String runId = (String) env.get("runId");
        // Any parse or cast failure except IOException, such as a missing field, propagates out of
        // history() instead of the file being skipped.
        int stepIndex = ((Number) env.get("stepIndex")).intValue();
        Instant capturedAt = Instant.parse((String) env.get("capturedAt"));
        byte[] state = Base64.getDecoder().decode((String) env.get("stateBase64"));
        // A metadata value of null in the JSON stays null here. The Checkpoint constructor then
        // turns it into an empty map.
        Map<String, Object> metadata = (Map<String, Object>) env.getOrDefault("metadata", Map.of());
        Optional<String> prev = Optional.ofNullable((String) env.get("previousCheckpointId"));
        return new Checkpoint(runId, stepIndex, capturedAt, state, metadata, prev);
    }
}
