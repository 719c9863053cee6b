/*
 * Stores each checkpoint as one JSON file, optionally GZIP-compressed, inside a per-thread
 * directory under a base directory, and stores pending writes as separate files directly in the
 * base directory, keyed by checkpoint ID. put serializes a snapshot through writeAtomically and
 * then trims the oldest files with rotateCheckpoints. getTuple and list find files through
 * listCheckpointFiles, whose name sort also serves as the chronological order, and readCheckpoint
 * joins each snapshot with its writes file through loadWrites. Per-thread read-write locks, kept
 * in a shared concurrent map, make put and delete exclusive against readers of the same thread ID.
 * Most I/O failures surface as StateException, while the statistics helpers log and return zero
 * instead.
 */
package com.zalsavan.state;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lombok.extern.slf4j.Slf4j;

/**
 * File-based checkpoint storage implementation.
 *
 * <p>Persists checkpoints to disk using JSON serialization with optional compression.
 * Supports automatic checkpoint rotation/rollover to prevent unbounded disk growth.
 *
 * <p>Directory structure:
 * <pre>
 * {baseDir}/thread-{threadId}/checkpoint-{timestamp}-{id}.json
 * {baseDir}/thread-{threadId}/checkpoint-{timestamp}-{id}.json.gz (if compressed)
 * {baseDir}/writes-{checkpointId}.json
 * </pre>
 */
@Slf4j
public class FileCheckpointer implements Checkpointer {

    /**
     * Snapshot file names start with this prefix, and listing, rotation and counting select files
     * by it, so temp files named "tmp-…" are never taken for checkpoints.
     */
    private static final String CHECKPOINT_PREFIX = "checkpoint-";
    private static final String WRITES_PREFIX = "writes-";
    private static final String JSON_EXT = ".json";
    private static final String GZ_EXT = ".gz";

    private final Path baseDir;
    private final ObjectMapper objectMapper;
    private final boolean enableCompression;
    /**
     * Upper bound on snapshot files kept per thread directory; zero or any negative value disables
     * rotation, because put only rotates when this is positive.
     */
    private final int maxCheckpointsPerThread;
    /**
     * One lock per raw thread ID, created on first use; delete leaves the entry in place and only
     * clear empties the map.
     */
    private final Map<String, ReadWriteLock> threadLocks;

    /**
     * Create file checkpointer with default settings.
     *
     * @param baseDir base directory for checkpoint storage
     */
    public FileCheckpointer(Path baseDir) {
        // Defaults are no compression, at most 1000 snapshots per thread and compact JSON, the
        // same values the Builder starts from.
        this(baseDir, false, 1000, false);
    }

    /**
     * Create file checkpointer with custom configuration.
     *
     * @param baseDir base directory for checkpoint storage
     * @param enableCompression if true, compress checkpoints with GZIP
     * @param maxCheckpointsPerThread max checkpoints to keep per thread (0=unlimited)
     * @param prettyPrint if true, format JSON with indentation
     */
    public FileCheckpointer(Path baseDir, boolean enableCompression,
                           int maxCheckpointsPerThread, boolean prettyPrint) {
        this.baseDir = Objects.requireNonNull(baseDir, "baseDir must not be null");
        this.enableCompression = enableCompression;
        this.maxCheckpointsPerThread = maxCheckpointsPerThread;
        this.threadLocks = new ConcurrentHashMap<>();

        // A single mapper is reused for every read and write; pretty printing only changes output
        // layout, so files written either way read back the same.
        this.objectMapper = new ObjectMapper();
        if (prettyPrint) {
            objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        }

        try {
            // The base directory is created eagerly because putWrites writes straight into it
            // without creating directories; a failure here aborts construction with
            // IllegalStateException rather than StateException.
            Files.createDirectories(baseDir);
            log.info("FileCheckpointer initialized: baseDir={}, compression={}, maxPerThread={}",
                baseDir, enableCompression, maxCheckpointsPerThread);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create checkpoint directory: " + baseDir, e);
        }
    }

