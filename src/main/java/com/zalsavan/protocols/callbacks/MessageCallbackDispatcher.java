package com.zalsavan.protocols.callbacks;

import com.zalsavan.communication.AgentMessage;
import com.zalsavan.exceptions.ZalsaVanException;
import com.zalsavan.protocols.annotations.MessageType;
import com.zalsavan.protocols.annotations.OnMessageReceived;
import com.zalsavan.protocols.models.Message;
import com.zalsavan.roles.Role;
import com.zalsavan.security.AccessDeclaration;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches incoming messages to registered {@code @OnMessageReceived} callbacks.
 *
 * <p>Failure Handling Strategy:</p>
 * <ul>
 *   <li>Default: LOG and continue (do not throw, do not dead-letter)</li>
 *   <li>Alternative: FAIL_FAST (throw exception to caller)</li>
 * </ul>
 *
 * <p>With the default strategy, an individual callback error is logged and
 * counted, and the remaining callbacks still run.</p>
 */
public class MessageCallbackDispatcher {

    private static final Logger logger = LoggerFactory.getLogger(MessageCallbackDispatcher.class);

    /**
     * Strategy for handling callback invocation failures.
     */
    public enum FailureStrategy {
        /** Log the error and continue executing remaining callbacks. */
        CONTINUE,
        /** Throw an exception to the caller, stopping callback dispatch. */
        FAIL_FAST
    }

    /**
     * Copy-on-write lets dispatch loops iterate while another thread registers a role, without
     * ConcurrentModificationException; each add and the sort copy the array.
     */
    private final List<CallbackMethod> callbacks = new CopyOnWriteArrayList<>();
    private final AtomicInteger failedCallbackCount = new AtomicInteger(0);
    /**
     * Volatile so a strategy change made on one thread is seen by dispatch threads without
     * locking.
     */
    private volatile FailureStrategy failureStrategy = FailureStrategy.CONTINUE;

