/*
 * Routes each incoming agent message first to the callback dispatcher, when it holds callbacks,
 * and then by message-type family to built-in task and query handling or to the owner's CNP hook.
 * A task request runs an action through the context and replies with either the result or the
 * error text. A query is answered through chatInternal, and a status request is answered with the
 * agent's id and name. Every reply passes through sendReply, which rebuilds it with this agent as
 * sender and sends it through the communication manager. The MessagingContext supplies identity,
 * collaborators and the action, chat and CNP hooks.
 */
package com.zalsavan.agents.messaging;

import com.zalsavan.communication.AgentCommunicationManager;
import com.zalsavan.communication.AgentMessage;
import com.zalsavan.communication.CNPMessageType;
import com.zalsavan.communication.MessageTypeMarker;
import com.zalsavan.communication.QueryMessageType;
import com.zalsavan.communication.TaskMessageType;
import com.zalsavan.protocols.callbacks.MessageCallbackDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles incoming agent messages by routing them to the appropriate
 * handler methods in the owning agent.
 */
public class AgentMessagingHandler {

    private static final Logger logger = LoggerFactory.getLogger(AgentMessagingHandler.class);

    /**
     * Keys of the content map, read from requests and written into replies, so both sides of an
     * exchange must use the same strings.
     */
    private static final String KEY_ACTION = "action";
    private static final String KEY_PARAMETERS = "parameters";
    private static final String KEY_RESULT = "result";
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_ERROR = "error";
    private static final String KEY_QUERY = "query";
    private static final String KEY_ANSWER = "answer";
    private static final String KEY_AGENT_ID = "agentId";
    private static final String KEY_NAME = "name";

    private final MessagingContext context;

    public AgentMessagingHandler(MessagingContext context) {
        this.context = context;
    }

    /**
     * Routes a message to the appropriate sub-handler based on its type.
     *
     * @param message The message to process.
     */
    public void processMessage(AgentMessage message) {
        MessageTypeMarker type = message.getMessageType();
        logger.info("Agent {} received message from {}: {}", context.getAgentName(),
                message.getSenderId(), type.fullName());

        // Dispatch to callback dispatcher if available
        MessageCallbackDispatcher dispatcher = context.getCallbackDispatcher();
        // Callbacks run first but do not consume the message: the built-in handling below still
        // runs for the same message.
        if (dispatcher != null && dispatcher.hasCallbacks()) {
            dispatcher.dispatchMessage(message);
        }

        // Handle built-in types internally, delegate CNP messages to the context hook
        if (type instanceof TaskMessageType taskType) {
            handleTaskMessage(message, taskType);
        } else if (type instanceof QueryMessageType queryType) {
            handleQueryMessage(message, queryType);
        } else if (type instanceof CNPMessageType cnpType) {
            context.handleCNPMessageHook(message, cnpType);
        } else {
            logger.warn("Unhandled message type: {}", type.fullName());
        }
    }

    private void handleTaskMessage(AgentMessage message, TaskMessageType type) {
        switch (type) {
            case REQUEST -> handleTaskRequest(message);
            case RESPONSE -> handleTaskResponse(message);
            case STATUS -> handleStatusRequest(message);
            default -> logger.warn("Unhandled task message type: {}", type);
        }
    }

    private void handleQueryMessage(AgentMessage message, QueryMessageType type) {
        switch (type) {
            case ASK -> handleQuery(message);
            case INFORM -> { /* Informational replies need no action */ }
            default -> logger.warn("Unhandled query message type: {}", type);
        }
    }

    private void handleTaskRequest(AgentMessage message) {
        try {
            // A non-String action value throws ClassCastException, which the catch below turns
            // into an error reply just like a missing action.
            String actionName = (String) message.getContent().get(KEY_ACTION);
            if (actionName == null)
                throw new IllegalArgumentException("Missing action");

            @SuppressWarnings("unchecked")
            Map<String, Object> params = (Map<String, Object>) message.getContent().get(KEY_PARAMETERS);

            // Absent parameters become an empty mutable map, so the action hook is not handed null
            // from this call.
            Object result = context.executeAction(actionName, params != null ? params : new HashMap<>());

            Map<String, Object> response = new HashMap<>();
            response.put(KEY_RESULT, result);
            response.put(KEY_SUCCESS, true);

            sendReply(AgentMessage.createReply(message, TaskMessageType.RESPONSE, response));
        } catch (Exception e) {
            Map<String, Object> err = new HashMap<>();
            err.put(KEY_ERROR, e.getMessage());
            err.put(KEY_SUCCESS, false);
            sendReply(AgentMessage.createReply(message, TaskMessageType.RESPONSE, err));
        }
    }

    private void handleQuery(AgentMessage message) {
        String query = (String) message.getContent().get(KEY_QUERY);
        // A query with no value under the query key gets no reply at all, while a non-String value
        // throws ClassCastException out of processMessage.
        if (query != null) {
            String answer = context.chatInternal(query, false);
            Map<String, Object> resp = new HashMap<>();
            resp.put(KEY_ANSWER, answer);
            sendReply(AgentMessage.createReply(message, QueryMessageType.INFORM, resp));
        }
    }

    /**
     * Status arrives as a task STATUS message but is answered with a query INFORM rather than a
     * task RESPONSE.
     */
    private void handleStatusRequest(AgentMessage message) {
        Map<String, Object> status = new HashMap<>();
        status.put(KEY_AGENT_ID, context.getAgentId());
        status.put(KEY_NAME, context.getAgentName());
        sendReply(AgentMessage.createReply(message, QueryMessageType.INFORM, status));
    }

    private void handleTaskResponse(AgentMessage message) {
        // Task responses are not handled here
    }

    private void sendReply(AgentMessage reply) {
        AgentCommunicationManager commManager = context.getCommunicationManager();
        // Without a communication manager the reply is dropped with no log or error.
        if (commManager != null) {
            // The answering agent is the sender (a broadcast's receiver is "ALL"); inReplyTo is kept.
            commManager.sendMessage(new AgentMessage(reply.getMessageId(), context.getAgentId(), reply.getReceiverId(),
                    reply.getMessageType(), reply.getContent(), reply.getTimestamp(), reply.getInReplyTo(), reply.getMetadata()));
        }
    }

    /**
     * Hooks provided by the owning agent to handle messaging logic.
     */
    public interface MessagingContext {
        String getAgentId();

        String getAgentName();

        MessageCallbackDispatcher getCallbackDispatcher();

        AgentCommunicationManager getCommunicationManager();

        Object executeAction(String actionName, Map<String, Object> parameters);

        String chatInternal(String query, boolean b);

        void handleCNPMessageHook(AgentMessage message, CNPMessageType cnpType);
    }
}
