package com.zalsavan.llm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Optional;

import lombok.Value;

/**
 * Represents a chunk of streaming LLM response.
 *
 * <p>A chunk can be:
 * <ul>
 *   <li>Start - Opens the stream ({@link #isStart()})</li>
 *   <li>Content - A piece of the response text ({@link #content(String)})</li>
 *   <li>Tool call - A request to call a tool ({@link #toolCall(String)})</li>
 *   <li>Done signal - Indicates end of stream ({@link #isDone()})</li>
 *   <li>Error - Indicates an error occurred ({@link #isError()})</li>
 * </ul>
 *
 * <p>This class is immutable. Use the factory methods to create instances.
 */
@Value
public class ChatChunk {

    /**
     * Types of chunks in a streaming response.
     */
    public enum ChunkType {
        /** Start of response - may contain metadata */
        START,
        /** Content chunk - contains text */
        CONTENT,
        /** Tool call chunk - contains tool name and arguments */
        TOOL_CALL,
        /** End of response - may contain usage statistics */
        DONE,
        /** Error during streaming */
        ERROR
    }

    /**
     * Reason why the response finished.
     */
    public enum FinishReason {
        /** Natural end of response */
        STOP,
        /** Token limit reached */
        LENGTH,
        /** Tool call requested */
        TOOL_CALLS,
        /** Content filter triggered */
        CONTENT_FILTER,
        /** Error occurred */
        ERROR
    }

    /**
     * The type of this chunk. Defaults to CONTENT.
     */
    ChunkType type;

    /**
     * The content of this chunk. Never null; defaults to empty.
     * For CONTENT type, this is a text piece.
     * For TOOL_CALL type, this is the tool call JSON.
     * For DONE type, this is empty.
     */
    String content;

    /**
     * Timestamp when this chunk was created. Defaults to now.
     */
    Instant timestamp;

    /**
     * Token count for this chunk (if available).
     */
    Integer tokenCount;

    /**
     * Chunk index in the stream (0-based).
     */
    Integer chunkIndex;

    /**
     * Finish reason (set on DONE and ERROR chunks).
     */
    FinishReason finishReason;

    /**
     * Model used (if available).
     */
    String model;

    /**
     * Request ID for correlation (if available).
     */
    String requestId;

    /**
     * Tool call (only set on TOOL_CALL chunks).
     */
    ChatResponse.ToolCall toolCall;

    /**
     * This constructor is used for JSON deserialization. It has no toolCall property, so a
     * deserialized TOOL_CALL chunk always has a null toolCall and keeps only its content text.
     */
    @JsonCreator
    public ChatChunk(@JsonProperty("type") ChunkType type,
                     @JsonProperty("content") String content,
                     @JsonProperty("timestamp") Instant timestamp,
                     @JsonProperty("tokenCount") Integer tokenCount,
                     @JsonProperty("chunkIndex") Integer chunkIndex,
                     @JsonProperty("finishReason") FinishReason finishReason,
                     @JsonProperty("model") String model,
                     @JsonProperty("requestId") String requestId) {
        this(type, content, timestamp, tokenCount, chunkIndex, finishReason, model, requestId, null);
    }

    public ChatChunk(ChunkType type, String content, Instant timestamp, Integer tokenCount,
                     Integer chunkIndex, FinishReason finishReason, String model, String requestId,
                     ChatResponse.ToolCall toolCall) {
        // The defaults make type, content and timestamp never null, whatever the input. A missing
        // type is read as CONTENT, and a missing content becomes the empty string.
        this.type = type != null ? type : ChunkType.CONTENT;
        this.content = content != null ? content : "";
        this.timestamp = timestamp != null ? timestamp : Instant.now();
        this.tokenCount = tokenCount;
        this.chunkIndex = chunkIndex;
        this.finishReason = finishReason;
        this.model = model;
        this.requestId = requestId;
        this.toolCall = toolCall;
    }

    /**
     * Creates a START chunk with metadata.
     *
     * @param model the model being used
     * @param requestId the request ID
     * @return a new START chunk
     */
    public static ChatChunk start(String model, String requestId) {
        // A START chunk always carries token count 0 and index 0, not null.
        return new ChatChunk(ChunkType.START, "", Instant.now(), 0, 0, null, model, requestId);
    }

    /**
     * Creates a CONTENT chunk.
     *
     * @param text the content text
     * @return a new content chunk
     */
    public static ChatChunk content(String text) {
        return new ChatChunk(ChunkType.CONTENT, text, Instant.now(), null, null, null, null, null);
    }

