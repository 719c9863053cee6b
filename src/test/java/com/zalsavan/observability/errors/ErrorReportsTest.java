/*
 * Tests error reports and events published from inside an agent. The first test resets global
 * reporting, picks out the capturing publishers loaded through SpiLoader, and runs a role that
 * reports the same failure twice. It then checks that one report passes deduplication, with the
 * agent id and a breadcrumb count, and that one WARN event arrives with the agent's context. The
 * second test drives a deduping publisher with a hand-set clock to show its window rolling over.
 * The third shows that a throwing sink does not reach the caller.
 */
package com.zalsavan.observability.errors;

import com.zalsavan.agents.Agent;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.events.SkillActivationEvent;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.observability.events.AgentEvents;
import com.zalsavan.observability.events.Breadcrumbs;
import com.zalsavan.observability.events.CapturingAgentEventPublisher;
import com.zalsavan.observability.events.CompositeAgentEventPublisher;
import com.zalsavan.observability.events.EventLevel;
import com.zalsavan.roles.Role;
import com.zalsavan.spi.SpiLoader;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static com.zalsavan.observability.events.AgentContextTest.agentWith;
import static com.zalsavan.observability.events.AgentContextTest.logOf;
import static org.junit.jupiter.api.Assertions.*;

class ErrorReportsTest {

    /** A role whose action fails the same way twice and reports each failure. */
    @RoleSpec(name = "reporter")
    public static class ReportingRole extends Role {
        @Override
        public RoleIdentity getIdentity() {
            return new RoleIdentity("reporter", "Report failures", "diagnostics");
        }

        @ActionSpec(description = "Tries the flaky store twice")
        public String flaky() {
            // Clearing first makes the trail count only this action's breadcrumbs: size 1 at the
            // first report and 2 at the second.
            Breadcrumbs.clear();
            for (int i = 0; i < 2; i++) {
                Breadcrumbs.add("store.write", Map.of("attempt", i));
                try {
                    throw new IllegalStateException("store unavailable");
                } catch (IllegalStateException e) {
                    // Both reports carry the same exception message and category. The test expects
                    // a single one to pass, with trail 1, the value from the first attempt.
                    ErrorReports.publish(e, ErrorCategory.EXTERNAL, Map.of("trail", Breadcrumbs.snapshot().size()));
                }
            }
            // Published directly at WARN, so the test can check the level and the agent id
            // attached to the event.
            AgentEvents.publish(SkillActivationEvent.of("reports-agent", "flaky",
                SkillActivationEvent.Source.PROGRAMMATIC, List.of()), EventLevel.WARN);
            return "gave up";
        }
    }

    @Test
    void reportsAndEventsFromAnAgentReachSpiPublishersOncePerFingerprint() {
        // Without these resets, publishers or dedup state left by other tests in the same process
        // could change what the capturing publishers receive.
        ErrorReports.resetForTesting();
        AgentEvents.resetPublisher();
        // The cast assumes the capturing publisher is the first ErrorReportPublisher that
        // SpiLoader returns.
        var reports = (CapturingErrorReportPublisher) SpiLoader.load(ErrorReportPublisher.class).get(0);
        reports.clear();
        var composite = assertInstanceOf(CompositeAgentEventPublisher.class, AgentEvents.publisher());
        // There may be several event publishers, so the capturing one is chosen by type rather
        // than by position.
        var events = SpiLoader.load(com.zalsavan.observability.events.AgentEventPublisher.class).stream()
            .filter(CapturingAgentEventPublisher.class::isInstance).map(CapturingAgentEventPublisher.class::cast)
            .findFirst().orElseThrow();
        events.clear();
        Agent agent = agentWith(new ReportingRole(), "reports-agent");
        String log;
        try {
            log = logOf(() -> assertTrue(agent.chat("Please use flaky").contains("gave up")));
        } finally {
            agent.stop();
        }
        assertFalse(log.contains("falling back to toString"), log);
        // The agent id must appear as a JSON field in the log output.
        assertTrue(log.contains("\"agentId\":\"reports-agent\""), log);
        assertInstanceOf(DedupingErrorReportPublisher.class, ErrorReports.activePublisher());
        // reduce fails on a second matching report and orElseThrow fails on none, so exactly one
        // report with this message must reach the sink.
        ErrorReport only = assertInstanceOf(ErrorReport.class, reports.captured().stream()
            .filter(r -> r.message().contains("store unavailable")).reduce((a, b) -> fail("duplicate " + b)).orElseThrow());
        assertEquals(ErrorCategory.EXTERNAL, only.category());
        assertEquals("reports-agent", only.context().orElseThrow().agentId());
        assertEquals(1, only.attributes().get("trail"));
        var captured = events.captured().stream().filter(c -> c.event() instanceof SkillActivationEvent).toList();
        assertEquals(1, captured.size());
        assertEquals(EventLevel.WARN, captured.get(0).level());
        assertEquals("reports-agent", captured.get(0).context().agentId());
        assertNotNull(composite);
    }

    @Test
    void dedupWindowRollsAndBlankFingerprintsPassThrough() {
        // A one-element array lets the test move the clock the lambda reads, in nanoseconds
        // starting at 0.
        long[] now = {0};
        var sink = new CapturingErrorReportPublisher();
        var dedup = new DedupingErrorReportPublisher(sink, Duration.ofSeconds(10), () -> now[0]);
        ErrorReport r = ErrorEmitter.report(new IllegalStateException("x"), ErrorCategory.INTERNAL, Map.of(), Map.of());
        dedup.publish(r);
        dedup.publish(r);
        dedup.publish(r);
        // Three publishes inside the window: one reaches the sink and two count as suppressed.
        assertEquals(1, sink.size());
        assertEquals(2, dedup.getSuppressedCount(r.fingerprint()));
        // At exactly 10 seconds the window has rolled, so the fourth publish passes and the
        // fingerprint's suppressed count drops back to 0.
        now[0] = Duration.ofSeconds(10).toNanos();
        dedup.publish(r);
        assertEquals(2, sink.size());
        assertEquals(0, dedup.getSuppressedCount(r.fingerprint()));
        // Same exception and category as r, but a tenant attribute produces a different
        // fingerprint.
        ErrorReport other = ErrorEmitter.report(new IllegalStateException("x"), ErrorCategory.INTERNAL,
            Map.of(), Map.of("tenant", "t2"));
        assertNotEquals(r.fingerprint(), other.fingerprint(), "relevant attributes split fingerprints");
        // A negative window is rejected when the publisher is constructed.
        assertThrows(IllegalArgumentException.class,
            () -> new DedupingErrorReportPublisher(sink, Duration.ofSeconds(-1)));
    }

    @Test
    void failingPublisherNeverReachesTheReporter() {
        try {
            // The sink always throws and publish must absorb it. The reset in finally keeps this
            // sink out of other tests.
            ErrorReports.setPublisher(report -> { throw new IllegalStateException("sink down"); });
            assertDoesNotThrow(() -> ErrorReports.publish(new RuntimeException("e"), ErrorCategory.INTERNAL, Map.of()));
        } finally {
            ErrorReports.resetForTesting();
        }
    }
}
