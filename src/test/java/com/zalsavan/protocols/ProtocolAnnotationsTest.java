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
import com.zalsavan.roles.Role;
import com.zalsavan.spi.MessageBroker;
import com.zalsavan.stubs.StandInProtocolManagerFactory;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class ProtocolAnnotationsTest {

    public static class NewsRole extends ChatExample.CalculatorRole {
        final List<String> news = new CopyOnWriteArrayList<>();

        @OnMessageReceived(type = MessageType.PUBSUB, topic = "news")
        void onNews(String topic, String text) { news.add(topic + ":" + text); }

        @OnMessageReceived(type = MessageType.BROADCAST)
        void onAlert(AgentMessage m) { news.add("alert"); }

        @MessageHandler(types = "story", topics = "ne*", filter = "words > 2", priority = 10)
        void onLongStory(Map<String, Object> payload, String sender) { news.add("long story from " + sender); }

        @MessageHandler(types = "story", priority = 1)
        void onAnyStory(Map<String, Object> payload) { news.add("story of " + payload.get("words")); }
    }

    @AgentSpec(name = "reader", llm = @LLMSpec(provider = LLMSpec.Provider.OLLAMA, model = "llama3.2"))
    @PubSub(topics = {"news"})
    @Broadcast(topic = "alerts", canSubscribe = false)
    @Debate
    public static class Reader extends Agent {
        final NewsRole role = new NewsRole();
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
        assertEquals(List.of("news:rain"), reader.role.news);

        reader.stop();
        assertFalse(manager.isStarted());
        StandInProtocolManagerFactory.BROKER.publish("news", MessageBroker.Message.from("desk", "late"));
        assertEquals(1, reader.role.news.size());
    }

    @Test
    void messageHandlersRunByTypeTopicFilterAndPriority() {
        Reader reader = new Reader();
        try {
            assertTrue(reader.getProtocolManager().isStarted());
            StandInProtocolManagerFactory.BROKER.publish("news", MessageBroker.Message.from("desk", Map.of("type", "story", "words", 5)));
            StandInProtocolManagerFactory.BROKER.publish("news", MessageBroker.Message.from("desk", Map.of("type", "story", "words", 1)));
            assertEquals(List.of("news:null", "long story from desk", "news:null", "story of 1"), reader.role.news);
        } finally {
            reader.stop();
        }
    }

    @Test
    void agentWithoutProtocolAnnotationsGetsNoManager() {
        Agent plain = new ChatExample.DeclaredAgent();
        try {
            assertNull(plain.getProtocolManager());
        } finally {
            plain.stop();
        }
    }
}