    /**
     * Creates a CONTENT chunk with index.
     *
     * @param text the content text
     * @param tokenCount the token count for this chunk
     * @param chunkIndex the chunk index
     * @return a new content chunk
     */
    public static ChatChunk content(String text, int tokenCount, int chunkIndex) {
        return new ChatChunk(ChunkType.CONTENT, text, Instant.now(), tokenCount, chunkIndex, null, null, null);
    }

    /**
     * Creates a CONTENT chunk with full metadata.
     *
     * @param text the content text
     * @param tokenCount the token count for this chunk
     * @param chunkIndex the chunk index
     * @param model the model being used
     * @param requestId the request ID for correlation
     * @return a new content chunk with all metadata
     */
    public static ChatChunk content(String text, int tokenCount, int chunkIndex, String model, String requestId) {
        return new ChatChunk(ChunkType.CONTENT, text, Instant.now(), tokenCount, chunkIndex, null, model,
                requestId);
    }

    /**
     * Creates a TOOL_CALL chunk.
     *
     * @param toolJson the tool call JSON
     * @return a new tool call chunk
     */
    public static ChatChunk toolCall(String toolJson) {
        return new ChatChunk(ChunkType.TOOL_CALL, toolJson, Instant.now(), null, null, null, null, null);
    }

    /**
     * Creates a TOOL_CALL chunk with full tool call object.
     *
     * @param toolCall the tool call object
     * @return a new tool call chunk
     */
    public static ChatChunk toolCall(ChatResponse.ToolCall toolCall) {
        // This content is display text such as "search({...})", not the raw tool JSON that
        // toolCall(String) stores. A null toolCall throws here before construction.
        String content = toolCall.getName() + "(" + toolCall.getArguments() + ")";
        return new ChatChunk(ChunkType.TOOL_CALL, content, Instant.now(), null, null, null, null, null, toolCall);
    }

    /**
     * Creates a DONE chunk.
     *
     * @param reason the reason for completion
     * @param totalTokens the total token count
     * @return a new done chunk
     */
    public static ChatChunk done(FinishReason reason, int totalTokens) {
        // For DONE chunks the tokenCount field holds the total for the whole stream, not the count
        // for this chunk.
        return new ChatChunk(ChunkType.DONE, "", Instant.now(), totalTokens, null, reason, null, null);
    }

    /**
     * Creates a DONE chunk with model and request ID.
     *
     * @param reason the reason for completion
     * @param totalTokens the total token count
     * @param model the model that was used
     * @param requestId the request ID for correlation
     * @return a new done chunk
     */
    public static ChatChunk done(FinishReason reason, int totalTokens, String model, String requestId) {
        return new ChatChunk(ChunkType.DONE, "", Instant.now(), totalTokens, null, reason, model, requestId);
    }

    /**
     * Creates an ERROR chunk.
     *
     * @param errorMessage the error message
     * @return a new error chunk
     */
    public static ChatChunk error(String errorMessage) {
        // A null message becomes the empty content string. The finish reason is always ERROR.
        return new ChatChunk(ChunkType.ERROR, errorMessage, Instant.now(), null, null, FinishReason.ERROR, null,
                null);
    }

    /**
     * Checks if this is a content chunk.
     *
     * @return true if type is CONTENT
     */
    public boolean isContent() {
        return type == ChunkType.CONTENT;
    }

    /**
     * Checks if this is the start chunk.
     *
     * @return true if type is START
     */
    public boolean isStart() {
        return type == ChunkType.START;
    }

    /**
     * Checks if this is the done chunk.
     *
     * @return true if type is DONE
     */
    public boolean isDone() {
        return type == ChunkType.DONE;
    }

    /**
     * Checks if this is an error chunk.
     *
     * @return true if type is ERROR
     */
    public boolean isError() {
        return type == ChunkType.ERROR;
    }

    /**
     * Checks if this is a tool call chunk.
     *
     * @return true if type is TOOL_CALL
     */
    public boolean isToolCall() {
        return type == ChunkType.TOOL_CALL;
    }

    /**
     * Gets the token count safely.
     */
    public Optional<Integer> getTokenCount() {
        return Optional.ofNullable(tokenCount);
    }

    /**
     * Gets the chunk index safely.
     */
    public Optional<Integer> getChunkIndex() {
        return Optional.ofNullable(chunkIndex);
    }

    /**
     * Gets the finish reason safely.
     */
    public Optional<FinishReason> getFinishReason() {
        return Optional.ofNullable(finishReason);
    }

    /**
     * Gets the model safely.
     */
    public Optional<String> getModel() {
        return Optional.ofNullable(model);
    }

    /**
     * Gets the request ID safely.
     */
    public Optional<String> getRequestId() {
        return Optional.ofNullable(requestId);
    }

    /**
     * Gets the tool call safely.
     */
    public Optional<ChatResponse.ToolCall> getToolCall() {
        return Optional.ofNullable(toolCall);
    }
}
