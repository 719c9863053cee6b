/*
 * Wraps one primary LLMClient and an ordered list of fallback clients behind the same interface,
 * so a caller gets the first answer any of them produces. Each chat or streamChat call first
 * invokes the primary up to retryOnPrimary + 1 times. It then invokes each fallback once, in the
 * order added, and returns the first result that does not throw. All settings come from the
 * Builder and are fixed at construction, and the instance keeps no other state between calls.
 * Model, temperature and max-token queries report the primary's values.
 */
package com.zalsavan.llm;

import com.zalsavan.exceptions.LLMException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LLM client wrapper that provides fallback behavior when primary client fails.
 *
 * <p>Tries the primary client first, and if it fails,
 * falls back to the next client in the chain.</p>
 *
 * <pre>{@code
 * // Basic fallback: primary → secondary
 * LLMClient client = FallbackLLMClient.builder()
 *     .primary(primaryClient)
 *     .fallback(secondaryClient)
 *     .build();
 *
 * // Multi-level fallback chain
 * LLMClient client = FallbackLLMClient.builder()
 *     .primary(primaryClient)
 *     .fallback(secondaryClient)
 *     .fallback(tertiaryClient)
 *     .build();
 *
 * // With retry on primary before fallback
 * LLMClient client = FallbackLLMClient.builder()
 *     .primary(primaryClient)
 *     .fallback(secondaryClient)
 *     .retryOnPrimary(2)  // Retry primary 2 times before fallback
 *     .build();
 * }</pre>
 *
 * <p>Any exception thrown by a client triggers the next attempt.</p>
 */
public class FallbackLLMClient implements LLMClient {

    private static final Logger log = LoggerFactory.getLogger(FallbackLLMClient.class);

    /**
     * Tried first on every call and required, so build fails if it was never set.
     */
    private final LLMClient primary;
    /**
     * Immutable snapshot of the builder's list, so later builder calls do not change this client;
     * order is the order in which fallback() was called.
     */
    private final List<LLMClient> fallbacks;
    /**
     * Counts extra primary attempts, not total attempts: the loops run i from 0 to this value
     * inclusive, so 2 means three calls and a negative value skips the primary entirely.
     */
    private final int retryOnPrimary;
    /**
     * When false, failures and fallback attempts go unlogged but are handled exactly the same way.
     */
    private final boolean logFallbacks;

    private FallbackLLMClient(Builder builder) {
        // Throws NullPointerException with the message "primary" when Builder.primary was never
        // called or was given null.
        this.primary = Objects.requireNonNull(builder.primary, "primary");
        // List.copyOf rejects null elements, so a fallback(null) call surfaces here as a
        // NullPointerException at build time.
        this.fallbacks = List.copyOf(builder.fallbacks);
        this.retryOnPrimary = builder.retryOnPrimary;
        this.logFallbacks = builder.logFallbacks;
    }

    /**
     * Create a builder for fallback client configuration.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getModel() {
        // For a primary model "m" this reports "m (with fallbacks)"; the interface's default
        // getCapabilities passes this suffixed string, not the primary's name, to
        // ModelCapabilities.forModel.
        return primary.getModel() + " (with fallbacks)";
    }

    @Override
    public float getTemperature() {
        // Reports only the primary's setting, even when a fallback ends up answering the call.
        return primary.getTemperature();
    }

    @Override
    public Optional<Integer> getMaxTokens() {
        return primary.getMaxTokens();
    }

    @Override
    public ChatResponse chat(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools) {

        // Try primary with retries
        Exception lastException = null;
        // Worked case with the default retryOnPrimary of 2 and two fallbacks: the primary fails
        // three times, the first fallback fails, and the second succeeds, so five calls are made
        // and the second fallback's response is returned.
        for (int i = 0; i <= retryOnPrimary; i++) {
            try {
                return primary.chat(message, systemPrompt, history, tools);
            } catch (Exception e) {
                // Kept so the final LLMException can carry the most recent failure as its message
                // and cause; earlier failures are only logged.
                lastException = e;
                if (logFallbacks) {
                    // i + 1 turns the zero-based loop index into a one-based attempt number for
                    // the log.
                    log.warn("Primary LLM {} failed (attempt {}): {}",
                            primary.getModel(), i + 1, e.getMessage());
                }
            }
        }

        // Try fallbacks in order
        for (LLMClient fallback : fallbacks) {
            try {
                if (logFallbacks) {
                    log.info("Attempting fallback: {}", fallback.getModel());
                }
                // Each fallback gets a single attempt with no retries, and the first one that
                // returns ends the method.
                return fallback.chat(message, systemPrompt, history, tools);
            } catch (Exception e) {
                lastException = e;
                if (logFallbacks) {
                    log.warn("Fallback LLM {} failed: {}", fallback.getModel(), e.getMessage());
                }
            }
        }

        // Reached only when every attempt threw; lastException is null only if the primary loop
        // ran zero times (negative retryOnPrimary) and there are no fallbacks, hence the "unknown"
        // text.
        throw new LLMException(
                "All LLM clients failed. Last error: " +
                (lastException != null ? lastException.getMessage() : "unknown"),
                lastException);
    }

    /**
     * Same attempt order as the four-argument chat, but the whole ChatRequest is passed on, so
     * each client's own chat(ChatRequest) decides between multimodal, temperature and plain
     * handling.
     */
    @Override
    public ChatResponse chat(ChatRequest request) {
        // Try primary with retries
        Exception lastException = null;
        for (int i = 0; i <= retryOnPrimary; i++) {
            try {
                return primary.chat(request);
            } catch (Exception e) {
                lastException = e;
                if (logFallbacks) {
                    log.warn("Primary LLM {} failed (attempt {}): {}",
                            primary.getModel(), i + 1, e.getMessage());
                }
            }
        }

        // Try fallbacks in order
        for (LLMClient fallback : fallbacks) {
            try {
                if (logFallbacks) {
                    log.info("Attempting fallback: {}", fallback.getModel());
                }
                return fallback.chat(request);
            } catch (Exception e) {
                lastException = e;
                if (logFallbacks) {
                    log.warn("Fallback LLM {} failed: {}", fallback.getModel(), e.getMessage());
                }
            }
        }

        throw new LLMException(
                "All LLM clients failed. Last error: " +
                (lastException != null ? lastException.getMessage() : "unknown"),
                lastException);
    }

