package com.zalsavan.llm;

import com.zalsavan.models.chat.ContentPart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Builder-pattern request object for LLM chat operations.
 *
 * <pre>
 *   ChatRequest request = ChatRequest.builder()
 *       .message(message)
 *       .systemPrompt(ephemeralSystemPrompt)
 *       .tools(tools)
 *       .build();
 * </pre>
 *
 * <p>Immutable value object.
 */
public final class ChatRequest {

    private final String message;
    private final List<ContentPart> messageParts;
    private final String systemPrompt;
    private final List<Map<String, Object>> history;
    private final List<Map<String, Object>> tools;
    private final Float temperature;
    private final Map<String, Object> metadata;

    private ChatRequest(Builder builder) {
        this.message = builder.message;
        // The list is copied so later changes to the builder's list do not reach the request. The
        // elements themselves are shared, not copied.
        this.messageParts = builder.messageParts != null
                ? Collections.unmodifiableList(new ArrayList<>(builder.messageParts))
                : null;
        this.systemPrompt = builder.systemPrompt;
        this.history = builder.history != null
                ? Collections.unmodifiableList(new ArrayList<>(builder.history))
                : null;
        // Unlike history, List.copyOf throws on null elements, so a tools list containing null
        // fails at build time.
        this.tools = builder.tools != null
                ? List.copyOf(builder.tools)
                : null;
        this.temperature = builder.temperature;
        // The metadata is copied in insertion order, and an empty builder map becomes the shared
        // Map.of().
        this.metadata = builder.metadata.isEmpty()
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(builder.metadata));
    }

    /** The user message text. May be null if messageParts are used. */
    public String getMessage() { return message; }

    /** Multimodal message parts (text, images, etc.). Null for text-only. */
    public List<ContentPart> getMessageParts() { return messageParts; }

    /** Optional ephemeral system prompt for this request. */
    public String getSystemPrompt() { return systemPrompt; }

    /** Optional conversation history as message maps. */
    public List<Map<String, Object>> getHistory() { return history; }

    /** Optional tool definitions for this request. */
    public List<Map<String, Object>> getTools() { return tools; }

    /** Optional temperature override. */
    public Float getTemperature() { return temperature; }

    /** Arbitrary request metadata. */
    public Map<String, Object> getMetadata() { return metadata; }

    /** Whether this request includes multimodal content parts. */
    public boolean isMultimodal() {
        return messageParts != null && !messageParts.isEmpty();
    }

    /** Whether this request includes tools. */
    public boolean hasTools() {
        return tools != null && !tools.isEmpty();
    }

    /** Whether this request includes conversation history. */
    public boolean hasHistory() {
        return history != null && !history.isEmpty();
    }

    /** Whether this request includes a system prompt. */
    public boolean hasSystemPrompt() {
        return systemPrompt != null && !systemPrompt.isEmpty();
    }

    /** Whether this request includes a temperature override. */
    public boolean hasTemperature() {
        return temperature != null;
    }

    /** Returns systemPrompt as Optional. */
    public Optional<String> systemPromptOpt() { return Optional.ofNullable(systemPrompt); }

    /** Returns history as Optional. */
    public Optional<List<Map<String, Object>>> historyOpt() { return Optional.ofNullable(history); }

    /** Returns tools as Optional. */
    public Optional<List<Map<String, Object>>> toolsOpt() { return Optional.ofNullable(tools); }

    // ── Factory methods ─────────────────────────────────────────────

    /**
     * Creates a simple text-only chat request.
     *
     * @param message the user message
     * @return a ChatRequest with just the message
     */
    public static ChatRequest of(String message) {
        return builder().message(message).build();
    }

    /**
     * Creates a chat request with message and system prompt.
     *
     * @param message the user message
     * @param systemPrompt the ephemeral system prompt
     * @return a ChatRequest with message and system prompt
     */
    public static ChatRequest of(String message, String systemPrompt) {
        return builder().message(message).systemPrompt(systemPrompt).build();
    }

    /** Creates a new mutable builder. */
    public static Builder builder() { return new Builder(); }

    // ── Builder ──────────────────────────────────────────────────────

    /**
     * Mutable builder for {@link ChatRequest}.
     */
    public static final class Builder {
        private String message;
        private List<ContentPart> messageParts;
        private String systemPrompt;
        private List<Map<String, Object>> history;
        private List<Map<String, Object>> tools;
        private Float temperature;
        private final Map<String, Object> metadata = new LinkedHashMap<>();

        private Builder() {}

        /** Sets the user message text (required unless messageParts set). */
        public Builder message(String message) {
            // The message may be left unset, but it cannot be set explicitly to null. An empty
            // string passes both this check and the build check.
            this.message = Objects.requireNonNull(message, "message");
            return this;
        }

        /** Sets multimodal content parts (alternative to text message). */
        public Builder messageParts(List<ContentPart> parts) {
            // The list is stored by reference until build copies it, so changes made before build
            // are included.
            this.messageParts = parts;
            return this;
        }

        /** Sets the ephemeral system prompt. */
        public Builder systemPrompt(String systemPrompt) {
            this.systemPrompt = systemPrompt;
            return this;
        }

        /** Sets the conversation history. */
        public Builder history(List<Map<String, Object>> history) {
            this.history = history;
            return this;
        }

        /** Sets the tool definitions. */
        public Builder tools(List<Map<String, Object>> tools) {
            this.tools = tools;
            return this;
        }

        /** Sets the temperature override. */
        public Builder temperature(float temperature) {
            // Once set, the temperature cannot be cleared back to null through the builder.
            this.temperature = temperature;
            return this;
        }

        /** Adds a metadata entry. */
        public Builder metadata(String key, Object value) {
            this.metadata.put(key, value);
            return this;
        }

        /**
         * Builds an immutable {@link ChatRequest}.
         *
         * @return the request
         * @throws IllegalStateException if neither message nor messageParts is set
         */
        public ChatRequest build() {
            // An empty messageParts list counts as unset when there is no message. A message
            // together with parts is accepted, and both are kept.
            if (message == null && (messageParts == null || messageParts.isEmpty())) {
                throw new IllegalStateException("Either message or messageParts must be set");
            }
            return new ChatRequest(this);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ChatRequest{");
        if (message != null) {
            // Example: a 120-character message shows as its first 50 characters followed by "...".
            // The system prompt text is never printed; only "yes" is shown.
            sb.append("message='").append(message.length() > 50
                    ? message.substring(0, 50) + "..." : message).append('\'');
        }
        if (isMultimodal()) sb.append(", multimodal=true, parts=").append(messageParts.size());
        if (hasSystemPrompt()) sb.append(", systemPrompt=yes");
        if (hasHistory()) sb.append(", history=").append(history.size());
        if (hasTools()) sb.append(", tools=").append(tools.size());
        if (hasTemperature()) sb.append(", temp=").append(temperature);
        sb.append('}');
        return sb.toString();
    }
}
