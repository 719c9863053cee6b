/*
 * Loads one agent's memory from the JSON file written by SessionSerializer and rebuilds a fresh
 * TieredMemoryStore from it. restore resolves the agent's file, parses it into a generic map and
 * walks its "entries" list, and restoreEntry recreates each one. restoreEntry first adds the entry
 * with id, content and tier, then applies provenance, supersedes link, staleness, confidence and
 * finally the saved strength, timestamps, access count and supersession. If the file or its
 * "entries" list is absent, an empty store is returned.
 */
package com.zalsavan.memory.advanced;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.memory.strategy.MemoryEntry;
import com.zalsavan.memory.strategy.MemoryTier;
import com.zalsavan.memory.strategy.TieredMemoryStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restores a {@link TieredMemoryStore} from JSON files on disk.
 */
public final class SessionRestorer {

    private static final Logger logger = LoggerFactory.getLogger(SessionRestorer.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path directory;

    public SessionRestorer(Path directory) {
        this.directory = Objects.requireNonNull(directory, "directory");
    }

    /**
     * Restore memory state for the given agent. Returns an empty store if
     * no stored state exists.
     */
    public TieredMemoryStore restore(String agentId) throws IOException {
        Objects.requireNonNull(agentId, "agentId");
        // The name must match the one SessionSerializer uses, so both sides build it as agentId
        // plus "-memory.json" in the same directory.
        Path file = directory.resolve(agentId + "-memory.json");
        TieredMemoryStore store = new TieredMemoryStore();

        if (!Files.exists(file)) {
            logger.debug("No session file found for agent {}", agentId);
            return store;
        }

        // Read and parse failures surface as IOException, because Jackson's parse exceptions
        // extend it.
        String json = Files.readString(file, StandardCharsets.UTF_8);
        Map<String, Object> state = MAPPER.readValue(json,
                new TypeReference<Map<String, Object>>() {});

        // Only "entries" is read; "agentId", "version" and "entryCount" in the file are ignored,
        // and a non-list value here fails with ClassCastException.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> entries = (List<Map<String, Object>>) state.get("entries");
        if (entries == null) {
            return store;
        }

        for (Map<String, Object> entryMap : entries) {
            restoreEntry(store, entryMap);
        }

        logger.info("Restored {} entries for agent {} from {}", store.size(), agentId, file);
        return store;
    }

    /** Check whether a session file exists for the given agent. */
    public boolean hasSession(String agentId) {
        return Files.exists(directory.resolve(agentId + "-memory.json"));
    }

    @SuppressWarnings("unchecked")
    private void restoreEntry(TieredMemoryStore store, Map<String, Object> map) {
        String id = (String) map.get("id");
        String content = (String) map.get("content");
        // A missing tier makes valueOf throw NullPointerException and an unknown name throws
        // IllegalArgumentException, which aborts the whole restore rather than skipping the entry.
        MemoryTier tier = MemoryTier.valueOf((String) map.get("tier"));

        MemoryEntry entry = store.add(id, content, tier);

        String sessionId = (String) map.get("sourceSessionId");
        String agentId = (String) map.get("sourceAgentId");
        if (sessionId != null || agentId != null) {
            entry.withProvenance(sessionId, agentId);
        }

        String supersedes = (String) map.get("supersedes");
        if (supersedes != null) {
            entry.setSupersedes(supersedes);
        }

        Object staleObj = map.get("stale");
        // Only a JSON boolean true marks the entry stale; a string such as "true" is ignored.
        if (staleObj instanceof Boolean stale && stale) {
            String reason = (String) map.get("staleReason");
            entry.markStale(reason != null ? reason : "restored from session");
        }

        // Set after markStale, which lowers confidence, so the saved value comes back unchanged.
        Object confidenceObj = map.get("confidence");
        if (confidenceObj instanceof Number n) {
            entry.withConfidence(n.doubleValue());
        }

        // Also after markStale, which lowers strength, so the saved strength comes back unchanged.
        Object strengthObj = map.get("strength");
        Object accessCountObj = map.get("accessCount");
        // Values that are missing or of the wrong JSON type reach restoreState as null.
        entry.restoreState(strengthObj instanceof Number strength ? strength.doubleValue() : null,
                instant(map.get("createdAt")), instant(map.get("lastAccessedAt")),
                accessCountObj instanceof Number count ? count.intValue() : null,
                (String) map.get("supersededBy"), instant(map.get("supersededAt")));
    }

    /**
     * Expects the ISO-8601 text that Instant.toString writes in SessionSerializer; malformed text
     * throws DateTimeParseException.
     */
    private static Instant instant(Object value) {
        return value instanceof String text ? Instant.parse(text) : null;
    }
}
