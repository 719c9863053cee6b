package com.zalsavan.memory.strategy;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tiered memory store with forgetting curves.
 *
 * <p>Memory entries decay over time but are strengthened by access. Frequently
 * used memories are promoted to higher tiers; weak working entries are evicted.</p>
 *
 * <p>Memory tiers:</p>
 * <ol>
 *   <li><strong>WORKING:</strong> last N turns (already in WorkingMemory)</li>
 *   <li><strong>EPISODIC:</strong> past conversation summaries (this store)</li>
 *   <li><strong>SEMANTIC:</strong> high-access facts distilled from episodes</li>
 *   <li><strong>PROCEDURAL:</strong> frequently-used tool sequences</li>
 * </ol>
 */
public final class TieredMemoryStore {

    private static final Logger logger = LoggerFactory.getLogger(TieredMemoryStore.class);

    /**
     * Strength is compared against this on every consolidation; entries at PROCEDURAL are never
     * promoted further.
     */
    private static final double PROMOTION_THRESHOLD = 60.0;
    private static final double EVICTION_THRESHOLD = 5.0;
    private static final int MAX_ENTRIES_PER_TIER = 500;

    /**
     * Concurrent map, so iterating during consolidation while entries are added does not throw; it
     * does not make a decay, promote and evict cycle atomic.
     */
    private final Map<String, MemoryEntry> entries = new ConcurrentHashMap<>();
    private volatile Instant lastDecayRun = Instant.now();

    /**
     * Result of a memory consolidation cycle.
     */
    public record ConsolidationResult(
        int decayed,
        int promoted,
        int evicted,
        int totalRemaining
    ) {}

    /**
     * Add a new memory entry at the WORKING tier.
     */
    public MemoryEntry add(String id, String content) {
        MemoryEntry entry = new MemoryEntry(id, content, MemoryTier.WORKING);
        // An existing entry with the same id is replaced without notice, losing its strength and
        // history.
        entries.put(id, entry);
        return entry;
    }

    /**
     * Add a new memory entry at a specific tier.
     */
    public MemoryEntry add(String id, String content, MemoryTier tier) {
        MemoryEntry entry = new MemoryEntry(id, content, tier);
        entries.put(id, entry);
        return entry;
    }

    /**
     * Get a memory entry by ID.
     */
    public Optional<MemoryEntry> get(String id) {
        MemoryEntry entry = entries.get(id);
        if (entry != null) {
            // Reading through get counts as an access and changes strength; getByTier, getTopK and
            // getActive do not.
            entry.recordAccess();
        }
        return Optional.ofNullable(entry);
    }

    /**
     * Get all entries at a tier with strongest-first ordering.
     */
    public List<MemoryEntry> getByTier(MemoryTier tier) {
        return entries.values().stream()
            .filter(e -> e.tier() == tier)
            .sorted(Comparator.comparingDouble(MemoryEntry::strength).reversed())
            .collect(Collectors.toList());
    }

    /**
     * Get top-K entries across all tiers by strength.
     */
    public List<MemoryEntry> getTopK(int k) {
        return entries.values().stream()
            .sorted(Comparator.comparingDouble(MemoryEntry::strength).reversed())
            .limit(k)
            .collect(Collectors.toList());
    }

