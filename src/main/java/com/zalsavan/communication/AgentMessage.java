package com.zalsavan.communication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Value;

/**
 * Message exchanged between agents in the system.
 */
@Value
@JsonIgnoreProperties(value = {"spec", "reply"}, allowGetters = true)
public class AgentMessage {
    String messageId;
    String senderId;
    String receiverId;
    MessageTypeMarker messageType;
    Map<String, Object> content;
    long timestamp;
    String inReplyTo;
    Map<String, Object> metadata;

    /**
     * Full constructor for Jackson.
     */
    @JsonCreator
    public AgentMessage(
            @JsonProperty("messageId") String messageId,
            @JsonProperty("senderId") String senderId,
            @JsonProperty("receiverId") String receiverId,
            @JsonProperty("messageType") MessageTypeMarker messageType,
            @JsonProperty("content") Map<String, Object> content,
            @JsonProperty("timestamp") Long timestamp,
            @JsonProperty("inReplyTo") String inReplyTo,
            @JsonProperty("metadata") Map<String, Object> metadata) {
        // The ids are checked here, so every factory and the JSON path reject blank senders and
        // receivers.
        if (messageId == null || messageId.isBlank()) {
            throw new IllegalArgumentException("Message ID cannot be null or blank");
        }
        if (senderId == null || senderId.isBlank()) {
            throw new IllegalArgumentException("Sender ID cannot be null or blank");
        }
        if (receiverId == null || receiverId.isBlank()) {
            throw new IllegalArgumentException("Receiver ID cannot be null or blank");
        }
        if (messageType == null) {
            throw new IllegalArgumentException("Message type cannot be null");
        }
        
        this.messageId = messageId;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.messageType = messageType;
        // The maps are copied defensively and null becomes empty, so the getters never return
        // null.
        this.content = content == null ? Collections.emptyMap()
            : Collections.unmodifiableMap(new HashMap<>(content));
        // A null timestamp from JSON is given the current time.
        this.timestamp = timestamp == null ? System.currentTimeMillis() : timestamp;
        this.inReplyTo = inReplyTo;
        this.metadata = metadata == null ? Collections.emptyMap()
            : Collections.unmodifiableMap(new HashMap<>(metadata));
    }

    /**
     * Factory method for creating new messages.
     */
    public static AgentMessage create(
            String senderId,
            String receiverId,
            MessageTypeMarker messageType,
            Map<String, Object> content) {
        return new AgentMessage(
            UUID.randomUUID().toString(),
            senderId,
            receiverId,
            messageType,
            content,
            System.currentTimeMillis(),
            null,
            Collections.emptyMap()
        );
    }

    /**
     * Factory method for creating reply messages.
     */
    public static AgentMessage createReply(
            AgentMessage originalMessage,
            MessageTypeMarker replyType,
            Map<String, Object> content) {
        return new AgentMessage(
            UUID.randomUUID().toString(),
            originalMessage.receiverId,
            originalMessage.senderId,
            replyType,
            content,
            System.currentTimeMillis(),
            originalMessage.messageId,
            Collections.emptyMap()
        );
    }

    /**
     * Creates a copy with an additional spec.
     */
    public AgentMessage withSpec(String key, Object value) {
        // The original metadata is kept and the key is overwritten; the new copy keeps the same
        // messageId and timestamp.
        Map<String, Object> newSpec = new HashMap<>(metadata);
        newSpec.put(key, value);
        return new AgentMessage(
            this.messageId,
            this.senderId,
            this.receiverId,
            this.messageType,
            this.content,
            this.timestamp,
            this.inReplyTo,
            newSpec
        );
    }

    /**
     * Gets the spec map.
     * @return the metadata spec map
     */
    public Map<String, Object> getSpec() {
        return this.metadata;
    }

    /**
     * Checks if this message is a reply to another message.
     * @return true if this message is a reply, false otherwise
     */
    public boolean isReply() {
        return this.inReplyTo != null && !this.inReplyTo.isBlank();
    }

    /**
     * Checks if this message matches a specific message type.
     * @param type the message type to check
     * @return true if this message has the specified type, false otherwise
     */
    public boolean isType(MessageTypeMarker type) {
        // This throws when the message type is null? No: the constructor forbids a null type. A
        // null argument simply returns false.
        return this.messageType.equals(type);
    }

    /**
     * Checks if this message belongs to a specific category (case-insensitive).
     * @param category the category name to check
     * @return true if this message belongs to the specified category, false otherwise
     */
    public boolean isCategory(String category) {
        // Throws if category is null? equalsIgnoreCase returns false for null.
        return this.messageType.category().equalsIgnoreCase(category);
    }
}
