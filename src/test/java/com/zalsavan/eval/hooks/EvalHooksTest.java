/*
 * Checks that an eval hook added to an agent hears the agent start, each chat turn with its tool
 * calls, a recorded goal and the stop, in that order. It also checks that a failed tool call shows
 * up as learned guidance in the system prompt. The second test checks that turning eval off, or
 * removing the hook, leaves the hook silent, and that a fresh agent's prompt has no learned
 * section.
 */
package com.zalsavan.eval.hooks;

import com.zalsavan.agents.Agent;
import com.zalsavan.example.ChatExample;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class EvalHooksTest {

    /** Notes each callback it receives with the session it belongs to. */
    static class Recorder implements EvalHook {
        /**
         * A thread-safe list, so appends made from any thread the agent calls back on are kept;
         * the tests compare the whole list with List.equals.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();
        @Override public void onAgentStart(EvalContext c, String agentId, String sessionId) { seen.add("start " + agentId); }
        @Override public void onBeforeChat(EvalContext c, String message) { seen.add("before " + message); }
        @Override public void onBeforeToolCall(EvalContext c, String tool, Map<String, Object> args) { seen.add("tool " + tool); }
        @Override public void onAfterToolCall(EvalContext c, String tool, Object r, boolean ok, long ms) { seen.add("tool-done " + tool + " " + ok); }
        @Override public void onAfterChat(EvalContext c, String response, long ms) { seen.add("after"); }
        @Override public void onGoalCompleted(EvalContext c, String goal, boolean ok, Map<String, Object> d) { seen.add("goal " + goal + " " + ok + " " + d); }
        /**
         * Records the context's status as seen at stop time; the first test expects it to read
         * null here.
         */
        @Override public void onAgentStop(EvalContext c, String reason) { seen.add("stop " + reason + " " + c.status()); }
    }

    @Test
    void evalHooksSeeEachTurnAndGoalsAndFeedbackReachesThePrompt() {
        Agent agent = ChatExample.builtAgent();
        Recorder recorder = new Recorder();
        agent.addEvalHook(recorder);
        assertTrue(agent.chat("Call multiply with x=6 and y=7").contains("42"));
        // "oops" is not a number, so this multiply call is expected to fail ("tool-done multiply
        // false"); that makes one failure out of two calls for the prompt check below.
        agent.chat("Call multiply with x=6 and y=oops");
        agent.recordGoalCompletion("product", true, Map.of("value", 42));
        // The prompt is read after both turns and the goal, but before stop.
        String prompt = agent.getSystemPrompt();
        agent.stop();
        // "start" appears once, ahead of the first turn rather than per turn; each turn is before,
        // tool, tool-done, after; then the goal with its details map, then stop with reason
        // STOPPED.
        assertEquals(List.of("start built-assistant", "before Call multiply with x=6 and y=7", "tool multiply",
            "tool-done multiply true", "after", "before Call multiply with x=6 and y=oops", "tool multiply",
            "tool-done multiply false", "after", "goal product true {value=42}", "stop STOPPED null"), recorder.seen);
        assertTrue(prompt.contains("# Learned Behavior"), prompt);
        // "1 of 2 calls" is traced from the two multiply calls above, of which only the "oops" one
        // failed.
        assertTrue(prompt.contains("Check the arguments before calling multiply: it failed 1 of 2 calls"), prompt);
    }

    @Test
    void disabledOrRemovedHooksHearNothing() {
        Agent agent = ChatExample.builtAgent();
        Recorder recorder = new Recorder();
        agent.addEvalHook(recorder);
        // The hook stays registered; with eval off, this chat must produce no event at all, not
        // even the agent start.
        agent.setEvalEnabled(false);
        agent.chat("Good morning");
        assertTrue(recorder.seen.isEmpty());
        agent.setEvalEnabled(true);
        // removeEvalHook answers true because the hook was registered; after it, the goal and stop
        // below must not reach the recorder.
        assertTrue(agent.removeEvalHook(recorder));
        agent.recordGoalCompletion("g", false, Map.of());
        agent.stop();
        assertTrue(recorder.seen.isEmpty());
        // A new agent that has not chatted is expected to carry no Learned Behavior section.
        assertFalse(ChatExample.builtAgent().getSystemPrompt().contains("Learned Behavior"), "no feedback yet");
    }
}
