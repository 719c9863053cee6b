/*
 * Runs an AsyncMsgHub over a DeclaredAgent and a builtAgent. Broadcast, sequential and parallel
 * pipelines, and a round-based discussion each return a future that the tests join. Results keep
 * the order in which the agents were passed to create, and a failing agent's slot holds an error
 * text instead of failing the whole call.
 */
package com.zalsavan.agents.async;

import com.zalsavan.agents.Agent;
import com.zalsavan.example.ChatExample;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AsyncMsgHubTest {

    @Test
    void hubBroadcastsAndRunsPipelinesAndDiscussionOverAgents() {
        Agent declared = new ChatExample.DeclaredAgent();
        Agent built = ChatExample.builtAgent();
        try (AsyncMsgHub hub = AsyncMsgHub.create(declared, built)) {
            hub.broadcast("data ready").join();
            // Broadcast adds to each agent's conversation, so both sizes grow past zero.
            assertTrue(declared.getConversationSize() > 0 && built.getConversationSize() > 0);

            List<String> seq = hub.sequentialPipeline("Draft").join();
            assertEquals(2, seq.size());
            assertTrue(seq.get(0).contains("Draft"));
            // the second agent sees the input plus the first agent's named reply
            assertTrue(seq.get(1).contains("declared-assistant: " + seq.get(0).split("\n")[0]), seq.get(1));

            List<String> par = hub.parallelPipeline("Call multiply with x=6 and y=7").join();
            assertEquals(2, par.size());
            assertTrue(par.get(1).contains("42"), par.get(1));

            String transcript = hub.discuss("tabs or spaces", 2).join();
            assertTrue(transcript.startsWith("TOPIC: tabs or spaces"));
            for (Agent a : List.of(declared, built)) {
                // Splitting on the bracketed name yields one piece more than the number of
                // occurrences, so two rounds must show each agent exactly twice.
                assertEquals(2, transcript.split("\\[" + a.getAgentName() + "]").length - 1, transcript);
            }
        } finally {
            declared.stop();
            built.stop();
        }
    }

    @Test
    void failingAgentKeepsItsSlotAndClosedHubRefusesWork() {
        Agent stopped = ChatExample.builtAgent();
        stopped.stop();
        Agent ok = ChatExample.builtAgent();
        AsyncMsgHub hub = AsyncMsgHub.create(stopped, ok);
        try {
            List<String> par = hub.parallelPipeline("hi").join();
            // The stopped agent's slot holds an ERROR: text while the healthy agent still answers
            // in the next slot.
            assertTrue(par.get(0).startsWith("ERROR: "), par.get(0));
            assertTrue(par.get(1).contains("hi"));
        } finally {
            hub.close();
            ok.stop();
        }
        // Once closed, the hub rejects further work, and create refuses a null agent.
        assertThrows(IllegalStateException.class, () -> hub.broadcast("x"));
        assertThrows(NullPointerException.class, () -> AsyncMsgHub.create(ok, null));
    }
}
