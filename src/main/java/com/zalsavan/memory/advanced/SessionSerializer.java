/*
 * Writes every entry of a TieredMemoryStore to an indented JSON file named after the agent, in the
 * format SessionRestorer reads back. save gathers entries tier by tier in MemoryTier declaration
 * order, flattens each with entryToMap, and wraps the list with the agent id, a format version and
 * the entry count. The target directory is created by the constructor, so save can write straight
 * away.
 */
package com.zalsavan.memory.advanced;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zalsavan.memory.strategy.MemoryEntry;
import com.zalsavan.memory.strategy.MemoryTier;
import com.zalsavan.memory.strategy.TieredMemoryStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializes a {@link TieredMemoryStore} to a JSON file on disk.
 */
public final class SessionSerializer {

    private static final Logger logger = LoggerFactory.getLogger(SessionSerializer.class);
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT);

    private final Path directory;

    public SessionSerializer(Path directory) throws IOException {
        this.directory = Objects.requireNonNull(directory, "directory");
        // Succeeds when the directory already exists; fails with IOException if the path is an
        // existing regular file.
        Files.createDirectories(directory);
    }

    /**
     * Serialize all memory entries from the store to a JSON file.
     *
     * @param agentId agent identifier (used as filename prefix)
     * @param store   the memory store to serialize
     */
    public void save(String agentId, TieredMemoryStore store) throws IOException {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(store, "store");

        List<Map<String, Object>> entries = new ArrayList<>();
        for (MemoryTier tier : MemoryTier.values()) {
            for (MemoryEntry entry : store.getByTier(tier)) {
                entries.add(entryToMap(entry));
            }
        }

        Map<String, Object> state = new LinkedHashMap<>();
        state.put("agentId", agentId);
        // SessionRestorer reads only "entries", so this version number and "entryCount" are
        // informational.
        state.put("version", 1);
        state.put("entryCount", entries.size());
        state.put("entries", entries);

        Path file = directory.resolve(agentId + "-memory.json");
        String json = MAPPER.writeValueAsString(state);
        // With no open options, writeString creates the file or truncates and replaces an earlier
        // save for the same agent.
        Files.writeString(file, json, StandardCharsets.UTF_8);
        logger.info("Serialized {} entries for agent {} to {}", entries.size(), agentId, file);
    }

    /** Return the expected file path for the given agent's session. */
    public Path fileFor(String agentId) {
        return directory.resolve(agentId + "-memory.json");
    }

    /**
     * Keys here must match those read in SessionRestorer.restoreEntry. Optional fields are omitted
     * when null, so the restorer sees them as absent, and instants are stored via toString so
     * Instant.parse can read them back.
     */
    static Map<String, Object> entryToMap(MemoryEntry entry) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", entry.id());
        map.put("content", entry.content());
        map.put("tier", entry.tier().name());
        map.put("strength", entry.strength());
        map.put("createdAt", entry.createdAt().toString());
        map.put("lastAccessedAt", entry.lastAccessedAt().toString());
        map.put("accessCount", entry.accessCount());
        if (entry.sourceSessionId() != null) map.put("sourceSessionId", entry.sourceSessionId());
        if (entry.sourceAgentId() != null) map.put("sourceAgentId", entry.sourceAgentId());
        map.put("confidence", entry.confidence());
        if (entry.supersedes() != null) map.put("supersedes", entry.supersedes());
        if (entry.supersededBy() != null) map.put("supersededBy", entry.supersededBy());
        if (entry.supersededAt() != null) map.put("supersededAt", entry.supersededAt().toString());
        // Always written as a JSON boolean, which is the only form the restorer treats as stale.
        map.put("stale", entry.isStale());
        if (entry.staleReason() != null) map.put("staleReason", entry.staleReason());
        return map;
    }
}
