package com.zalsavan.models.agent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.time.Instant;

import lombok.Data;

/**
 * Represents a belief with confidence and lifecycle metadata.
 *
 * <p>This class models what an agent believes about the world, with built-in
 * support for uncertainty (confidence), temporal validity (TTL), and
 * conflict detection.
 *
 * <h3>Creating Beliefs:</h3>
 * <pre>{@code
 * // Simple belief with high confidence
 * Belief fact = new Belief("The user prefers Python", 0.95, "user");
 *
 * // Belief from LLM inference
 * Belief inference = new Belief("User is likely a senior developer", 0.7, "llm");
 *
 * // Time-limited belief (expires in 5 minutes)
 * Belief cached = Belief.withTTL("Stock price is $150", 0.9, "api",
 *     Duration.ofMinutes(5));
 * }</pre>
 *
 * @see BeliefUpdateHandler
 */
@Data
public final class Belief {

    /** Default confidence for beliefs without explicit confidence. */
    public static final double DEFAULT_CONFIDENCE = 1.0;

    /** Default source for beliefs without explicit source. */
    public static final String DEFAULT_SOURCE = "static";

    /** Standard sources */
    public static final String SOURCE_USER = "user";

    /** Standard sources */
    public static final String SOURCE_LLM = "llm";

    /** Standard sources */
    public static final String SOURCE_SENSOR = "sensor";

    /** Standard sources */
    public static final String SOURCE_MEMORY = "memory";

    private final String content;
    private final double confidence;
    private final String source;
    private final Instant timestamp;
    private final Instant validUntil;

    /**
     * Creates a belief with default confidence and source.
     *
     * @param content the belief content
     */
    public Belief(String content) {
        // Uses confidence 1.0 and source "static" and sets no expiry, so the belief never expires.
        this(content, DEFAULT_CONFIDENCE, DEFAULT_SOURCE, null);
    }

    /**
     * Creates a belief with explicit confidence and source.
     *
     * @param content the belief content
     * @param confidence confidence level (0.0 to 1.0)
     * @param source origin of the belief
     */
    public Belief(String content, double confidence, String source) {
        this(content, confidence, source, null);
    }

    /**
     * Creates a belief with all fields.
     *
     * @param content the belief content
     * @param confidence confidence level (0.0 to 1.0)
     * @param source origin of the belief
     * @param validUntil expiration time (null for permanent)
     */
    @JsonCreator
    public Belief(
            @JsonProperty("content") String content,
            @JsonProperty("confidence") double confidence,
            @JsonProperty("source") String source,
            @JsonProperty("validUntil") Instant validUntil) {

        // Content is required because mightConflictWith splits it into words and would fail on
        // null.
        if (content == null || content.isBlank()) {
            throw new IllegalArgumentException("Belief content cannot be null or blank");
        }
        // Both ends of the range are inclusive, so 0.0 and 1.0 are accepted.
        if (confidence < 0.0 || confidence > 1.0) {
            throw new IllegalArgumentException("Confidence must be between 0.0 and 1.0, got: " + confidence);
        }

        this.content = content;
        this.confidence = confidence;
        // A null or blank source is stored as DEFAULT_SOURCE, so getSource never returns null for
        // beliefs built through this constructor.
        this.source = source != null && !source.isBlank() ? source : DEFAULT_SOURCE;
        // The timestamp is always the moment of construction and is not read from JSON. A
        // deserialized belief therefore starts its age again from zero.
        this.timestamp = Instant.now();
        this.validUntil = validUntil;
    }