    /**
     * Register a role to process its @OnMessageReceived annotated methods.
     *
     * <p>Fail-fast — if any {@code @OnMessageReceived} method on the role
     * declares an execution policy or {@code @Security}, the role is rejected,
     * because message dispatch does not enforce them.
     */
    public void registerRole(Role role) {
        // Reject callbacks that declare access rules message dispatch would not enforce.
        for (Method m : role.getClass().getDeclaredMethods()) {
            // This first pass only validates, so a rejected role leaves no partially registered
            // callbacks behind.
            if (!m.isAnnotationPresent(OnMessageReceived.class)) continue;
            if (AccessDeclaration.forType(role.getClass(), m, null).declared()) {
                throw new com.zalsavan.security.SecurityException(
                        com.zalsavan.security.SecurityException.ViolationType.UNAUTHORIZED,
                        "Message callback '" + role.getClass().getSimpleName() + "." + m.getName()
                                + "' declares an execution policy or @Security, which message dispatch "
                                + "does not enforce");
            }
        }

        // Only declared methods are scanned, so annotated methods inherited from a superclass are
        // never registered.
        for (Method method : role.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(OnMessageReceived.class)) {
                OnMessageReceived annotation = method.getAnnotation(OnMessageReceived.class);
                // Needed so private or package-private callbacks can be invoked reflectively from
                // this class.
                method.setAccessible(true);
                callbacks.add(new CallbackMethod(
                        role, method,
                        annotation.type(),
                        annotation.fromAgent(),
                        annotation.topic(),
                        annotation.messageType(),
                        annotation.priority()
                ));
                logger.debug("Registered @OnMessageReceived callback: {}.{} (type={})",
                        role.getClass().getSimpleName(), method.getName(), annotation.type());
            }
        }
        // Sort by priority (highest first)
        callbacks.sort(Comparator.comparingInt(CallbackMethod::priority).reversed());
    }

    /**
     * Dispatch a received message to matching callbacks (direct message)
     */
    public void dispatchMessage(AgentMessage message) {
        dispatchWithType(message, MessageType.DIRECT, null);
    }

    /**
     * Dispatch a broadcast message to matching callbacks
     */
    public void dispatchBroadcast(AgentMessage message, String topic) {
        dispatchWithType(message, MessageType.BROADCAST, topic);
    }

    /**
     * Dispatch a pub/sub message to matching callbacks
     */
    public void dispatchPubSub(AgentMessage message, String topic) {
        dispatchWithType(message, MessageType.PUBSUB, topic);
    }

    /**
     * Dispatch a request message to matching callbacks
     */
    public void dispatchRequest(AgentMessage message) {
        dispatchWithType(message, MessageType.REQUEST, null);
    }

    /**
     * Dispatch a reply message to matching callbacks
     */
    public void dispatchReply(AgentMessage message) {
        dispatchWithType(message, MessageType.REPLY, null);
    }

    /**
     * Internal dispatch with explicit message type and optional topic
     */
    private void dispatchWithType(AgentMessage message, MessageType actualType, String topic) {
        for (CallbackMethod callback : callbacks) {
            // Every matching callback runs, not just the highest priority one; priority only sets
            // the order.
            if (callback.matches(message, actualType, topic)) {
                invokeCallback(callback, message, topic);
            }
        }
    }

    /**
     * Dispatch a Protocol Message to matching callbacks.
     *
     * @param protocolMessage the Protocol Message to dispatch
     */
    public void dispatchProtocolMessage(Message protocolMessage) {
        for (CallbackMethod callback : callbacks) {
            // Protocol messages skip type, topic and message-type filters, so a callback filtered
            // to e.g. PUBSUB still receives every protocol message from a matching sender.
            if (callback.matchesProtocolMessage(protocolMessage)) {
                invokeProtocolCallback(callback, protocolMessage);
            }
        }
    }

    private void invokeCallback(CallbackMethod callback, AgentMessage message, String topic) {
        try {
            Method method = callback.method();
            Object[] args = resolveArguments(method, message, topic);
            method.invoke(callback.role(), args);
            logger.debug("Invoked callback: {}.{}",
                    callback.role().getClass().getSimpleName(), method.getName());
        } catch (Exception e) {
            // The count covers both AgentMessage and protocol callbacks and keeps growing until
            // resetFailedCallbackCount is called.
            failedCallbackCount.incrementAndGet();
            String callbackName = callback.role().getClass().getSimpleName() + "." + callback.method().getName();
            logger.error("Failed to invoke callback: {} (total failures: {})",
                    callbackName, failedCallbackCount.get(), e);
            // The strategy is read per failure, so changing it mid-dispatch affects the remaining
            // callbacks of that message.
            if (failureStrategy == FailureStrategy.FAIL_FAST) {
                // Under FAIL_FAST this aborts the dispatch loop, so lower-priority callbacks for
                // the same message never run.
                throw new CallbackInvocationException("Callback failed: " + callbackName, e);
            }
            // CONTINUE strategy: Log and continue
        }
    }

    /**
     * Invoke a callback with a Protocol Message payload.
     */
    private void invokeProtocolCallback(CallbackMethod callback, Message protocolMessage) {
        try {
            Method method = callback.method();
            Object[] args = resolveProtocolArguments(method, protocolMessage);
            method.invoke(callback.role(), args);
            logger.debug("Invoked protocol callback: {}.{}",
                    callback.role().getClass().getSimpleName(), method.getName());
        } catch (Exception e) {
            failedCallbackCount.incrementAndGet();
            String callbackName = callback.role().getClass().getSimpleName() + "." + callback.method().getName();
            logger.error("Failed to invoke protocol callback: {} (total failures: {})",
                    callbackName, failedCallbackCount.get(), e);
            if (failureStrategy == FailureStrategy.FAIL_FAST) {
                throw new CallbackInvocationException("Protocol callback failed: " + callbackName, e);
            }
            // CONTINUE strategy: Log and continue
        }
    }

    /**
     * Set the failure handling strategy for callback invocations.
     * Default is CONTINUE (log errors but continue execution).
     *
     * @param strategy the strategy to use for handling failures
     */
    public void setFailureStrategy(FailureStrategy strategy) {
        this.failureStrategy = strategy;
    }

    /**
     * Get the current failure handling strategy.
     *
     * @return the current strategy
     */
    public FailureStrategy getFailureStrategy() {
        return failureStrategy;
    }

    /**
     * Get the count of failed callback invocations since last reset.
     *
     * @return number of failed callback invocations
     */
    public int getFailedCallbackCount() {
        return failedCallbackCount.get();
    }

    /**
     * Reset the failed callback counter.
     */
    public void resetFailedCallbackCount() {
        failedCallbackCount.set(0);
    }

    /**
     * Exception thrown when a callback invocation fails with FAIL_FAST strategy.
     */
    public static class CallbackInvocationException extends ZalsaVanException {

        public CallbackInvocationException(String message, Throwable cause) {
            // The third constructor argument is passed as false; its meaning is defined by
            // ZalsaVanException.
            super(message, cause, false);
        }
    }

    /**
     * Resolve method arguments - passes AgentMessage, Map content, or String values
     */
    private Object[] resolveArguments(Method method, AgentMessage message, String topic) {
        Class<?>[] paramTypes = method.getParameterTypes();
        Object[] args = new Object[paramTypes.length];

        for (int i = 0; i < paramTypes.length; i++) {
            Class<?> type = paramTypes[i];
            if (type == AgentMessage.class) {
                args[i] = message;
            } else if (type == String.class) {
                // First String param = topic if present, else sender ID; later ones = "content" entry
                if (i == 0 && topic != null) {
                    args[i] = topic;
                } else if (i == 0) {
                    args[i] = message.getSenderId();
                } else {
                    // Reads the "content" key of the content map; a missing key yields null rather
                    // than an error.
                    args[i] = message.getContent().get("content");
                }
            } else if (type == Map.class) {
                args[i] = message.getContent();
            } else {
                // Unsupported parameter types get null, which throws at invoke time if the
                // parameter is primitive; that failure is counted like any other.
                args[i] = null;
            }
        }

        return args;
    }

    /**
     * Resolve method arguments for Protocol Message callbacks.
     * Converts Protocol Message content and metadata to method parameters.
     */
    private Object[] resolveProtocolArguments(Method method, Message protocolMessage) {
        Class<?>[] paramTypes = method.getParameterTypes();
        Object[] args = new Object[paramTypes.length];

        for (int i = 0; i < paramTypes.length; i++) {
            Class<?> type = paramTypes[i];
            if (type == Message.class) {
                args[i] = protocolMessage;
            } else if (type == String.class) {
                // First String param = sender ID, later ones = message result
                if (i == 0) {
                    args[i] = protocolMessage.getSender() != null ?
                            protocolMessage.getSender().getAgentId() : null;
                } else {
                    args[i] = protocolMessage.getResult();
                }
            } else if (type == java.util.Map.class) {
                args[i] = protocolMessage.getContent();
            } else {
                args[i] = null;
            }
        }

        return args;
    }

    public boolean hasCallbacks() {
        return !callbacks.isEmpty();
    }

    private record CallbackMethod(
            Role role,
            Method method,
            MessageType type,
            String filterFrom,
            String filterTopic,
            String filterMessageType,
            int priority
    ) {
        boolean matches(AgentMessage message, MessageType actualType, String actualTopic) {
            // Type matching
            if (type != MessageType.ALL && type != actualType) {
                return false;
            }
            // Sender filter
            if (!filterFrom.isEmpty() && !filterFrom.equals(message.getSenderId())) {
                return false;
            }
            // Topic filter (skipped when no topic is given)
            if (!filterTopic.isEmpty() && actualTopic != null && !filterTopic.equals(actualTopic)) {
                return false;
            }
            // Message type filter using the message type's fullName()
            if (!filterMessageType.isEmpty()) {
                // Only read when a message-type filter is set, so unfiltered callbacks never touch
                // getMessageType.
                String actualFullType = message.getMessageType().fullName();
                if (!filterMessageType.equals(actualFullType)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Check if this callback matches a Protocol Message.
         * Protocol messages are matched on the sender filter only.
         */
        boolean matchesProtocolMessage(Message message) {
            // Sender filter
            if (!filterFrom.isEmpty()) {
                String senderId = message.getSender() != null ?
                        message.getSender().getAgentId() : null;
                if (!filterFrom.equals(senderId)) {
                    return false;
                }
            }
            return true;
        }
    }
}
