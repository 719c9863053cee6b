/*
 * Tests that an agent's id and trace id reach the slf4j MDC, log lines and exceptions raised while
 * the agent runs, and that they are gone afterwards. A probe role records the MDC and two
 * exceptions from inside a traced action. A static setup installs an MDC adapter that keeps
 * values, without which every MDC read here would be null. AgentContext scopes are checked to
 * nest, restore outer values, and reach pool tasks only when wrapped. The public agentWith and
 * logOf helpers are reused by ErrorReportsTest.
 */
package com.zalsavan.observability.events;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.Traced;
import com.zalsavan.example.ChatExample;
import com.zalsavan.exceptions.ContextualWrapper;
import com.zalsavan.exceptions.ThrowableContextDecorator;
import com.zalsavan.exceptions.ZalsaVanException;
import com.zalsavan.llm.LLMClientProvider;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.roles.Role;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import static org.junit.jupiter.api.Assertions.*;

public class AgentContextTest {

    /** A role whose traced action notes what logs and errors raised inside the agent would carry. */
    @RoleSpec(name = "prober")
    public static class ProbeRole extends Role {
        /**
         * Filled on the action's thread during chat, and read by the test after the agent stops.
         */
        final Map<String, String> mdc = new HashMap<>();
        RuntimeException raised;
        RuntimeException enriched;

        @Override
        public RoleIdentity getIdentity() {
            return new RoleIdentity("prober", "Probe the context", "diagnostics");
        }

        @Traced
        @ActionSpec(description = "Reports the logging context")
        public String probe() {
            // The copy captures the agent id and trace id while the action runs, because both are
            // gone once chat returns.
            mdc.putAll(MDC.getCopyOfContextMap());
            // Created inside the agent's scope, so the message gains the agent suffix the test
            // checks. The checked IOException comes back wrapped instead.
            raised = new ZalsaVanException("probe failed");
            enriched = ThrowableContextDecorator.enrich(new IOException("disk gone"));
            return "probed";
        }
    }

    /** slf4j-simple, the tests' logging backend, keeps no MDC: a real logging backend's MDC is put in its place. */
    @BeforeAll
    static void keepingMdc() throws ReflectiveOperationException {
        // This read makes slf4j bind its adapter first, so the reflective field read below sees
        // the adapter actually in use.
        MDC.get("any");
        var adapter = MDC.class.getDeclaredField("MDC_ADAPTER");
        adapter.setAccessible(true);
        // Only a no-op adapter is replaced, so a backend that already keeps MDC values is left
        // alone.
        if (adapter.get(null) instanceof org.slf4j.helpers.NOPMDCAdapter) adapter.set(null, new org.slf4j.helpers.BasicMDCAdapter());
    }

    /**
     * No tenant or memory store is set, unlike the memory tests' helper.
     */
    public static Agent agentWith(Role role, String id) {
        return AgentBuilder.create().id(id)
            .llm(LLMClientProvider.discover().orElseThrow().create("llama3.2", null, 0.0f, null, null))
            .role(role).principal(ChatExample.principal(id))
            .authorityScope(AuthorityScope.unrestricted(Duration.ofHours(1))).build();
    }

    @Test
    void chatPutsAgentIdsIntoLogsAndErrors() {
        ProbeRole role = new ProbeRole();
        Agent agent = agentWith(role, "ctx-agent");
        String log;
        try {
            log = logOf(() -> assertTrue(agent.chat("Please use probe").contains("probed")));
        } finally {
            agent.stop();
        }
        // The trace id recorded in the action is the one the span.start log line for
        // ProbeRole.probe must carry.
        assertEquals("ctx-agent", role.mdc.get("zalsavan.agentId"));
        assertNotNull(role.mdc.get("zalsavan.traceId"));
        assertTrue(log.contains("span.start op=ProbeRole.probe traceId=" + role.mdc.get("zalsavan.traceId")), log);
        // Checked with startsWith: the original text stays first, and a bracketed agent context
        // follows it.
        assertTrue(role.raised.getMessage().startsWith("probe failed [agent=ctx-agent"), role.raised.getMessage());
        ContextualWrapper wrapped = assertInstanceOf(ContextualWrapper.class, role.enriched);
        assertEquals("ctx-agent", wrapped.getContext().orElseThrow().agentId());
        assertTrue(wrapped.getMessage().contains("disk gone"));
        assertNull(MDC.get("zalsavan.agentId"), "scope left on return");
        assertNull(MDC.get("zalsavan.traceId"), "trace id removed on return");
    }

    /** What the tests' logging backend (slf4j-simple, writing to System.err) logs while {@code run} runs. */
    public static String logOf(Runnable run) {
        // The old stream is restored in finally even if run throws, so later error output is not
        // lost into the buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            run.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    @Test
    void scopesNestRestoreAndFollowWrappedTasks() throws Exception {
        EventContext outer = EventContext.builder().agentId("outer").sessionId("s1").tenantId("t1").build();
        EventContext inner = EventContext.builder().agentId("inner").tenantId("t1").build();
        var pool = Executors.newSingleThreadExecutor();
        // The empty task starts the worker thread before any scope is entered. The thread
        // therefore cannot inherit MDC values when it is created, because BasicMDCAdapter keeps
        // values in an InheritableThreadLocal.
        pool.submit(() -> { }).get();
        try (var o = AgentContext.enter(outer)) {
            try (var i = AgentContext.enter(inner)) {
                assertEquals("inner", MDC.get(AgentContext.MDC_AGENT_ID));
                assertNull(MDC.get(AgentContext.MDC_SESSION_ID), "inner has no session: outer's is not reported");
            }
            assertEquals("outer", MDC.get(AgentContext.MDC_AGENT_ID));
            assertEquals("s1", MDC.get(AgentContext.MDC_SESSION_ID));
            // Only the wrapped task sees outer's agent id. The unwrapped task on the same worker
            // sees null, so the worker is cleared once a wrapped task ends.
            assertEquals("outer", pool.submit(AgentContext.wrap(() -> MDC.get(AgentContext.MDC_AGENT_ID))).get());
            assertNull(pool.submit(() -> MDC.get(AgentContext.MDC_AGENT_ID)).get(), "worker cleared after task");
        } finally {
            pool.shutdown();
        }
        // With both scopes closed, the MDC and the current context are empty again.
        assertNull(MDC.get(AgentContext.MDC_AGENT_ID));
        assertTrue(AgentContext.currentOptional().isEmpty());
    }

    @Test
    void errorsOutsideAScopeStayBare() {
        // Outside any scope the message gets no suffix.
        assertEquals("plain", new ZalsaVanException("plain").getMessage());
        IllegalStateException unchecked = new IllegalStateException("x");
        // Outside a scope an unchecked exception comes back unchanged. A checked one comes back in
        // a plain RuntimeException with it as the cause, not a ContextualWrapper.
        assertSame(unchecked, ThrowableContextDecorator.enrich(unchecked));
        IOException checked = new IOException("y");
        RuntimeException wrapped = ThrowableContextDecorator.enrich(checked);
        assertSame(checked, wrapped.getCause());
        assertFalse(wrapped instanceof ContextualWrapper);
        try (var s = AgentContext.enter(EventContext.builder().agentId("a").build())) {
            ZalsaVanException own = new ZalsaVanException("own");
            // Even inside a scope, a ZalsaVanException comes back unchanged.
            assertSame(own, ThrowableContextDecorator.enrich(own), "never wrapped twice");
        }
        assertThrows(IllegalArgumentException.class, () -> ThrowableContextDecorator.enrich(null));
    }
}
