package com.zalsavan.communication;

import com.zalsavan.communication.transport.CommunicationTransport;
import com.zalsavan.communication.transport.LocalTransport;
import com.zalsavan.utils.ConversationTracer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages message passing between agents.
 */
public class AgentCommunicationManager {
    private static final Logger logger = LoggerFactory.getLogger(AgentCommunicationManager.class);
    private static final ConversationTracer tracer = ConversationTracer.getInstance();
    
    private final CommunicationTransport transport;
    /** Full message history of sent and broadcast messages. */
    private final List<AgentMessage> messageHistory;
    private final Set<String> knownAgents;

    /**
     * Creates a manager using the default in-process transport.
     */
    public AgentCommunicationManager() {
        this(new LocalTransport());
    }

    /**
     * Creates a manager using a custom transport implementation.
     */
    public AgentCommunicationManager(CommunicationTransport transport) {
        this.transport = transport;
        this.messageHistory = new CopyOnWriteArrayList<>();
        this.knownAgents = ConcurrentHashMap.newKeySet();
    }
    
    /**
     * Registers an agent with the communication manager.
     */
    public void registerAgent(MessageReceiver agent) {
        if (agent == null) {
            throw new IllegalArgumentException("Agent cannot be null");
        }
        // The agent is registered with the transport before it is recorded as known, so a failing
        // transport leaves knownAgents unchanged.
        transport.register(agent.id(), agent::receiveMessage);
        knownAgents.add(agent.id());
        logger.info("Agent registered: {}", agent.id());
    }

    /**
     * Unregisters an agent.
     */
    public void unregisterAgent(String agentId) {
        // Unknown ids are passed straight to the transport; this method does no validation.
        transport.unregister(agentId);
        knownAgents.remove(agentId);
        logger.info("Agent unregistered: {}", agentId);
    }

    /**
     * Sends a message to a specific agent.
     */
    public AgentMessage sendMessage(
            String senderId,
            String receiverId,
            MessageTypeMarker messageType,
            Map<String, Object> content) {
        return sendMessage(AgentMessage.create(senderId, receiverId, messageType, content));
    }

    /**
     * Sends a built message (a reply keeps its inReplyTo) to its receiver.
     */
    public AgentMessage sendMessage(AgentMessage message) {
        // The message goes into history before the transport sends it, so it is recorded even if
        // send throws.
        messageHistory.add(message);
        
        // Trace message
        tracer.traceAgentMessage(message.getSenderId(), message.getReceiverId(), message.getMessageType().fullName(),
                message.getContent());
        
        transport.send(message);
        return message;
    }
    
    /**
     * Broadcasts a message to all agents.
     */
    public AgentMessage broadcastMessage(
            String senderId,
            MessageTypeMarker messageType,
            Map<String, Object> content) {
        // The receiver "ALL" marks a broadcast. It counts as the receiver id in history lookups.
        AgentMessage message = AgentMessage.create(senderId, "ALL", messageType, content);
        messageHistory.add(message);
        
        // Trace broadcast
        tracer.traceAgentMessage(senderId, "ALL", messageType.fullName(), content);
        
        transport.broadcast(message);
        return message;
    }

    /**
     * Gets message history for an agent.
     */
    public List<AgentMessage> getMessageHistory(String agentId) {
        // The history grows without bound until clearHistory() is called. The lookup matches the
        // agent as either sender or receiver.
        return messageHistory.stream()
                .filter(m -> m.getSenderId().equals(agentId) || m.getReceiverId().equals(agentId))
                .toList();
    }

    /**
     * Gets conversation between two agents.
     */
    public List<AgentMessage> getConversation(String agentId1, String agentId2) {
        return messageHistory.stream()
                .filter(m -> (m.getSenderId().equals(agentId1) && m.getReceiverId().equals(agentId2)) ||
                           (m.getSenderId().equals(agentId2) && m.getReceiverId().equals(agentId1)))
                .sorted(Comparator.comparing(AgentMessage::getTimestamp))
                .toList();
    }
    
    /**
     * Gets messages in a conversation thread.
     */
    public List<AgentMessage> getThread(String messageId) {
        List<AgentMessage> thread = new ArrayList<>();
        
        // Find original message
        Optional<AgentMessage> original = messageHistory.stream()
                .filter(m -> m.getMessageId().equals(messageId))
                .findFirst();
        
        original.ifPresent(thread::add);
        
        // Find all replies
        List<AgentMessage> replies = messageHistory.stream()
                .filter(m -> messageId.equals(m.getInReplyTo()))
                .sorted(Comparator.comparing(AgentMessage::getTimestamp))
                .toList();
        
        thread.addAll(replies);
        return thread;
    }

    /**
     * Gets all registered agents.
     */
    public Set<String> getRegisteredAgents() {
        // A copy is returned, so later registrations do not show up in it.
        return Set.copyOf(knownAgents);
    }

    /**
     * Gets message count.
     */
    public int getMessageCount() {
        return messageHistory.size();
    }

    /**
     * Clears message history.
     */
    public void clearHistory() {
        messageHistory.clear();
        logger.info("Message history cleared");
    }

    /**
     * Stops any transport resources owned by this manager.
     */
    public void shutdown() {
        transport.shutdown();
    }

    /**
     * Interface for message receivers.
     */
    public interface MessageReceiver {
        void receiveMessage(AgentMessage message);
        String id();
    }
}
