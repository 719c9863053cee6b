package com.zalsavan.agents.async;

import java.time.Instant;
import java.util.Map;

/**
 * Events emitted during async chat streaming.
 *
 * <p>The sealed interface hierarchy enables exhaustive pattern matching:</p>
 * <pre>{@code
 * agent.chatEventStream("Hello")
 *     .forEach(event -> switch (event) {
 *         case ChatEvent.Started s -> System.out.println("Starting...");
 *         case ChatEvent.Token t -> System.out.print(t.content());
 *         case ChatEvent.ToolCall tc -> System.out.println("Calling: " + tc.toolName());
 *         case ChatEvent.ToolResult tr -> System.out.println("Result: " + tr.result());
 *         case ChatEvent.Error e -> System.err.println("Error: " + e.message());
 *         case ChatEvent.Completed c -> System.out.println("Done. Tokens: " + c.totalTokens());
 *     });
 * }</pre>
 */
public sealed interface ChatEvent permits
        ChatEvent.Started,
        ChatEvent.Token,
        ChatEvent.ToolCall,
        ChatEvent.ToolResult,
        ChatEvent.Error,
        ChatEvent.Completed {

    /**
     * Event timestamp.
     */
    Instant timestamp();

    /**
     * Returns true if this is a terminal event (Completed or a non-recoverable Error).
     */
    boolean isTerminal();

    /**
     * Chat session started.
     *
     * @param timestamp When the session started
     * @param sessionId Unique session identifier
     * @param model Model used for the session
     */
    record Started(
            Instant timestamp,
            String sessionId,
            String model
    ) implements ChatEvent {
        /**
         * Convenience constructors on every event record stamp the current time, so timestamps
         * reflect creation, not delivery.
         */
        public Started(String sessionId, String model) {
            this(Instant.now(), sessionId, model);
        }

        @Override
        public boolean isTerminal() {
            return false;
        }
    }

    /**
     * LLM token received.
     *
     * @param timestamp When the token arrived
     * @param content Token content (usually a word or part of word)
     * @param index Position in the response
     */
    record Token(
            Instant timestamp,
            String content,
            int index
    ) implements ChatEvent {
        public Token(String content, int index) {
            this(Instant.now(), content, index);
        }

        @Override
        public boolean isTerminal() {
            return false;
        }
    }

    /**
     * Tool invocation initiated.
     *
     * @param timestamp When the tool call started
     * @param toolName Name of the tool being called
     * @param arguments Arguments passed to the tool
     * @param callId Unique ID for this tool call
     */
    record ToolCall(
            Instant timestamp,
            String toolName,
            Map<String, Object> arguments,
            String callId
    ) implements ChatEvent {
        public ToolCall(String toolName, Map<String, Object> arguments, String callId) {
            this(Instant.now(), toolName, arguments, callId);
        }

        @Override
        public boolean isTerminal() {
            return false;
        }
    }

    /**
     * Tool result received.
     *
     * @param timestamp When the result arrived
     * @param callId ID matching the ToolCall
     * @param result The tool's return value
     * @param success Whether the tool succeeded
     */
    record ToolResult(
            Instant timestamp,
            String callId,
            Object result,
            boolean success
    ) implements ChatEvent {
        public ToolResult(String callId, Object result, boolean success) {
            this(Instant.now(), callId, result, success);
        }

        @Override
        public boolean isTerminal() {
            return false;
        }
    }

    /**
     * Error occurred during processing.
     *
     * @param timestamp When the error occurred
     * @param message Human-readable error message
     * @param cause The underlying exception (may be null)
     * @param recoverable Whether the operation can continue
     */
    record Error(
            Instant timestamp,
            String message,
            Throwable cause,
            boolean recoverable
    ) implements ChatEvent {
        public Error(String message, Throwable cause, boolean recoverable) {
            this(Instant.now(), message, cause, recoverable);
        }

        @Override
        public boolean isTerminal() {
            // Only an Error marked non-recoverable ends the stream; a recoverable one lets
            // processing continue.
            return !recoverable;
        }
    }

    /**
     * Response completed successfully.
     *
     * @param timestamp When the response completed
     * @param fullResponse Complete response text
     * @param totalTokens Number of tokens generated
     * @param durationMillis Total processing time in milliseconds
     */
    record Completed(
            Instant timestamp,
            String fullResponse,
            int totalTokens,
            long durationMillis
    ) implements ChatEvent {
        public Completed(String fullResponse, int totalTokens, long durationMillis) {
            this(Instant.now(), fullResponse, totalTokens, durationMillis);
        }

        @Override
        public boolean isTerminal() {
            // Completed is always terminal, regardless of its content.
            return true;
        }
    }

    // Factory methods

    static Started started(String sessionId, String model) {
        // These package-private factories just forward to the time-stamping constructors.
        return new Started(sessionId, model);
    }

    static Token token(String content, int index) {
        return new Token(content, index);
    }

    static ToolCall toolCall(String name, Map<String, Object> args, String callId) {
        return new ToolCall(name, args, callId);
    }

    static ToolResult toolResult(String callId, Object result, boolean success) {
        return new ToolResult(callId, result, success);
    }

    static Error error(String message, Throwable cause, boolean recoverable) {
        return new Error(message, cause, recoverable);
    }

    static Completed completed(String response, int tokens, long durationMillis) {
        return new Completed(response, tokens, durationMillis);
    }
}
