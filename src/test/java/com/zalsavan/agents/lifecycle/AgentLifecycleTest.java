/*
 * Covers three parts of an agent's life. WatchedAgent overrides the idle callback and the
 * dead-letter and resilience factories, so the test can observe idle monitoring, restart and stop.
 * It also declares @Lifecycle methods that LifecycleManager runs phase by phase in order.
 * SessionManager pauses sessions into checkpoints of a Checkpointer and resumes them: first with
 * the in-memory store, then with file stores that a later manager reads, and finally with a store
 * that cannot save.
 */
package com.zalsavan.agents.lifecycle;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.async.SessionManager;
import com.zalsavan.agents.interrupt.AgentCheckpoint;
import com.zalsavan.annotations.AgentSpec;
import com.zalsavan.annotations.LLMSpec;
import com.zalsavan.annotations.Lifecycle;
import com.zalsavan.example.ChatExample;
import com.zalsavan.hooks.events.AgentState;
import com.zalsavan.resilience.ResilienceExecutor;
import com.zalsavan.resilience.dlq.DeadLetterQueue;
import com.zalsavan.resilience.dlq.InMemoryDeadLetterQueue;
import com.zalsavan.roles.Role;
import com.zalsavan.spi.CheckpointerFactory;
import com.zalsavan.state.Checkpointer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class AgentLifecycleTest {

    /**
     * An idleTimeoutMs of 200 makes onIdle fire after a short quiet spell, well inside the 3
     * second waits below.
     */
    @AgentSpec(name = "watcher", idleTimeoutMs = 200,
               llm = @LLMSpec(provider = LLMSpec.Provider.OLLAMA, model = "llama3.2"))
    static class WatchedAgent extends Agent {
        /**
         * Starts with zero permits and each onIdle call adds one, so each tryAcquire waits for one
         * more idle event.
         */
        final Semaphore idle = new Semaphore(0);
        final DeadLetterQueue dlq = new InMemoryDeadLetterQueue();
        ResilienceExecutor executor;
        final List<String> ran = new CopyOnWriteArrayList<>();

        WatchedAgent() { super("watcher", null, null, ChatExample.accountableExecutor("watcher")); }

        @Override protected List<Role> getRoles() { return List.of(new ChatExample.CalculatorRole()); }
        @Override protected void onIdle() { idle.release(); }
        /**
         * Both factories hand back objects the test keeps, so identity checks can show that the
         * agent uses them.
         */
        @Override protected DeadLetterQueue createDeadLetterQueue() { return dlq; }
        @Override protected ResilienceExecutor createResilienceExecutor(DeadLetterQueue q) {
            executor = new ResilienceExecutor(q);
            return executor;
        }

        /**
         * These methods are declared out of order to show that order, not declaration, sets the
         * run sequence. optionalFails throws but is not required, so START goes on. mustFail is
         * required, so its failure ends STOP before afterRequired runs.
         */
        @Lifecycle(phase = Lifecycle.Phase.START, order = 2) void second() { ran.add("second"); }
        @Lifecycle(phase = Lifecycle.Phase.START, order = 1) void first() { ran.add("first"); }
        @Lifecycle(phase = Lifecycle.Phase.START, order = 3) void optionalFails() { throw new IllegalStateException("soft"); }
        @Lifecycle(phase = Lifecycle.Phase.STOP, order = 1, required = true) void mustFail() { throw new IllegalStateException("hard"); }
        @Lifecycle(phase = Lifecycle.Phase.STOP, order = 2) void afterRequired() { ran.add("after"); }
    }

    @Test
    void agentRunsGoesIdleRestartsAndStops() throws Exception {
        WatchedAgent agent = new WatchedAgent();
        try {
            assertEquals(AgentState.CREATED, agent.getState());
            // The first chat starts the agent, moving it from CREATED to RUNNING.
            assertTrue(agent.chat("Hello").contains("Hello"));
            assertEquals(AgentState.RUNNING, agent.getState());
            assertSame(agent.dlq, agent.getResilienceManager().getDeadLetterQueue());
            assertSame(agent.executor, agent.getResilienceManager().getResilienceExecutor());
            assertTrue(agent.idle.tryAcquire(3, TimeUnit.SECONDS), "onIdle override was not called");
            // An idle spell does not switch monitoring off, so a second quiet spell fires onIdle
            // again.
            assertTrue(agent.isIdleMonitoringEnabled(), "monitoring outlasts an idle spell");
            assertTrue(agent.chat("Hello again").contains("Hello again"));
            assertTrue(agent.idle.tryAcquire(3, TimeUnit.SECONDS), "a second quiet spell calls onIdle again");

            // Restart returns the agent to RUNNING and re-arms idle monitoring, and its role
            // actions still work afterwards.
            agent.restartAgent("test");
            assertEquals(AgentState.RUNNING, agent.getState());
            assertTrue(agent.idle.tryAcquire(3, TimeUnit.SECONDS), "restart re-arms idle monitoring");
            assertTrue(agent.chat("Please use add with a=2 and b=40").contains("42"));
        } finally {
            agent.stop();
        }
        assertEquals(AgentState.STOPPED, agent.getState());
        // After stop, monitoring is off and both chat and executeAction throw
        // IllegalStateException.
        assertFalse(agent.isIdleMonitoringEnabled());
        assertThrows(IllegalStateException.class, () -> agent.chat("again"));
        assertThrows(IllegalStateException.class, () -> agent.executeAction("add", Map.of("a", 1, "b", 2)));
    }

    @Test
    void lifecyclePhasesRunInOrderAndRequiredFailureStopsThePhase() {
        WatchedAgent agent = new WatchedAgent();
        LifecycleManager lifecycle = LifecycleManager.getInstance();
        // Runs START directly on an agent that was never started, and the soft failure at order 3
        // still leaves first and second recorded.
        lifecycle.executePhase(agent, Lifecycle.Phase.START);
        assertEquals(List.of("first", "second"), agent.ran);

        var failure = assertThrows(LifecycleManager.LifecycleException.class,
            () -> lifecycle.executePhase(agent, Lifecycle.Phase.STOP));
        assertEquals(Lifecycle.Phase.STOP, failure.getPhase());
        assertFalse(agent.ran.contains("after"));

        // An annotated override runs once, in place of the method it overrides.
        WatchedAgent overriding = new OverridingAgent();
        // ran starts empty on this new instance, so the list shows the subclass method ran alone.
        lifecycle.executePhase(overriding, Lifecycle.Phase.START);
        assertEquals(List.of("first", "second"), overriding.ran);
    }

    static class OverridingAgent extends WatchedAgent {
        @Override @Lifecycle(phase = Lifecycle.Phase.START, order = 1) void first() { ran.add("first"); }
    }

    @Test
    void sessionsPauseIntoCheckpointsAndResume(@TempDir Path dir) throws Exception {
        Agent agent = ChatExample.builtAgent();
        // Sessions live in the in-memory store, keyed by the session id that startSession returns.
        Checkpointer memory = CheckpointerFactory.getInstance().createInMemory();
        SessionManager sessions = new SessionManager(memory);
        String id = sessions.startSession(agent);
        AgentCheckpoint checkpoint = sessions.pauseSession(id).orElseThrow();
        assertEquals("built-assistant", checkpoint.agentId());
        // A null checkpoint id reads the latest checkpoint, which is the one the pause wrote.
        assertEquals(checkpoint.checkpointId(), memory.getTuple(id, null).checkpointId());
        // Saving again under the same checkpoint id replaces its state.
        memory.put(id, checkpoint.checkpointId(), Map.of("agentId", "resaved"), Map.of());
        assertEquals("resaved", memory.getTuple(id, checkpoint.checkpointId()).state().get("agentId"),
            "a checkpoint saved again is read back as last saved");
        // A paused session pauses only once and resumes only once, and resumeCount counts the one
        // successful resume.
        assertTrue(sessions.pauseSession(id).isEmpty(), "a paused session pauses once");
        assertTrue(sessions.resumeSession(id, agent));
        assertFalse(sessions.resumeSession(id, agent), "an active session is not resumed");
        assertEquals(1, sessions.getSessionInfo(id).orElseThrow().getResumeCount());
        sessions.endSession(id);
        // Ending the session deletes its checkpoints, so the ended session can no longer be
        // resumed.
        assertNull(memory.getTuple(id, null));
        assertFalse(sessions.resumeSession(id, agent));

        // A file checkpoint outlives the manager: a new manager restores the paused session.
        Checkpointer files = CheckpointerFactory.getInstance().create("file", Map.of("path", dir.toString()));
        SessionManager first = new SessionManager(files);
        String paused = first.startSession(agent);
        first.pauseSession(paused).orElseThrow();
        // later is built before the writes below and still finds the session paused by first, read
        // from the same directory.
        SessionManager later = new SessionManager(CheckpointerFactory.getInstance().create("file", Map.of("path", dir.toString())));
        files.put("ids", "not-again", Map.of("n", 1), Map.of());
        // The 2 ms sleep puts the two saves at distinct clock times. The read names checkpoint
        // again explicitly, and n must come back as an Integer for equality with 2 to hold.
        Thread.sleep(2);
        files.put("ids", "again", Map.of("n", 2), Map.of());
        assertEquals(2, files.getTuple("ids", "again").state().get("n"));
        assertTrue(later.resumeSession(paused, agent));
        assertEquals("built-assistant", later.getSessionInfo(paused).orElseThrow().getAgentId());
        // A path value that is not a String is rejected.
        assertThrows(IllegalArgumentException.class,
            () -> CheckpointerFactory.getInstance().create("file", Map.of("path", 42)));

        // A pause whose checkpoint can't be saved leaves the session active.
        Path blocked = dir.resolve("blocked");
        SessionManager unsaved = new SessionManager(CheckpointerFactory.getInstance().create("file", Map.of("path", blocked.toString())));
        String open = unsaved.startSession(agent);
        // blocked exists as an empty directory by now, or Files.delete would throw, and replacing
        // it with a file makes the next save fail.
        Files.delete(blocked);
        Files.writeString(blocked, "not a directory");
        // A failed save returns no checkpoint and leaves the session ACTIVE.
        assertTrue(unsaved.pauseSession(open).isEmpty());
        assertEquals(SessionManager.SessionState.ACTIVE, unsaved.getSessionInfo(open).orElseThrow().getState());
        agent.stop();
    }
}
