package com.zalsavan.memory.strategy;

import java.time.Instant;
import java.util.Objects;

/**
 * Entry unit in the memory pool.
 *
 * <p>Each entry has a strength field that decays over time and gets
 * reinforced on access. Entries below a strength threshold are weak.
 *
 * <p>MemoryEntry also supports supersedes/supersededBy tracking, confidence
 * scoring, provenance, and stale marking for conflict resolution.
 */
public final class MemoryEntry {

    private final String id;
    private final String content;
    private volatile MemoryTier tier;
    private volatile double strength;
    private volatile Instant createdAt;
    private volatile Instant lastAccessedAt;
    private volatile int accessCount;
    private volatile String sourceSessionId;
    private volatile String sourceAgentId;
    // Merging governance
    private volatile double confidence;         // 0.0-1.0 confidence score
    private volatile String supersedes;         // ID of entry this supersedes
    private volatile String supersededBy;       // ID of entry that superseded this
    private volatile Instant supersededAt;      // When supersession occurred
    private volatile boolean stale;             // Marked as stale for review
    private volatile String staleReason;        // Why it was marked stale

    public MemoryEntry(String id, String content, MemoryTier tier) {
        this.id = Objects.requireNonNull(id);
        this.content = Objects.requireNonNull(content);
        this.tier = tier;
        // Strength lies in 0..100. New entries start at full strength with full confidence.
        this.strength = 100.0;
        this.createdAt = Instant.now();
        this.lastAccessedAt = createdAt;
        this.accessCount = 0;
        this.confidence = 1.0;
        this.stale = false;
    }

    /** Record an access (reinforces strength). */
    public void recordAccess() {
        this.lastAccessedAt = Instant.now();
        this.accessCount++;
        // Reinforcement: boost strength on access
        this.strength = Math.min(100.0, this.strength + 10.0);
    }

    /** Apply time-based decay. */
    public double applyDecay(double hoursElapsed) {
        // Linear decay: a WORKING entry (rate 1.0) loses 24 points over 24 hours, while a
        // PROCEDURAL one (0.05) loses 1.2. Throws if tier is null.
        double decay = tier.decayRate() * hoursElapsed;
        this.strength = Math.max(0.0, this.strength - decay);
        return this.strength;
    }

    /** Promote to the next tier (PROCEDURAL stays PROCEDURAL). */
    public void promote() {
        // Throws NullPointerException when tier is null, since the constructor does not check it.
        MemoryTier next = switch (tier) {
            case WORKING -> MemoryTier.EPISODIC;
            case EPISODIC -> MemoryTier.SEMANTIC;
            case SEMANTIC -> MemoryTier.PROCEDURAL;
            case PROCEDURAL -> MemoryTier.PROCEDURAL; // already max
        };
        this.tier = next;
    }

    /** Set provenance (which session/agent created this entry). */
    public MemoryEntry withProvenance(String sessionId, String agentId) {
        this.sourceSessionId = sessionId;
        this.sourceAgentId = agentId;
        return this;
    }

    public MemoryEntry withConfidence(double confidence) {
        // Clamped to 0..1; for example, 1.4 is stored as 1.0.
        this.confidence = Math.max(0.0, Math.min(1.0, confidence));
        return this;
    }

    /** Mark this entry as superseded by another entry. */
    public void markSupersededBy(String newEntryId) {
        this.supersededBy = newEntryId;
        this.supersededAt = Instant.now();
        this.stale = true;
        this.staleReason = "Superseded by " + newEntryId;
        // Reduce strength of superseded entries (they will fade)
        this.strength *= 0.5;
    }

    /** Set what this entry supersedes. */
    public void setSupersedes(String oldEntryId) {
        this.supersedes = oldEntryId;
    }

    /** Mark as stale (conflict detected, needs review). */
    public void markStale(String reason) {
        this.stale = true;
        this.staleReason = reason;
        // Each call takes 0.3 from confidence and 30% from strength. Example: confidence 0.5
        // becomes 0.2, and strength 80 becomes 56.
        this.confidence = Math.max(0.0, this.confidence - 0.3);
        this.strength = Math.max(0.0, this.strength * 0.7);
    }

    /** Clear stale status (conflict resolved). */
    public void clearStale() {
        // Only the flags are reset; confidence and strength lost in markStale are not restored,
        // and supersession is untouched.
        this.stale = false;
        this.staleReason = null;
    }

    /** Reapply state saved with this entry; a null argument keeps the current value. */
    public MemoryEntry restoreState(Double strength, Instant createdAt, Instant lastAccessedAt,
                                    Integer accessCount, String supersededBy, Instant supersededAt) {
        if (strength != null) this.strength = strength;
        if (createdAt != null) this.createdAt = createdAt;
        if (lastAccessedAt != null) this.lastAccessedAt = lastAccessedAt;
        if (accessCount != null) this.accessCount = accessCount;
        if (supersededBy != null) this.supersededBy = supersededBy;
        if (supersededAt != null) this.supersededAt = supersededAt;
        return this;
    }

    // ---- Getters ----

    public String id() { return id; }
    public String content() { return content; }
    public MemoryTier tier() { return tier; }
    public double strength() { return strength; }
    public Instant createdAt() { return createdAt; }
    public Instant lastAccessedAt() { return lastAccessedAt; }
    public int accessCount() { return accessCount; }
    public String sourceSessionId() { return sourceSessionId; }
    public String sourceAgentId() { return sourceAgentId; }
    public double confidence() { return confidence; }
    public String supersedes() { return supersedes; }
    public String supersededBy() { return supersededBy; }
    public Instant supersededAt() { return supersededAt; }
    public boolean isStale() { return stale; }
    public String staleReason() { return staleReason; }

    /** Whether this entry is superseded by another (should not be used in active context). */
    public boolean isSuperseded() { return supersededBy != null; }

    /** Whether this entry is active (not stale and not superseded). */
    public boolean isActive() { return !stale && !isSuperseded(); }

    /**
     * Below 10 counts as weak. Ten hours of decay in WORKING takes a fresh entry from 100 to 90,
     * not yet weak.
     */
    public boolean isWeak() { return strength < 10.0; }
    public boolean isPromotable(double threshold) {
        // Requires at least two recorded accesses and no stale mark. Superseded entries are always
        // stale, so they never qualify.
        return strength >= threshold && accessCount >= 2 && !stale;
    }

    @Override
    public String toString() {
        return String.format("MemoryEntry[id=%s, tier=%s, strength=%.1f, confidence=%.2f, stale=%s, accesses=%d]",
                             id, tier, strength, confidence, stale, accessCount);
    }
}
