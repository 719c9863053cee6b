/*
 * Exercises the agent's streaming and event-publishing chat turns. streamChat yields the reply as
 * text pieces. streamChatWithTools pushes ChatChunk objects to a callback and returns the reply.
 * chatWithEvents publishes run events either to a publisher set on the agent or to a given
 * callback, and the agent's own event handlers hear them too. Every test stops its agents in a
 * finally block, so a failing assertion does not leave them running. The last test checks that
 * turns refused for a missing publisher or missing tool calling throw, and that no chunk reaches
 * the callback before the refusal.
 */
package com.zalsavan.agents.streaming;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.exceptions.LLMCapabilityException;
import com.zalsavan.llm.LLMClientProvider;
import com.zalsavan.metadata.ActionConfig;
import com.zalsavan.roles.RoleBuilder;
import com.zalsavan.annotations.AgentSpec;
import com.zalsavan.annotations.EventHandler;
import com.zalsavan.annotations.LLMSpec;
import com.zalsavan.events.ErrorEvent;
import com.zalsavan.events.RunEndEvent;
import com.zalsavan.events.ToolCallEndEvent;
import com.zalsavan.events.ZalsaVanEvent;
import com.zalsavan.example.ChatExample;
import com.zalsavan.llm.ChatChunk;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class StreamingChatTest {

    /** A user's agent whose @EventHandler methods listen to its own turns. */
    @AgentSpec(name = "listening-assistant", llm = @LLMSpec(provider = LLMSpec.Provider.OLLAMA, model = "llama3.2"))
    static class ListeningAgent extends ChatExample.DeclaredAgent {
        /**
         * Appended to from the handler methods and read by the test. A copy-on-write list keeps
         * those appends and reads consistent even if they run on different threads. Entries are
         * event type names for action events, or "end:" plus the turn's result.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();

        /**
         * A pattern match on "action.*". The test expects it to receive ToolCallStartEvent and
         * ToolCallEndEvent, but no start, status or text-delta events.
         */
        @EventHandler(event = "action.*", pattern = true)
        void onAction(ZalsaVanEvent event) { heard.add(event.eventType()); }

        /**
         * Bound to "agent.stopped" but typed as RunEndEvent. The test expects one entry per turn,
         * carrying the text that turn returned.
         */
        @EventHandler(event = "agent.stopped")
        void onEnd(RunEndEvent end) { heard.add("end:" + end.result()); }
    }

    @Test
    void streamChatGivesTheReplyInPieces() {
        Agent agent = ChatExample.builtAgent();
        try {
            // Collects every piece. More than one piece shows the reply arrived incrementally, and
            // joining them must rebuild the full reply text.
            List<String> pieces = agent.streamChat("Good morning to you").toList();
            assertTrue(pieces.size() > 1, pieces.toString());
            assertEquals("You said: Good morning to you", String.join("", pieces));
        } finally {
            agent.stop();
        }
    }

    @Test
    void toolCallInsideAStreamedTurnRunsAndItsResultReachesTheReply() {
        Agent agent = ChatExample.builtAgent();
        try {
            List<ChatChunk> chunks = new CopyOnWriteArrayList<>();
            // The callback receives tool-call, content and done chunks, and the return value is
            // the final reply text.
            String reply = agent.streamChatWithTools("Call multiply with x=6 and y=7", chunks::add);
            assertTrue(reply.contains("42"), reply);
            assertTrue(chunks.stream().anyMatch(ChatChunk::isToolCall));
            assertTrue(chunks.get(chunks.size() - 1).isDone());
            // Only content chunks make up the reply. Joining their text must equal the returned
            // string exactly, so tool-call chunks add no reply text.
            assertEquals(reply, chunks.stream().filter(ChatChunk::isContent).map(ChatChunk::getContent)
                .collect(Collectors.joining()));
        } finally {
            agent.stop();
        }
    }

    @Test
    void chatWithEventsPublishesTheTurnAndEventHandlersReceiveIt() {
        ListeningAgent agent = new ListeningAgent();
        List<String> published = new CopyOnWriteArrayList<>();
        // The publisher gets the session id with each event, so entries read like
        // "s1:RunStartEvent" and the two turns can be told apart.
        agent.setEventPublisher((session, event) -> published.add(session + ":" + event.eventType()));
        try {
            String hello = agent.chatWithEvents("Hello", "s1");
            // A turn without a tool publishes start, status, one text delta and end, in that
            // order.
            assertEquals(List.of("s1:RunStartEvent", "s1:StatusEvent", "s1:TextDeltaEvent", "s1:RunEndEvent"),
                published);
            // Cleared so that the second turn's sequence is compared on its own.
            published.clear();
            String reply = agent.chatWithEvents("Please use add with a=2 and b=40", "s2");
            assertTrue(reply.contains("42"), reply);
            // A tool turn publishes a tool start and a tool end where a plain turn has a text
            // delta.
            assertEquals(List.of("s2:RunStartEvent", "s2:StatusEvent", "s2:ToolCallStartEvent",
                "s2:ToolCallEndEvent", "s2:RunEndEvent"), published);
            // The handlers saw both turns in publish order. The first turn contributes only its
            // end; the second contributes its two tool events, then its end.
            assertEquals(List.of("end:" + hello, "ToolCallStartEvent", "ToolCallEndEvent", "end:" + reply),
                agent.heard);
        } finally {
            agent.stop();
        }
    }

    @Test
    void aFailingToolInAnEventTurnIsReportedAndTheTurnStillAnswers() {
        Agent agent = ChatExample.builtAgent();
        List<ZalsaVanEvent> events = new CopyOnWriteArrayList<>();
        try {
            // Only x is given, so the multiply call cannot complete. The turn is still expected to
            // return a reply built from the tool outcome.
            String reply = agent.chatWithEvents("Call multiply with x=6", events::add);
            assertTrue(reply.startsWith("The tools answered:"), reply);
            ToolCallEndEvent end = (ToolCallEndEvent) events.stream()
                .filter(ToolCallEndEvent.class::isInstance).findFirst().orElseThrow();
            assertFalse(end.success());
            assertTrue(events.stream().anyMatch(ErrorEvent.class::isInstance));
            // The run end event is expected to be published last. It reports success, with the
            // reply as its result, even though the tool call failed.
            RunEndEvent runEnd = (RunEndEvent) events.get(events.size() - 1);
            assertTrue(runEnd.success());
            assertEquals(reply, runEnd.result());
            assertTrue(runEnd.durationMs() < 4000, "the turn returns once the model has answered");
        } finally {
            agent.stop();
        }
    }

    @Test
    void turnsThatCannotRunFailBeforeAnythingIsStreamedOrPublished() {
        Agent noPublisher = ChatExample.builtAgent();
        // An agent with one local echo action, whose client is created from discover() with only a
        // model name and zeros or nulls. The test expects this client to lack tool calling.
        Agent noToolCalling = AgentBuilder.create().id("plain")
            .llm(LLMClientProvider.discover().orElseThrow().create("tiny-model", null, 0.0f, null, null))
            .role(RoleBuilder.create().name("echo").goal("Echo")
                .addAction(ActionConfig.local("echo", "Echoes", List.of(), p -> "echo")).build())
            .principal(ChatExample.principal("plain"))
            .authorityScope(AuthorityScope.unrestricted(Duration.ofHours(1))).build();
        List<ChatChunk> chunks = new CopyOnWriteArrayList<>();
        try {
            // builtAgent sets no event publisher, and chatWithEvents with a session id needs one,
            // so it throws IllegalStateException.
            assertThrows(IllegalStateException.class, () -> noPublisher.chatWithEvents("Hi", "s1"));
            // The capability check happens before streaming starts, so the callback never receives
            // a chunk.
            assertThrows(LLMCapabilityException.class, () -> noToolCalling.streamChatWithTools("Hi", chunks::add));
            assertTrue(chunks.isEmpty());
        } finally {
            noPublisher.stop();
            noToolCalling.stop();
        }
    }
}
