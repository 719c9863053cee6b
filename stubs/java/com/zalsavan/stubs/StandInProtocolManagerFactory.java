package com.zalsavan.stubs;

import com.zalsavan.actions.contracts.ContractEvaluator;
import com.zalsavan.agents.Agent;
import com.zalsavan.communication.AgentMessage;
import com.zalsavan.communication.QueryMessageType;
import com.zalsavan.protocols.ProtocolManagerHandle;
import com.zalsavan.protocols.annotations.Broadcast;
import com.zalsavan.protocols.annotations.Debate;
import com.zalsavan.protocols.annotations.DirectMessage;
import com.zalsavan.protocols.annotations.MessageHandler;
import com.zalsavan.protocols.annotations.PubSub;
import com.zalsavan.protocols.annotations.RequestReply;
import com.zalsavan.roles.Role;
import com.zalsavan.spi.MessageBroker;

import org.apache.commons.jexl3.JexlException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * STAND-IN protocol runtime: the framework's coordination module is not here, so this factory
 * (found by Agent through SpiLoader) gives each agent with protocol annotations an in-process
 * protocol manager. Its paradigms come from the agent class's @RequestReply, @PubSub, @Broadcast,
 * @DirectMessage and @Debate; on start it subscribes the agent on one shared in-memory
 * MessageBroker ({@link #BROKER}): @PubSub topics and the @Broadcast topic (when the agent may
 * subscribe) and, for @DirectMessage / @RequestReply, the agent's own id. Delivered broker messages
 * go to the agent's MessageCallbackDispatcher as PUBSUB, BROADCAST, DIRECT or REQUEST messages
 * while the manager is started, and to the role method whose @MessageHandler matches the message's
 * "type" (payload or header), topic and channel (its recipient or topic) and whose filter (a JEXL
 * expression over the payload; one over a field the message lacks doesn't match) holds and whose
 * allowedSenders admit the sender, the highest priority first; it takes the payload and the sender. A
 * handler's failure follows its onError (logged by default; THROW rethrows to the publisher, REPLY_ERROR
 * answers {"error": message}, DEAD_LETTER publishes the message on {@link #DEAD_LETTER}, RETRY runs it
 * once more). On an agent with @RequestReply, what a handler returns for a message sent to the agent's
 * id is the reply to that message (so {@code BROKER.request} gets it).
 */
public class StandInProtocolManagerFactory implements ProtocolManagerHandle.Factory {

    /** The in-process broker every stand-in protocol manager subscribes on. */
    public static final MessageBroker BROKER = MessageBroker.inMemory();
    /** The topic DEAD_LETTER handlers forward their failed messages to. */
    public static final String DEAD_LETTER = "dead-letter";
    private static final ContractEvaluator FILTERS = new ContractEvaluator();
    private static final Logger LOG = LoggerFactory.getLogger(StandInProtocolManagerFactory.class);

    @Override
    public ProtocolManagerHandle create(Agent agent) {
        return new Manager(agent);
    }

    private static final class Manager implements ProtocolManagerHandle {
        private final Agent agent;
        private final Set<String> paradigms = new LinkedHashSet<>();
        private final List<String> subscriptions = new ArrayList<>();
        private volatile boolean started;

        Manager(Agent agent) {
            this.agent = agent;
            Class<?> c = agent.getClass();
            if (c.isAnnotationPresent(RequestReply.class)) paradigms.add("request-reply");
            if (c.isAnnotationPresent(PubSub.class)) paradigms.add("pubsub");
            if (c.isAnnotationPresent(Broadcast.class)) paradigms.add("broadcast");
            if (c.isAnnotationPresent(DirectMessage.class)) paradigms.add("direct");
            if (c.isAnnotationPresent(Debate.class)) paradigms.add("debate");
        }

        @Override
        public synchronized void start() {
            if (started) return;
            Class<?> c = agent.getClass();
            PubSub pubSub = c.getAnnotation(PubSub.class);
            if (pubSub != null && pubSub.canSubscribe()) {
                for (String topic : pubSub.topics()) {
                    subscriptions.add(BROKER.subscribeTopic(topic, m -> deliver(m, topic, false, d -> agent.getCallbackDispatcher().dispatchPubSub(d, topic))));
                }
            }
            Broadcast broadcast = c.getAnnotation(Broadcast.class);
            if (broadcast != null && broadcast.canSubscribe()) {
                subscriptions.add(BROKER.subscribeTopic(broadcast.topic(),
                        m -> deliver(m, broadcast.topic(), false, d -> agent.getCallbackDispatcher().dispatchBroadcast(d, broadcast.topic()))));
            }
            if (paradigms.contains("direct") || paradigms.contains("request-reply")) {
                boolean request = paradigms.contains("request-reply");
                subscriptions.add(BROKER.subscribe(agent.id(), m -> deliver(m, m.topic(), request, d -> {
                    if (request) agent.getCallbackDispatcher().dispatchRequest(d);
                    else agent.getCallbackDispatcher().dispatchMessage(d);
                })));
            }
            started = true;
        }

        /** Topic subscriptions stay on the broker, so delivery is gated on the started flag. */
        private void deliver(MessageBroker.Message m, String topic, boolean request, Consumer<AgentMessage> dispatch) {
            if (!started) return;
            Map<String, Object> content = new HashMap<>();
            if (m.payload() instanceof Map<?, ?> map) map.forEach((k, v) -> content.put(String.valueOf(k), v));
            else content.put("content", String.valueOf(m.payload()));
            String from = m.from() == null || m.from().isBlank() ? "broker" : m.from();
            dispatch.accept(AgentMessage.create(from, agent.id(), QueryMessageType.INFORM, content));
            handle(m, topic, content, from, request);
        }

        private void handle(MessageBroker.Message m, String topic, Map<String, Object> content, String from, boolean request) {
            Object type = content.getOrDefault("type", m.headers() == null ? null : m.headers().get("type"));
            Comparator<Map.Entry<Role, Method>> byPriority =
                    Comparator.comparingInt(e -> e.getValue().getAnnotation(MessageHandler.class).priority());
            agent.getAgentRoles().stream()
                    .flatMap(role -> Arrays.stream(role.getClass().getDeclaredMethods())
                            .filter(method -> method.isAnnotationPresent(MessageHandler.class))
                            .map(method -> Map.entry(role, method)))
                    .filter(e -> matches(e.getValue().getAnnotation(MessageHandler.class), type, topic, m.to(), content, from))
                    .max(byPriority)
                    .ifPresent(e -> {
                        Runnable call = () -> {
                            Object reply = invoke(e.getKey(), e.getValue(), m, content, from);
                            if (request && reply != null) BROKER.send(from, m.reply(agent.id(), reply));
                        };
                        if (e.getValue().getAnnotation(MessageHandler.class).async()) Thread.startVirtualThread(call);
                        else call.run();
                    });
        }

        private static boolean matches(MessageHandler h, Object type, String topic, String to, Map<String, Object> content,
                                       String from) {
            return (h.types().length == 0 || Arrays.asList(h.types()).contains(String.valueOf(type)))
                    && (h.topics().length == 0 || Arrays.stream(h.topics()).anyMatch(t -> topic != null
                            && topic.matches(t.replace(".", "\\.").replace("*", ".*"))))
                    && (h.channels().length == 0 || Arrays.asList(h.channels()).contains(to)
                            || Arrays.asList(h.channels()).contains(topic))
                    && (h.allowedSenders().length == 0 || Arrays.asList(h.allowedSenders()).contains(from))
                    && (h.filter().isBlank() || filterHolds(h.filter(), content));
        }

        private static boolean filterHolds(String filter, Map<String, Object> content) {
            try {
                return FILTERS.evaluateBoolean(filter, content);
            } catch (JexlException e) {
                return false; // the strict evaluator rejects a name the message lacks
            }
        }

        /** Calls the handler and returns what it returns; a failure goes by its onError and returns null. */
        private Object invoke(Role role, Method method, MessageBroker.Message m, Map<String, Object> payload, String sender) {
            Object[] args = Arrays.stream(method.getParameterTypes())
                    .map(t -> Map.class.isAssignableFrom(t) ? payload : sender).toArray();
            MessageHandler.ErrorStrategy onError = method.getAnnotation(MessageHandler.class).onError();
            for (int attempt = onError == MessageHandler.ErrorStrategy.RETRY ? 2 : 1; ; attempt--) {
                try {
                    method.setAccessible(true);
                    return method.invoke(role, args);
                } catch (ReflectiveOperationException e) {
                    Throwable cause = e instanceof InvocationTargetException t ? t.getCause() : e;
                    if (attempt > 1) continue;
                    switch (onError) {
                        case THROW -> throw new IllegalStateException("@MessageHandler " + method.getName() + " failed", cause);
                        case REPLY_ERROR -> BROKER.send(sender, m.reply(agent.id(), Map.of("error", String.valueOf(cause.getMessage()))));
                        case DEAD_LETTER -> BROKER.publish(DEAD_LETTER, m);
                        default -> LOG.warn("@MessageHandler {} failed on a message from {}", method.getName(), sender, cause);
                    }
                    return null;
                }
            }
        }

        @Override
        public synchronized void stop() {
            started = false;
            subscriptions.forEach(BROKER::unsubscribe);
            subscriptions.clear();
        }

        @Override public boolean isStarted() { return started; }
        @Override public boolean hasParadigm(String paradigm) { return paradigms.contains(paradigm); }
        @Override public Set<String> getParadigms() { return Set.copyOf(paradigms); }
        @Override public Agent getAgent() { return agent; }
    }
}