    /**
     * Run a memory consolidation cycle:
     * 1. Apply decay to all entries
     * 2. Promote high-strength entries
     * 3. Evict weak WORKING entries and enforce per-tier capacity
     */
    public ConsolidationResult consolidate() {
        Instant now = Instant.now();
        // Elapsed time in hours at millisecond precision, so runs less than a minute apart still
        // apply their share of decay.
        double hoursElapsed = Duration.between(lastDecayRun, now).toMillis() / 3_600_000.0;
        lastDecayRun = now;

        int decayed = 0;
        int promoted = 0;
        int evicted = 0;

        List<String> toEvict = new ArrayList<>();

        for (MemoryEntry entry : entries.values()) {
            // Apply decay
            entry.applyDecay(hoursElapsed);
            decayed++;

            // Promotion check
            if (entry.isPromotable(PROMOTION_THRESHOLD) && entry.tier() != MemoryTier.PROCEDURAL) {
                entry.promote();
                promoted++;
                logger.debug("Promoted {} to {}", entry.id(), entry.tier());
            }

            // Eviction check — only for WORKING tier (ephemeral)
            if (entry.isWeak() && entry.tier() == MemoryTier.WORKING) {
                toEvict.add(entry.id());
            }
        }

        // Perform evictions
        for (String id : toEvict) {
            entries.remove(id);
            evicted++;
        }

        // Enforce capacity limits per tier
        for (MemoryTier tier : MemoryTier.values()) {
            // Sorted by strength after decay and eviction, so the overflow tail holds the weakest
            // entries at the moment of the cut.
            List<MemoryEntry> tierEntries = getByTier(tier);
            if (tierEntries.size() > MAX_ENTRIES_PER_TIER) {
                // Evict tail (weakest)
                List<MemoryEntry> overflow = tierEntries.subList(MAX_ENTRIES_PER_TIER, tierEntries.size());
                for (MemoryEntry e : overflow) {
                    entries.remove(e.id());
                    evicted++;
                }
            }
        }

        if (promoted > 0 || evicted > 0) {
            logger.info("Consolidation: decayed={}, promoted={}, evicted={}, total={}",
                decayed, promoted, evicted, entries.size());
        }

        return new ConsolidationResult(decayed, promoted, evicted, entries.size());
    }

    /**
     * Mark that one memory entry supersedes another.
     * The old entry is marked superseded and entries from its session are marked stale.
     *
     * @param id new entry ID
     * @param content new content
     * @param oldId old entry ID to supersede
     * @return the newly created entry
     */
    public MemoryEntry supersede(String id, String content, String oldId) {
        MemoryEntry oldEntry = entries.get(oldId);

        // A superseding entry inherits the old tier so a replacement does not drop back to
        // WORKING; with an unknown oldId it starts at WORKING and no links are made.
        MemoryEntry newEntry = new MemoryEntry(id, content,
            oldEntry != null ? oldEntry.tier() : MemoryTier.WORKING);

        if (oldEntry != null) {
            oldEntry.markSupersededBy(id);
            newEntry.setSupersedes(oldId);

            // Copy provenance from old entry
            if (oldEntry.sourceSessionId() != null) {
                newEntry.withProvenance(oldEntry.sourceSessionId(), oldEntry.sourceAgentId());
            }

            // Propagate staleness to related entries
            propagateStaleness(oldEntry);

            logger.info("Memory {} superseded by {}", oldId, id);
        }

        // If id equals oldId, this replaces the old entry with one that claims to supersede
        // itself; traceProvenance stops at it because of its visited set.
        entries.put(id, newEntry);
        return newEntry;
    }

    /**
     * Propagate staleness from a superseded entry to related entries.
     * When memory M_i is superseded, entries carrying decisions/facts derived
     * from M_i should be marked as potentially stale.
     *
     * @param source the superseded entry
     */
    private void propagateStaleness(MemoryEntry source) {
        String sessionId = source.sourceSessionId();
        if (sessionId == null) {
            return;
        }

        for (MemoryEntry entry : entries.values()) {
            if (entry == source) continue;
            if (entry.isStale()) continue;

            // Mark entries from the same session as potentially stale
            if (sessionId.equals(entry.sourceSessionId()) && !entry.id().equals(source.id())) {
                entry.markStale("Related entry " + source.id() + " was superseded");
                logger.debug("Cascading staleness to {} (related to superseded {})",
                    entry.id(), source.id());
            }
        }
    }