    /**
     * Create a builder for FileCheckpointer.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void put(String threadId, String checkpointId, Map<String, Object> state,
                    Map<String, Object> metadata) {
        Objects.requireNonNull(threadId, "threadId must not be null");
        Objects.requireNonNull(checkpointId, "checkpointId must not be null");
        Objects.requireNonNull(state, "state must not be null");

        // The exclusive lock makes readers of the same thread wait until the new file is in place
        // and rotation has finished.
        ReadWriteLock lock = getLock(threadId);
        lock.writeLock().lock();
        try {
            Path threadDir = getThreadDir(threadId);
            // Created on every save because delete removes the whole thread directory.
            Files.createDirectories(threadDir);

            // Create checkpoint data structure
            CheckpointData data = new CheckpointData(
                checkpointId,
                new HashMap<>(state),
                metadata != null ? new HashMap<>(metadata) : Map.of(),
                List.of(), // pendingWrites saved separately
                System.currentTimeMillis()
            );

            // Generate checkpoint filename
            String filename = CHECKPOINT_PREFIX + data.timestamp + "-" +
                             sanitize(checkpointId) + JSON_EXT;
            // Example: checkpoint ID "step/1" saved at millisecond 1234 becomes
            // checkpoint-1234-step_1.json, or checkpoint-1234-step_1.json.gz with compression; the
            // same ID in the same millisecond yields the same name and replaces the earlier file.
            if (enableCompression) {
                filename += GZ_EXT;
            }

            Path targetPath = threadDir.resolve(filename);

            // Write atomically using temp file
            writeAtomically(targetPath, data);

            // Rotate old checkpoints if needed
            if (maxCheckpointsPerThread > 0) {
                // Rotation runs after the move, so the count includes the file just written.
                rotateCheckpoints(threadDir);
            }

            log.debug("Checkpoint saved: thread={}, checkpoint={}, file={}",
                threadId, checkpointId, targetPath.getFileName());
        } catch (IOException e) {
            // Covers failures in directory creation, serialization, the move and rotation; the
            // finally block still releases the write lock.
            throw new StateException("Failed to save checkpoint: " + checkpointId, e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void putWrites(String checkpointId, List<Write> writes) {
        Objects.requireNonNull(checkpointId, "checkpointId must not be null");
        Objects.requireNonNull(writes, "writes must not be null");

        try {
            // Pending writes are stored at base level
            String filename = WRITES_PREFIX + sanitize(checkpointId) + JSON_EXT;
            if (enableCompression) {
                filename += GZ_EXT;
            }

            // Writes are not tied to a thread, so no thread lock is taken; a second call for the
            // same checkpoint ID replaces the earlier file because the move uses REPLACE_EXISTING.
            Path targetPath = baseDir.resolve(filename);
            writeAtomically(targetPath, writes);

            log.debug("Writes saved: checkpoint={}, count={}", checkpointId, writes.size());
        } catch (IOException e) {
            throw new StateException("Failed to save writes: " + checkpointId, e);
        }
    }

    @Override
    public CheckpointTuple getTuple(String threadId, String checkpointId) {
        Objects.requireNonNull(threadId, "threadId must not be null");

        // The shared lock lets several readers of one thread proceed together, but they wait for
        // put, delete and rotation on that thread.
        ReadWriteLock lock = getLock(threadId);
        lock.readLock().lock();
        try {
            Path threadDir = getThreadDir(threadId);
            // A thread that was never saved or was deleted has no directory; that case and an
            // empty directory both return null instead of throwing.
            if (!Files.exists(threadDir)) {
                return null;
            }

            // List all checkpoint files for this thread
            List<Path> checkpointFiles = listCheckpointFiles(threadDir);
            if (checkpointFiles.isEmpty()) {
                return null;
            }

            // Find target checkpoint
            if (checkpointId == null) {
                // Return latest
                Path latestFile = checkpointFiles.get(checkpointFiles.size() - 1);
                // The list is sorted by file name, so its last entry has the highest timestamp
                // prefix and is taken as the latest.
                return readCheckpoint(latestFile);
            } else {
                // Find specific checkpoint
                String searchPattern = sanitize(checkpointId) + JSON_EXT;
                // Scanning from the end means that when one ID was saved several times, the newest
                // snapshot with that ID wins.
                for (int i = checkpointFiles.size() - 1; i >= 0; i--) {
                    Path file = checkpointFiles.get(i);
                    String rest = file.getFileName().toString().substring(CHECKPOINT_PREFIX.length());
                    // Names follow checkpoint-{timestamp}-{id}{ext}, and the timestamp has no
                    // dash, so the first dash splits them and dashes inside the ID survive.
                    // Example: checkpoint-1234-run_2.json.gz gives rest "1234-run_2.json.gz" and
                    // idPart "run_2.json.gz", which equals searchPattern "run_2.json" plus ".gz".
                    int dash = rest.indexOf('-');
                    if (dash < 0) {
                        continue;
                    }
                    String idPart = rest.substring(dash + 1);
                    // Both extensions match, so a snapshot is found whether or not compression was
                    // on when it was written.
                    if (idPart.equals(searchPattern) || idPart.equals(searchPattern + GZ_EXT)) {
                        return readCheckpoint(file);
                    }
                }
                return null;
            }
        } catch (IOException e) {
            throw new StateException("Failed to get checkpoint: " + checkpointId, e);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<CheckpointTuple> list(String threadId) {
        Objects.requireNonNull(threadId, "threadId must not be null");

        ReadWriteLock lock = getLock(threadId);
        lock.readLock().lock();
        try {
            Path threadDir = getThreadDir(threadId);
            if (!Files.exists(threadDir)) {
                return List.of();
            }

            List<Path> checkpointFiles = listCheckpointFiles(threadDir);
            List<CheckpointTuple> result = new ArrayList<>();

            for (Path file : checkpointFiles) {
                // One unreadable file is logged and skipped so it does not hide the rest; only
                // failing to list the directory itself raises StateException.
                try {
                    CheckpointTuple tuple = readCheckpoint(file);
                    if (tuple != null) {
                        result.add(tuple);
                    }
                } catch (IOException e) {
                    log.warn("Failed to read checkpoint file: {}", file, e);
                }
            }

            // Entries come back in name order, oldest first, the same order getTuple relies on.
            return result;
        } catch (IOException e) {
            throw new StateException("Failed to list checkpoints for thread: " + threadId, e);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void delete(String threadId) {
        Objects.requireNonNull(threadId, "threadId must not be null");

        ReadWriteLock lock = getLock(threadId);
        lock.writeLock().lock();
        try {
            Path threadDir = getThreadDir(threadId);
            if (Files.exists(threadDir)) {
                try (Stream<Path> paths = Files.walk(threadDir)) {
                    // Files.walk yields a directory before its contents, and reverse path order
                    // puts deeper paths first, so files are removed before the directory that
                    // holds them, including the thread directory itself.
                    paths.sorted(Comparator.reverseOrder())
                         .forEach(path -> {
                             try {
                                 // Single delete failures are only logged, so delete can return
                                 // with some files still present.
                                 Files.deleteIfExists(path);
                             } catch (IOException e) {
                                 log.warn("Failed to delete: {}", path, e);
                             }
                         });
                }
                log.debug("Deleted checkpoints for thread: {}", threadId);
            }
        } catch (IOException e) {
            throw new StateException("Failed to delete checkpoints for thread: " + threadId, e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    // ========== Helper Methods ==========

    private Path getThreadDir(String threadId) {
        // Thread IDs pass through sanitize, so "user@1" maps to the directory thread-user_1.
        return baseDir.resolve("thread-" + sanitize(threadId));
    }

    private ReadWriteLock getLock(String threadId) {
        // computeIfAbsent on a ConcurrentHashMap is atomic, so concurrent first calls for one
        // thread ID receive the same lock instance.
        return threadLocks.computeIfAbsent(threadId, k -> new ReentrantReadWriteLock());
    }

    /**
     * Keeps letters, digits, underscore and dash and replaces every other character with one
     * underscore, so the length stays the same; for example "a.b/c" becomes "a_b_c".
     */
    private String sanitize(String input) {
        // Replace characters that are unsafe in filenames
        return input.replaceAll("[^a-zA-Z0-9_-]", "_");
    }

