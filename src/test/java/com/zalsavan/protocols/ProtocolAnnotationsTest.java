/*
 * Tests how protocol annotations on an agent class connect messages from a shared broker to role
 * methods. Constructing an annotated agent starts a protocol manager for the declared paradigms,
 * stopping the agent stops it, and an agent with no such annotations gets none. The tests check
 * which handler receives a message, chosen by type, topic, filter, sender and priority. They also
 * check how handler exceptions are handled and how request replies come back. The broker is one
 * static instance, so each test stops its agent.
 */
package com.zalsavan.protocols;

import com.zalsavan.agents.Agent;
import com.zalsavan.annotations.AgentSpec;
import com.zalsavan.annotations.LLMSpec;
import com.zalsavan.communication.AgentMessage;
import com.zalsavan.example.ChatExample;
import com.zalsavan.protocols.annotations.Broadcast;
import com.zalsavan.protocols.annotations.Debate;
import com.zalsavan.protocols.annotations.MessageHandler;
import com.zalsavan.protocols.annotations.MessageType;
import com.zalsavan.protocols.annotations.OnMessageReceived;
import com.zalsavan.protocols.annotations.PubSub;
import com.zalsavan.protocols.annotations.RequestReply;
import com.zalsavan.roles.Role;
import com.zalsavan.spi.MessageBroker;
import com.zalsavan.stubs.StandInProtocolManagerFactory;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ProtocolAnnotationsTest {

    public static class NewsRole extends ChatExample.CalculatorRole {
        /**
         * A copy-on-write list, so entries can be read safely while callbacks add to them.
         */
        final List<String> news = new CopyOnWriteArrayList<>();

        @OnMessageReceived(type = MessageType.PUBSUB, topic = "news")
        void onNews(String topic, String text) { news.add(topic + ":" + text); }

        @OnMessageReceived(type = MessageType.BROADCAST)
        void onAlert(AgentMessage m) { news.add("alert"); }

        /**
         * The higher-priority story handler; it also needs a topic matching ne* and a words value
         * above 2.
         */
        @MessageHandler(types = "story", topics = "ne*", filter = "words > 2", priority = 10)
        void onLongStory(Map<String, Object> payload, String sender) { news.add("long story from " + sender); }

        /**
         * Lower-priority handler: it gets only the story whose words value fails the other
         * handler's filter, so a message goes to one handler, the highest-priority match.
         */
        @MessageHandler(types = "story", priority = 1)
        void onAnyStory(Map<String, Object> payload) { news.add("story of " + payload.get("words")); }
    }

    /**
     * Declares three paradigms, and the alerts broadcast cannot be subscribed to.
     */
    @AgentSpec(name = "reader", llm = @LLMSpec(provider = LLMSpec.Provider.OLLAMA, model = "llama3.2"))
    @PubSub(topics = {"news"})
    @Broadcast(topic = "alerts", canSubscribe = false)
    @Debate
    public static class Reader extends Agent {
        final NewsRole role = new NewsRole();
        // The LLM is null because these tests exercise only message delivery, not chat.
        public Reader() { super("reader", null, null, ChatExample.accountableExecutor("reader")); }
        @Override protected List<Role> getRoles() { return List.of(role); }
    }

    @Test
    void protocolAnnotationsStartAManagerAtInitThatDeliversToRoleCallbacks() {
        Reader reader = new Reader();
        ProtocolManagerHandle manager = reader.getProtocolManager();
        assertTrue(manager.isStarted());
        assertEquals(Set.of("pubsub", "broadcast", "debate"), manager.getParadigms());

        StandInProtocolManagerFactory.BROKER.publish("news", MessageBroker.Message.from("desk", "rain"));
        StandInProtocolManagerFactory.BROKER.publish("alerts", MessageBroker.Message.from("desk", "fire"));
        // Only the news message arrived; the alert on the non-subscribable broadcast topic left no
        // entry.
        assertEquals(List.of("news:rain"), reader.role.news);

        reader.stop();
        assertFalse(manager.isStarted());
        // Published after stop, this message adds nothing, so the list keeps its one entry.
        StandInProtocolManagerFactory.BROKER.publish("news", MessageBroker.Message.from("desk", "late"));
        assertEquals(1, reader.role.news.size());
    }

    @Test
    void messageHandlersRunByTypeTopicFilterAndPriority() {
        Reader reader = new Reader();
        try {
            assertTrue(reader.getProtocolManager().isStarted());
            // Map payloads on the news topic: onNews still runs first, with null text because the
            // payload is not a string, and then one story handler runs.
            StandInProtocolManagerFactory.BROKER.publish("news", MessageBroker.Message.from("desk", Map.of("type", "story", "words", 5)));
            StandInProtocolManagerFactory.BROKER.publish("news", MessageBroker.Message.from("desk", Map.of("type", "story", "words", 1)));
            // Five words passes the filter, so the priority-10 handler gets that story along with
            // its sender; one word fails it, so the priority-1 handler takes that story.
            assertEquals(List.of("news:null", "long story from desk", "news:null", "story of 1"), reader.role.news);
        } finally {
            reader.stop();
        }
    }

    public static class DeskRole extends ChatExample.CalculatorRole {
        final List<String> seen = new CopyOnWriteArrayList<>();

        /**
         * Only messages from the shop sender are handled, and the returned string becomes the
         * reply to a request.
         */
        @MessageHandler(types = "order", allowedSenders = {"shop"})
        String onOrder(Map<String, Object> payload, String sender) { seen.add("order " + payload.get("id")); return "ok " + payload.get("id"); }

        @MessageHandler(types = "big", filter = "qty > 2")
        void onBig(Map<String, Object> payload) { seen.add("big"); }

        @MessageHandler(types = "boom")
        void onBoom(Map<String, Object> payload) { throw new IllegalStateException("boom"); }

        /**
         * REPLY_ERROR sends back a map holding the thrown exception's message as the reply.
         */
        @MessageHandler(types = "bad", onError = MessageHandler.ErrorStrategy.REPLY_ERROR)
        String onBad(Map<String, Object> payload) { throw new IllegalArgumentException("bad order"); }
    }

    @AgentSpec(name = "desk", llm = @LLMSpec(provider = LLMSpec.Provider.OLLAMA, model = "llama3.2"))
    @RequestReply
    public static class Desk extends Agent {
        final DeskRole role = new DeskRole();
        public Desk() { super("desk", null, null, ChatExample.accountableExecutor("desk")); }
        @Override protected List<Role> getRoles() { return List.of(role); }
    }

    @Test
    void messageHandlersKeepTheirSendersFiltersAndErrorStrategyAndAnswerRequests() throws Exception {
        Desk desk = new Desk();
        MessageBroker broker = StandInProtocolManagerFactory.BROKER;
        try {
            assertTrue(desk.getProtocolManager().isStarted());
            // Message.to sets shop as sender and desk as recipient; the handler's return value
            // comes back as the reply payload within two seconds.
            assertEquals("ok 7", broker.request("desk", MessageBroker.Message.to("shop", "desk", Map.of("type", "order", "id", 7)))
                    .get(2, TimeUnit.SECONDS).payload());
            // The stranger's order is dropped by allowedSenders, so "order 8" is never recorded.
            broker.send("desk", MessageBroker.Message.from("stranger", Map.of("type", "order", "id", 8)));
            // With no qty key the filter fails quietly, without an exception.
            assertDoesNotThrow(() -> broker.send("desk", MessageBroker.Message.from("shop", Map.of("type", "big"))));
            broker.send("desk", MessageBroker.Message.from("shop", Map.of("type", "big", "qty", 3)));
            // The handler's exception does not reach the sender.
            assertDoesNotThrow(() -> broker.send("desk", MessageBroker.Message.from("shop", Map.of("type", "boom"))));
            assertEquals(List.of("order 7", "big"), desk.role.seen);
            assertEquals(Map.of("error", "bad order"), broker.request("desk", MessageBroker.Message.from("shop", Map.of("type", "bad")))
                    .get(2, TimeUnit.SECONDS).payload());
        } finally {
            desk.stop();
        }
    }

    @Test
    void agentWithoutProtocolAnnotationsGetsNoManager() {
        Agent plain = new ChatExample.DeclaredAgent();
        try {
            // With no protocol annotations, getProtocolManager answers null rather than an idle
            // manager.
            assertNull(plain.getProtocolManager());
        } finally {
            plain.stop();
        }
    }
}