    /**
     * Detect contradictions between active memory entries.
     * <p>Compares active entries of the same tier by content similarity (Jaccard).
     * If similarity reaches the threshold, the pair is reported with the older
     * entry first. No entries are modified.</p>
     *
     * @param threshold Jaccard similarity threshold (0.0-1.0)
     * @return list of detected contradictions (oldId, newId)
     */
    public List<String[]> detectContradictions(double threshold) {
        List<String[]> contradictions = new ArrayList<>();

        List<MemoryEntry> active = entries.values().stream()
            .filter(MemoryEntry::isActive)
            .toList();

        // Compares every pair, so cost grows with the square of the number of active entries.
        for (int i = 0; i < active.size(); i++) {
            for (int j = i + 1; j < active.size(); j++) {
                MemoryEntry a = active.get(i);
                MemoryEntry b = active.get(j);

                // Only compare entries at the same tier
                if (a.tier() != b.tier()) continue;

                double similarity = jaccardSimilarity(a.content(), b.content());

                if (similarity >= threshold) {
                    // Older entry first
                    if (a.createdAt().isBefore(b.createdAt())) {
                        contradictions.add(new String[]{a.id(), b.id()});
                    } else {
                        contradictions.add(new String[]{b.id(), a.id()});
                    }
                }
            }
        }

        return contradictions;
    }

    /**
     * Get the top-K active memories across all tiers, prioritizing by strength.
     * Filters out inactive entries.
     *
     * @param topK max entries to return
     * @return list of active entries sorted by strength descending
     */
    public List<MemoryEntry> getActive(int topK) {
        return entries.values().stream()
            .filter(MemoryEntry::isActive)
            .sorted(Comparator.comparingDouble(MemoryEntry::strength).reversed())
            .limit(topK)
            .collect(Collectors.toList());
    }

    /**
     * Compute provenance chain for a memory entry.
     * Follows the supersedes chain to find original source.
     *
     * @param entryId the memory entry ID to trace
     * @return list of entries in the provenance chain, newest first
     */
    public List<MemoryEntry> traceProvenance(String entryId) {
        List<MemoryEntry> chain = new ArrayList<>();
        Set<String> visited = new HashSet<>();

        String currentId = entryId;
        // The visited set stops a supersedes cycle from looping forever; a missing id in the chain
        // ends the trace early.
        while (currentId != null && visited.add(currentId)) {
            MemoryEntry entry = entries.get(currentId);
            if (entry == null) break;
            chain.add(entry);
            currentId = entry.supersedes();
        }

        return chain;
    }

    /**
     * Compute Jaccard similarity between two strings.
     * Lowercases and splits on non-word characters.
     */
    static double jaccardSimilarity(String a, String b) {
        Set<String> setA = tokenize(a);
        Set<String> setB = tokenize(b);

        // Two empty or null texts count as identical, so blank entries are always reported at any
        // threshold up to 1.0.
        if (setA.isEmpty() && setB.isEmpty()) return 1.0;

        Set<String> intersection = new HashSet<>(setA);
        intersection.retainAll(setB);

        Set<String> union = new HashSet<>(setA);
        union.addAll(setB);

        return union.isEmpty() ? 0.0 : (double) intersection.size() / union.size();
    }

    private static Set<String> tokenize(String text) {
        if (text == null || text.isEmpty()) return Set.of();
        // Leading non-word characters give an empty first token from split, so text such as "!x"
        // tokenizes to {"", "x"}.
        return Set.copyOf(List.of(text.toLowerCase(Locale.ROOT).split("\\W+")));
    }

    /**
     * Remove a specific entry.
     */
    public boolean remove(String id) {
        return entries.remove(id) != null;
    }

    /**
     * Get total entry count.
     */
    public int size() {
        return entries.size();
    }

    /**
     * Get count per tier.
     */
    public Map<MemoryTier, Integer> tierCounts() {
        Map<MemoryTier, Integer> counts = new EnumMap<>(MemoryTier.class);
        for (MemoryTier tier : MemoryTier.values()) {
            // Every tier is seeded with zero so tiers that have no entries still appear in the
            // result.
            counts.put(tier, 0);
        }
        for (MemoryEntry e : entries.values()) {
            counts.merge(e.tier(), 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Clear all entries.
     */
    public void clear() {
        entries.clear();
    }
}