    /**
     * The temp file is created in the target's own directory so the move stays on one file system,
     * which ATOMIC_MOVE needs; readers then see either no file or the complete new one, never a
     * half-written file.
     */
    private void writeAtomically(Path targetPath, Object data) throws IOException {
        // Write to temp file first, then atomically move
        Path tempFile = Files.createTempFile(targetPath.getParent(), "tmp-", ".tmp");
        try {
            if (enableCompression) {
                // try-with-resources closes the GZIP stream, which writes its trailer, before the
                // move runs; moving the file while the stream was still open would publish an
                // incomplete archive.
                try (OutputStream os = new GZIPOutputStream(
                        new BufferedOutputStream(Files.newOutputStream(tempFile)))) {
                    objectMapper.writeValue(os, data);
                }
            } else {
                try (OutputStream os = new BufferedOutputStream(Files.newOutputStream(tempFile))) {
                    objectMapper.writeValue(os, data);
                }
            }

            // Atomic move
            Files.move(tempFile, targetPath, StandardCopyOption.REPLACE_EXISTING,
                      StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // On any failure, including a file system that rejects ATOMIC_MOVE, the temp file is
            // removed and the original exception is rethrown, leaving any existing target
            // untouched.
            Files.deleteIfExists(tempFile);
            throw e;
        }
    }

    private CheckpointTuple readCheckpoint(Path file) throws IOException {
        CheckpointData data;
        // Compression is detected from the extension rather than the current setting, so files
        // written before compression was switched still read.
        if (file.toString().endsWith(GZ_EXT)) {
            try (InputStream is = new GZIPInputStream(
                    new BufferedInputStream(Files.newInputStream(file)))) {
                data = objectMapper.readValue(is, CheckpointData.class);
            }
        } else {
            try (InputStream is = new BufferedInputStream(Files.newInputStream(file))) {
                data = objectMapper.readValue(is, CheckpointData.class);
            }
        }

        // Load pending writes if they exist
        List<Write> pendingWrites = loadWrites(data.checkpointId);

        // The pendingWrites stored inside the snapshot JSON are not used; the tuple takes them
        // from the separate writes file instead.
        return new CheckpointTuple(
            data.checkpointId,
            data.state,
            data.metadata,
            pendingWrites,
            data.timestamp
        );
    }

    private List<Write> loadWrites(String checkpointId) {
        String filename = WRITES_PREFIX + sanitize(checkpointId) + JSON_EXT;
        Path writesPath = baseDir.resolve(filename);

        // The uncompressed writes file is tried first and then the .gz one, so if both exist the
        // uncompressed one wins.
        if (!Files.exists(writesPath)) {
            // Try compressed version
            writesPath = baseDir.resolve(filename + GZ_EXT);
            if (!Files.exists(writesPath)) {
                // A missing writes file yields an empty list, not null.
                return List.of();
            }
        }

        try {
            if (writesPath.toString().endsWith(GZ_EXT)) {
                try (InputStream is = new GZIPInputStream(
                        new BufferedInputStream(Files.newInputStream(writesPath)))) {
                    return objectMapper.readValue(is, new TypeReference<List<Write>>() {});
                }
            } else {
                try (InputStream is = new BufferedInputStream(Files.newInputStream(writesPath))) {
                    return objectMapper.readValue(is, new TypeReference<List<Write>>() {});
                }
            }
        } catch (IOException e) {
            // A corrupt writes file does not fail the snapshot read; it is logged and treated as
            // having no writes.
            log.warn("Failed to load writes for checkpoint: {}", checkpointId, e);
            return List.of();
        }
    }

    private List<Path> listCheckpointFiles(Path threadDir) throws IOException {
        try (Stream<Path> paths = Files.list(threadDir)) {
            // Sorted by name as plain strings; since every name begins with the timestamp, this is
            // oldest first as long as timestamps have the same digit count, and equal timestamps
            // are ordered by the sanitized ID.
            return paths
                .filter(p -> p.getFileName().toString().startsWith(CHECKPOINT_PREFIX))
                .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                .collect(Collectors.toList());
        }
    }

    private void rotateCheckpoints(Path threadDir) throws IOException {
        List<Path> files = listCheckpointFiles(threadDir);
        // Example: a limit of 3 with 5 files gives toDelete 2, which removes indices 0 and 1, the
        // two earliest names; writes files in the base directory are never rotated.
        if (files.size() > maxCheckpointsPerThread) {
            int toDelete = files.size() - maxCheckpointsPerThread;
            for (int i = 0; i < toDelete; i++) {
                Path fileToDelete = files.get(i);
                Files.deleteIfExists(fileToDelete);
                log.debug("Rotated old checkpoint: {}", fileToDelete.getFileName());
            }
        }
    }

    /**
     * Get total number of checkpoints across all threads.
     *
     * @return checkpoint count
     */
    public int getCheckpointCount() {
        try {
            try (Stream<Path> paths = Files.walk(baseDir)) {
                // Walks the whole tree, so snapshots in every thread directory are counted, while
                // writes and temp files do not match the prefix; any walk failure yields 0.
                return (int) paths
                    .filter(p -> p.getFileName().toString().startsWith(CHECKPOINT_PREFIX))
                    .count();
            }
        } catch (IOException e) {
            log.warn("Failed to count checkpoints", e);
            return 0;
        }
    }

    /**
     * Get total disk usage in bytes.
     *
     * @return total size in bytes
     */
    public long getTotalSize() {
        try {
            try (Stream<Path> paths = Files.walk(baseDir)) {
                return paths
                    .filter(Files::isRegularFile)
                    .mapToLong(p -> {
                        try {
                            // Every regular file counts, including writes files and leftover temp
                            // files; a file that vanishes or cannot be sized during the walk
                            // contributes 0.
                            return Files.size(p);
                        } catch (IOException e) {
                            return 0L;
                        }
                    })
                    .sum();
            }
        } catch (IOException e) {
            log.warn("Failed to calculate total size", e);
            return 0L;
        }
    }

    /**
     * Clear all checkpoints from storage.
     */
    public void clear() {
        try {
            try (Stream<Path> paths = Files.walk(baseDir)) {
                // Same child-before-parent ordering as delete; the filter spares the base
                // directory itself so the instance stays usable without recreating it.
                paths.sorted(Comparator.reverseOrder())
                     .filter(p -> !p.equals(baseDir))
                     .forEach(path -> {
                         try {
                             Files.deleteIfExists(path);
                         } catch (IOException e) {
                             log.warn("Failed to delete: {}", path, e);
                         }
                     });
            }
            // Lock entries are dropped after the files are gone, and later calls create fresh
            // locks on demand.
            threadLocks.clear();
            log.info("All checkpoints cleared");
        } catch (IOException e) {
            throw new StateException("Failed to clear checkpoints", e);
        }
    }

    // ========== Internal Data Structures ==========

    /**
     * Internal checkpoint data structure for serialization.
     */
    private record CheckpointData(
        String checkpointId,
        Map<String, Object> state,
        Map<String, Object> metadata,
        List<Write> pendingWrites,
        long timestamp
    ) {}

    // ========== Builder ==========

    /**
     * Builder for FileCheckpointer.
     */
    public static class Builder {
        private Path baseDir;
        private boolean enableCompression = false;
        /**
         * Starts from the same defaults as the single-argument constructor.
         */
        private int maxCheckpointsPerThread = 1000;
        private boolean prettyPrint = false;

        public Builder baseDir(Path baseDir) {
            this.baseDir = baseDir;
            return this;
        }

        /**
         * The String overload converts the argument with Path.of on the default file system.
         */
        public Builder baseDir(String baseDir) {
            this.baseDir = Path.of(baseDir);
            return this;
        }

        public Builder enableCompression(boolean enableCompression) {
            this.enableCompression = enableCompression;
            return this;
        }

        public Builder maxCheckpointsPerThread(int max) {
            this.maxCheckpointsPerThread = max;
            return this;
        }

        public Builder prettyPrint(boolean prettyPrint) {
            this.prettyPrint = prettyPrint;
            return this;
        }

        public FileCheckpointer build() {
            // baseDir is the only required setting; checking it here gives IllegalStateException
            // instead of the constructor's NullPointerException.
            if (baseDir == null) {
                throw new IllegalStateException("baseDir must be set");
            }
            return new FileCheckpointer(baseDir, enableCompression,
                maxCheckpointsPerThread, prettyPrint);
        }
    }
}
