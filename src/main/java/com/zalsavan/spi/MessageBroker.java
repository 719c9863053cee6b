package com.zalsavan.spi;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Message broker for inter-agent communication.
 *
 * <p>Provides point-to-point and pub/sub messaging between agents,
 * enabling agent coordination without direct coupling.</p>
 */
public interface MessageBroker {

    /**
     * Sends a message to a specific agent.
     *
     * @param targetAgentId the agent to receive the message
     * @param message the message to send
     */
    void send(String targetAgentId, Message message);

    /**
     * Publishes a message to a topic for all subscribers.
     *
     * @param topic the topic name
     * @param message the message to publish
     */
    void publish(String topic, Message message);

    /**
     * Subscribes an agent to receive messages addressed to them.
     *
     * @param agentId the subscribing agent
     * @param handler the message handler
     * @return subscription ID for unsubscribing
     */
    String subscribe(String agentId, Consumer<Message> handler);

    /**
     * Subscribes to a topic.
     *
     * @param topic the topic to subscribe to
     * @param handler the message handler
     * @return subscription ID for unsubscribing
     */
    String subscribeTopic(String topic, Consumer<Message> handler);

    /**
     * Unsubscribes a previous subscription.
     *
     * @param subscriptionId the subscription to cancel
     */
    void unsubscribe(String subscriptionId);

    /**
     * Sends a request and returns a future for the response.
     *
     * @param targetAgentId the agent to query
     * @param request the request message
     * @return a future that will be completed with the response
     */
    CompletableFuture<Message> request(String targetAgentId, Message request);

    /**
     * Broadcasts a message to all connected agents.
     *
     * @param message the message to broadcast
     */
    void broadcast(Message message);

    /**
     * Closes the broker and all subscriptions.
     */
    void close();

    /**
     * Creates an in-memory message broker.
     *
     * @return a new in-memory broker
     */
    static MessageBroker inMemory() {
        // Each call creates an independent broker; agents only see each other when they share one
        // instance.
        return new InMemoryMessageBroker();
    }

    /**
     * Message for inter-agent communication.
     *
     * @param id unique message identifier
     * @param from sender agent ID
     * @param to recipient agent ID
     * @param topic optional topic name for pub/sub
     * @param payload message content
     * @param headers optional message headers
     * @param timestamp message creation time
     */
    record Message(
            String id,
            String from,
            String to,
            String topic,
            Object payload,
            Map<String, Object> headers,
            long timestamp
    ) {

        /**
         * Creates a message with a payload.
         *
         * @param payload the message content
         * @return the message
         */
        public static Message of(Object payload) {
            // Every factory assigns a random UUID id, which request() uses as the key that a
            // reply's replyTo header must match.
            return new Message(
                    UUID.randomUUID().toString(),
                    null,
                    null,
                    null,
                    payload,
                    Map.of(),
                    System.currentTimeMillis()
            );
        }

        /**
         * Creates a message from a sender.
         *
         * @param sender the sending agent
         * @param payload the message content
         * @return the message
         */
        public static Message from(String sender, Object payload) {
            return new Message(
                    UUID.randomUUID().toString(),
                    sender,
                    null,
                    null,
                    payload,
                    Map.of(),
                    System.currentTimeMillis()
            );
        }

        /**
         * Creates a message to a recipient.
         *
         * @param sender the sending agent
         * @param recipient the receiving agent
         * @param payload the message content
         * @return the message
         */
        public static Message to(String sender, String recipient, Object payload) {
            return new Message(
                    UUID.randomUUID().toString(),
                    sender,
                    recipient,
                    null,
                    payload,
                    Map.of(),
                    System.currentTimeMillis()
            );
        }

        /**
         * Creates a reply to this message.
         *
         * @param sender the replying agent
         * @param payload the reply content
         * @return the reply message
         */
        public Message reply(String sender, Object payload) {
            // The reply targets the original sender and carries the original id under "replyTo",
            // which lets InMemoryMessageBroker.send complete the waiting request instead of
            // delivering it.
            return new Message(
                    UUID.randomUUID().toString(),
                    sender,
                    from,
                    null,
                    payload,
                    Map.of("replyTo", id),
                    System.currentTimeMillis()
            );
        }
    }
}