    /**
     * Only exceptions thrown while obtaining the stream move on to the next client; an error
     * raised later, while the caller consumes the returned stream, is outside these loops.
     */
    @Override
    public Stream<String> streamChat(ChatRequest request) {
        // Try primary with retries
        for (int i = 0; i <= retryOnPrimary; i++) {
            try {
                return primary.streamChat(request);
            } catch (Exception e) {
                // Unlike chat, the failure is not kept, so the LLMException thrown at the end
                // carries no cause.
                if (logFallbacks) {
                    log.warn("Primary LLM streaming failed (attempt {}): {}", i + 1, e.getMessage());
                }
            }
        }

        // Try fallbacks
        for (LLMClient fallback : fallbacks) {
            try {
                if (logFallbacks) {
                    log.info("Attempting streaming fallback: {}", fallback.getModel());
                }
                return fallback.streamChat(request);
            } catch (Exception e) {
                if (logFallbacks) {
                    // Only the fallback's model name is logged here, not the exception message.
                    log.warn("Fallback streaming failed: {}", fallback.getModel());
                }
            }
        }

        throw new LLMException("All LLM clients failed for streaming");
    }

    /**
     * Mirrors streamChat(ChatRequest) for explicit arguments; the interface's default
     * streamChatWithHandler and streamChatWithSpec reach the fallback chain through this method.
     */
    @Override
    public Stream<String> streamChat(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools) {

        for (int i = 0; i <= retryOnPrimary; i++) {
            try {
                return primary.streamChat(message, systemPrompt, history, tools);
            } catch (Exception e) {
                if (logFallbacks) {
                    log.warn("Primary LLM streaming failed (attempt {}): {}", i + 1, e.getMessage());
                }
            }
        }

        for (LLMClient fallback : fallbacks) {
            try {
                if (logFallbacks) {
                    log.info("Attempting streaming fallback: {}", fallback.getModel());
                }
                return fallback.streamChat(message, systemPrompt, history, tools);
            } catch (Exception e) {
                if (logFallbacks) {
                    log.warn("Fallback streaming failed: {}", fallback.getModel());
                }
            }
        }

        throw new LLMException("All LLM clients failed for streaming");
    }

    /**
     * Get the primary client.
     */
    public LLMClient getPrimary() {
        return primary;
    }

    /**
     * Get the fallback clients.
     */
    public List<LLMClient> getFallbacks() {
        // Returns the unmodifiable copy made at construction, so callers cannot add or remove
        // fallbacks through it.
        return fallbacks;
    }

    /**
     * Builder for FallbackLLMClient.
     */
    public static final class Builder {
        private LLMClient primary;
        private final List<LLMClient> fallbacks = new ArrayList<>();
        /**
         * The default of 2 gives the primary three attempts before any fallback is tried.
         */
        private int retryOnPrimary = 2;
        private boolean logFallbacks = true;

        /**
         * Private, so instances come only from FallbackLLMClient.builder().
         */
        private Builder() {}

        /**
         * Set the primary (preferred) LLM client.
         */
        public Builder primary(LLMClient primary) {
            // A later call replaces the earlier primary; the replaced client is not moved to the
            // fallbacks.
            this.primary = primary;
            return this;
        }

        /**
         * Add a fallback LLM client (tried in order).
         */
        public Builder fallback(LLMClient fallback) {
            // Appends, so repeated calls build the chain in call order; a client added twice is
            // tried twice.
            this.fallbacks.add(fallback);
            return this;
        }

        /**
         * Number of retries on primary before falling back.
         */
        public Builder retryOnPrimary(int retries) {
            // No range check: 0 means a single primary attempt, and a negative number means the
            // primary is never called.
            this.retryOnPrimary = retries;
            return this;
        }

        /**
         * Enable/disable logging of fallback attempts.
         */
        public Builder logFallbacks(boolean log) {
            this.logFallbacks = log;
            return this;
        }

        /**
         * Build the FallbackLLMClient.
         */
        public FallbackLLMClient build() {
            // The constructor copies the fallback list, so later calls on this builder do not
            // reach clients already built.
            return new FallbackLLMClient(this);
        }
    }
}
