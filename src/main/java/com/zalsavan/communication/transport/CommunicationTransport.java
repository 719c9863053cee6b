package com.zalsavan.communication.transport;

import com.zalsavan.communication.AgentMessage;

import java.util.function.Consumer;

/**
 * Delivery mechanism behind {@link com.zalsavan.communication.AgentCommunicationManager}.
 */
public interface CommunicationTransport {

    /**
     * Registers the handler receiving messages addressed to {@code agentId}.
     */
    void register(String agentId, Consumer<AgentMessage> handler);

    /**
     * Removes the handler of {@code agentId}; unknown ids are ignored.
     */
    void unregister(String agentId);

    /**
     * Delivers a message to its receiver.
     */
    void send(AgentMessage message);

    /**
     * Delivers a message to every registered agent except its sender.
     */
    void broadcast(AgentMessage message);

    /**
     * Releases the resources held by this transport.
     */
    void shutdown();
}
