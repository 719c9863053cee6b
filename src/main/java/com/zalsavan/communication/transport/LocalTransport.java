package com.zalsavan.communication.transport;

import com.zalsavan.communication.AgentMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default in-process transport: handlers are called synchronously on the sending thread.
 */
public class LocalTransport implements CommunicationTransport {
    private static final Logger logger = LoggerFactory.getLogger(LocalTransport.class);

    /**
     * ConcurrentHashMap lets agents register and unregister while other threads send or broadcast.
     */
    private final Map<String, Consumer<AgentMessage>> handlers = new ConcurrentHashMap<>();

    /**
     * A null id or handler throws NullPointerException, as ConcurrentHashMap rejects null keys and
     * values.
     */
    @Override
    public void register(String agentId, Consumer<AgentMessage> handler) {
        // Registering the same id again replaces the previous handler.
        handlers.put(agentId, handler);
    }

    @Override
    public void unregister(String agentId) {
        // A null id throws NullPointerException here as well.
        handlers.remove(agentId);
    }

    /**
     * A message for an unknown receiver is logged and dropped, so a reply sent from inside a
     * handler to an unregistered sender never fails the original delivery. Handler exceptions
     * propagate to the caller.
     */
    @Override
    public void send(AgentMessage message) {
        Consumer<AgentMessage> handler = handlers.get(message.getReceiverId());
        if (handler == null) {
            logger.warn("No registered receiver '{}' for message {} from {}; dropped",
                    message.getReceiverId(), message.getMessageId(), message.getSenderId());
            return;
        }
        handler.accept(message);
    }

    /**
     * Each recipient is isolated: a failing handler is logged and the others still receive the
     * message.
     */
    @Override
    public void broadcast(AgentMessage message) {
        // Iteration is weakly consistent. Handlers added or removed during the broadcast may or
        // may not be reached, and no ConcurrentModificationException is thrown.
        handlers.forEach((agentId, handler) -> {
            // Map keys are never null, so a message with a null sender id reaches every handler.
            if (agentId.equals(message.getSenderId())) {
                return;
            }
            try {
                handler.accept(message);
            } catch (RuntimeException e) {
                logger.error("Broadcast {} to {} failed", message.getMessageId(), agentId, e);
            }
        });
    }

    @Override
    public void shutdown() {
        // Afterwards every send is dropped with a warning until agents register again.
        handlers.clear();
    }
}
