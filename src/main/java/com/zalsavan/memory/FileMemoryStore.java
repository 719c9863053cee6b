package com.zalsavan.memory;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link MemoryStore} for {@code @MemorySpec(persistence = FILE)} (folder from
 * {@code connectionUrl}): an {@link InMemoryStore} whose
 * history is mirrored to {@code <directory>/<sessionId>.json} after every change and read back when
 * the store is created or {@link #init bound} to a session, so a new store on the same directory
 * sees the earlier conversation.
 *
 * <p>Until {@link #init} is called the session is {@value #DEFAULT_SESSION}. Writes go to a
 * temporary file that is then moved over the target, so a crash never leaves a truncated file.
 */
public class FileMemoryStore extends InMemoryStore {

    private static final Logger logger = LoggerFactory.getLogger(FileMemoryStore.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static final String DEFAULT_SESSION = "default";

    private final Path directory;
    private volatile Path file;

    /** Store under {@code .zalsavan/memory} in the working directory. */
    public FileMemoryStore() {
        this(Path.of(".zalsavan/memory"));
    }

    /**
     * @param directory folder holding one JSON file per session; created if absent
     * @throws UncheckedIOException if the folder cannot be created or a stored file cannot be read
     */
    public FileMemoryStore(Path directory) {
        this.directory = Objects.requireNonNull(directory, "directory");
        try {
            Files.createDirectories(directory);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to create memory directory: " + directory, e);
        }
        // Reads <directory>/default.json if it exists, so the history is filled before any init.
        bind(DEFAULT_SESSION);
    }

    /** Binds the store to the file of {@code sessionId} and replaces the history with its content. */
    @Override
    public void init(String sessionId) {
        // super.init records the raw id, which may be null or blank, while the file falls back to
        // the default session.
        super.init(sessionId);
        bind(sessionId == null || sessionId.isBlank() ? DEFAULT_SESSION : sessionId);
    }

    @Override
    public void addMessage(String role, String content) {
        super.addMessage(role, content);
        // Saved after the in-memory change; if the write fails it throws, but the message stays in
        // memory.
        save();
    }

    @Override
    public void addMessage(Map<String, Object> message) {
        super.addMessage(message);
        save();
    }

    @Override
    public void replaceHistory(List<Map<String, Object>> newHistory) {
        super.replaceHistory(newHistory);
        save();
    }

    @Override
    public void clear() {
        super.clear();
        save();
    }

    @Override
    public void prune(int maxTokens) {
        super.prune(maxTokens);
        save();
    }

    /**
     * Example: "a/b c" and "a_b_c" both map to a_b_c.json and so share one file.
     */
    private void bind(String session) {
        // Characters outside a safe set become '_', so an id can never leave the directory.
        Path target = directory.resolve(session.replaceAll("[^A-Za-z0-9._-]", "_") + ".json");
        lock.lock();
        try {
            file = target;
            // Cleared before the read, so a missing file binds to an empty history; a read failure
            // also leaves it empty, with file already pointing at the new target.
            history.clear();
            if (Files.exists(target)) {
                List<Map<String, Object>> stored = MAPPER.readValue(
                        target.toFile(), new TypeReference<List<Map<String, Object>>>() {});
                history.addAll(stored);
                logger.debug("Loaded {} messages from {}", stored.size(), target);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read memory file: " + target, e);
        } finally {
            lock.unlock();
        }
    }

    private void save() {
        lock.lock();
        try {
            // Example: session abc writes abc.json.tmp beside abc.json; keeping the temp file in
            // the same folder lets the move be a rename.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            // A snapshot taken under the lock, so serialization sees a stable list.
            MAPPER.writeValue(tmp.toFile(), new ArrayList<>(history));
            // Where the file system cannot move atomically this throws an IOException, which
            // surfaces as UncheckedIOException.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write memory file: " + file, e);
        } finally {
            lock.unlock();
        }
    }
}