    /**
     * Private constructor for derived beliefs preserving original timestamp.
     */
    private Belief(String content, double confidence, String source,
                   Instant timestamp, Instant validUntil) {
        // This constructor does no validation. Every caller must pass values that are already
        // valid; withConfidence checks its own value before calling.
        this.content = content;
        this.confidence = confidence;
        this.source = source;
        this.timestamp = timestamp;
        this.validUntil = validUntil;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // FACTORY METHODS
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Creates a belief with a time-to-live.
     *
     * @param content the belief content
     * @param confidence confidence level
     * @param source belief source
     * @param ttl how long the belief is valid
     * @return belief with expiration
     */
    public static Belief withTTL(String content, double confidence, String source, Duration ttl) {
        // Zero is rejected along with negative durations, because a zero TTL would make the belief
        // expire at once.
        if (ttl == null || ttl.isNegative() || ttl.isZero()) {
            throw new IllegalArgumentException("TTL must be a positive duration");
        }
        return new Belief(content, confidence, source, Instant.now().plus(ttl));
    }

    /**
     * Creates a belief from user input.
     */
    public static Belief fromUser(String content, double confidence) {
        return new Belief(content, confidence, SOURCE_USER);
    }

    /**
     * Creates a belief from LLM inference.
     */
    public static Belief fromLLM(String content, double confidence) {
        return new Belief(content, confidence, SOURCE_LLM);
    }

    /**
     * Creates a belief from sensor/API data with short TTL.
     */
    public static Belief fromSensor(String content, double confidence, Duration ttl) {
        // Unlike withTTL, this method does not check ttl. A zero or negative duration produces a
        // belief that is already expired or expires immediately.
        return new Belief(content, confidence, SOURCE_SENSOR, Instant.now().plus(ttl));
    }

    /**
     * Creates a belief from memory retrieval.
     */
    public static Belief fromMemory(String content, double confidence) {
        return new Belief(content, confidence, SOURCE_MEMORY);
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // VALIDITY CHECKS
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Checks if this belief has expired.
     *
     * @return true if TTL has passed
     */
    @JsonIgnore
    public boolean isExpired() {
        // The check uses a strict isAfter, so a belief is still valid at exactly its validUntil
        // instant. A belief without a TTL never expires.
        return validUntil != null && Instant.now().isAfter(validUntil);
    }

    /**
     * Checks if this belief is still valid (not expired).
     *
     * @return true if belief is still valid
     */
    @JsonIgnore
    public boolean isValid() {
        return !isExpired();
    }

    /**
     * Checks if this belief has a TTL set.
     *
     * @return true if belief has expiration time
     */
    @JsonIgnore
    public boolean hasTTL() {
        return validUntil != null;
    }

    /**
     * Gets the age of this belief.
     *
     * @return duration since belief was created
     */
    @JsonIgnore
    public Duration getAge() {
        // Age is measured from the construction timestamp. The with* and extendTTL copies keep
        // that timestamp, so their age carries on from the original.
        return Duration.between(timestamp, Instant.now());
    }

    /**
     * Gets the remaining validity time.
     *
     * @return remaining duration, or null if no TTL
     */
    @JsonIgnore
    public Duration getRemainingTime() {
        if (validUntil == null) return null;
        Duration remaining = Duration.between(Instant.now(), validUntil);
        // The remaining time is clamped at zero. An expired belief reports Duration.ZERO, not a
        // negative value.
        return remaining.isNegative() ? Duration.ZERO : remaining;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // BELIEF TRANSFORMATION
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Creates a new belief with updated confidence.
     *
     * @param newConfidence new confidence value
     * @return new belief with updated confidence
     */
    public Belief withConfidence(double newConfidence) {
        if (newConfidence < 0.0 || newConfidence > 1.0) {
            throw new IllegalArgumentException("Confidence must be between 0.0 and 1.0");
        }
        // The original timestamp and expiry are kept, so changing confidence does not reset the
        // age or the TTL.
        return new Belief(content, newConfidence, source, timestamp, validUntil);
    }

    /**
     * Creates a new belief with updated source (for belief revision tracking).
     *
     * @param newSource new source value
     * @return new belief with updated source
     */
    public Belief withSource(String newSource) {
        return new Belief(content, confidence, newSource, timestamp, validUntil);
    }

    /**
     * Creates a new belief with extended TTL.
     *
     * @param extension additional duration to add
     * @return new belief with extended validity
     */
    public Belief extendTTL(Duration extension) {
        if (extension == null || extension.isNegative() || extension.isZero()) {
            throw new IllegalArgumentException("Extension must be a positive duration");
        }
        // The extension is added to the existing expiry even if that expiry has passed. For
        // example, a belief that expired 2 minutes ago and is extended by 5 minutes stays valid
        // for 3 more. A belief with no TTL gets an expiry measured from now.
        Instant newValidUntil = (validUntil != null ? validUntil : Instant.now()).plus(extension);
        return new Belief(content, confidence, source, timestamp, newValidUntil);
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // COMPARISON
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Checks if this belief has high confidence (0.9 or above).
     *
     * @return true if confidence is high
     */
    @JsonIgnore
    public boolean isHighConfidence() {
        // Confidences from 0.7 up to but not including 0.9 are neither high nor low.
        return confidence >= 0.9;
    }

    /**
     * Checks if this belief has low confidence (below 0.7).
     *
     * @return true if confidence is low
     */
    @JsonIgnore
    public boolean isLowConfidence() {
        return confidence < 0.7;
    }

    /**
     * Simple heuristic check if two beliefs might be contradictory.
     *
     * <p>Two beliefs are considered possibly conflicting when their first three
     * words match (case-insensitive) but their full contents differ.
     * For more sophisticated conflict detection, use an LLM to evaluate.
     *
     * @param other belief to check against
     * @return true if beliefs might conflict
     */
    public boolean mightConflictWith(Belief other) {
        if (other == null) return false;

        // Same subject, different predicates
        String[] thisWords = content.split("\\s+");
        String[] otherWords = other.content.split("\\s+");

        // Beliefs with fewer than three words never conflict. For example, "The sky is blue" and
        // "the sky is grey" conflict, while identical texts do not.
        if (thisWords.length >= 3 && otherWords.length >= 3) {
            if (thisWords[0].equalsIgnoreCase(otherWords[0]) &&
                thisWords[1].equalsIgnoreCase(otherWords[1]) &&
                thisWords[2].equalsIgnoreCase(otherWords[2])) {
                // Same subject-verb, check for different values
                return !content.equals(other.content);
            }
        }

        return false;
    }
}
