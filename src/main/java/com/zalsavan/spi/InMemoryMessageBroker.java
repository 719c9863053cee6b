/*
 * Delivers messages synchronously on the caller's thread, using three concurrent maps: one handler
 * per agent id, a handler list per topic, and futures awaiting replies keyed by request message
 * id. request registers a future and then sends. A later send whose replyTo header names that id
 * completes the future instead of reaching any agent handler. close sets a volatile flag that the
 * send, publish, subscribe, subscribeTopic, request and broadcast operations check, then drops all
 * handlers and cancels waiting requests.
 */
package com.zalsavan.spi;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * In-memory message broker for testing and single-process scenarios.
 *
 * <p>Messages are delivered synchronously to subscribers within a single JVM.</p>
 */
class InMemoryMessageBroker implements MessageBroker {

    private final ConcurrentHashMap<String, Consumer<Message>> agentSubscriptions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, List<Consumer<Message>>> topicSubscriptions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, CompletableFuture<Message>> pendingRequests = new ConcurrentHashMap<>();
    private volatile boolean closed = false;

    @Override
    public void send(String targetAgentId, Message message) {
        if (closed) {
            throw new IllegalStateException("Broker is closed");
        }

        // Check if this is a reply
        String replyTo = (String) message.headers().get("replyTo");
        // Message.reply puts the original id under replyTo. If no future is waiting for that id,
        // the reply falls through to normal delivery to targetAgentId.
        if (replyTo != null) {
            CompletableFuture<Message> pending = pendingRequests.remove(replyTo);
            if (pending != null) {
                pending.complete(message);
                return;
            }
        }

        // Deliver to agent subscriber
        Consumer<Message> handler = agentSubscriptions.get(targetAgentId);
        // A message for an agent with no subscriber is dropped without error.
        if (handler != null) {
            handler.accept(message);
        }
    }

    @Override
    public void publish(String topic, Message message) {
        if (closed) {
            throw new IllegalStateException("Broker is closed");
        }

        List<Consumer<Message>> handlers = topicSubscriptions.get(topic);
        if (handlers != null) {
            for (Consumer<Message> handler : handlers) {
                handler.accept(message);
            }
        }
    }

    @Override
    public String subscribe(String agentId, Consumer<Message> handler) {
        if (closed) {
            throw new IllegalStateException("Broker is closed");
        }

        // Each agent holds at most one handler, and a second subscribe replaces the first.
        agentSubscriptions.put(agentId, handler);
        return "agent:" + agentId;
    }

    @Override
    public String subscribeTopic(String topic, Consumer<Message> handler) {
        if (closed) {
            throw new IllegalStateException("Broker is closed");
        }

        // CopyOnWriteArrayList lets publish iterate while other threads add handlers, and the same
        // handler may be added more than once.
        topicSubscriptions
                .computeIfAbsent(topic, k -> new CopyOnWriteArrayList<>())
                .add(handler);
        // The id carries the handler's hash code, but unsubscribe acts only on ids with the
        // "agent:" prefix.
        return "topic:" + topic + ":" + handler.hashCode();
    }

    @Override
    public void unsubscribe(String subscriptionId) {
        if (subscriptionId.startsWith("agent:")) {
            // 6 is the length of the "agent:" prefix, which leaves the bare agent id.
            String agentId = subscriptionId.substring(6);
            agentSubscriptions.remove(agentId);
        }
        // Topic subscriptions are not removed here
    }

    @Override
    public CompletableFuture<Message> request(String targetAgentId, Message request) {
        if (closed) {
            throw new IllegalStateException("Broker is closed");
        }

        CompletableFuture<Message> future = new CompletableFuture<>();
        // The future is registered before send because a handler may reply synchronously inside
        // send, and that reply must find it. If no reply arrives, orTimeout fails the future with
        // a TimeoutException after 30 seconds.
        pendingRequests.put(request.id(), future);

        // Send the request
        send(targetAgentId, request);

        // Set timeout
        future.orTimeout(30, java.util.concurrent.TimeUnit.SECONDS);

        return future;
    }

    @Override
    public void broadcast(Message message) {
        if (closed) {
            throw new IllegalStateException("Broker is closed");
        }

        // Broadcast reaches agent handlers only, not topic subscribers.
        for (Consumer<Message> handler : agentSubscriptions.values()) {
            handler.accept(message);
        }
    }

    @Override
    public void close() {
        closed = true;
        agentSubscriptions.clear();
        topicSubscriptions.clear();
        // Waiting callers see their futures complete with a CancellationException.
        pendingRequests.values().forEach(f -> f.cancel(true));
        pendingRequests.clear();
    }
}
