/*
 * Checks that EventHandlerRegistry finds annotated instance methods, maps each dispatched event to
 * a name, and calls the matching handlers in ascending order. Handlers can match by exact name or
 * by a "*" or "**" pattern. Handlers whose parameter type does not fit the event are skipped, and
 * a throwing handler is retried up to maxRetries times.
 */
package com.zalsavan.events.handler;

import com.zalsavan.annotations.EventHandler;
import com.zalsavan.events.RunEndEvent;
import com.zalsavan.events.RunStartEvent;
import com.zalsavan.events.ToolCallStartEvent;
import com.zalsavan.events.ZalsaVanEvent;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class EventHandlerRegistryTest {

    /**
     * No handler names this type; the test expects its events to reach the "custom.thing.event"
     * handler.
     */
    record CustomThingEvent(String eventId, Instant timestamp) implements ZalsaVanEvent { }

    static class Handlers {
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Counts flaky's throws across retries of one dispatch.
         */
        int failures;

        /**
         * Takes the event's name as a String rather than the event object.
         */
        @EventHandler(event = "agent.*", pattern = true, order = 2)
        void anyAgentEvent(String name) { calls.add("glob:" + name); }

        @EventHandler(event = "**", pattern = true, order = 9)
        void everything() { calls.add("all"); }

        @EventHandler(event = "agent.started", order = 1)
        void started(RunStartEvent start) { calls.add("start:" + start.input()); }

        /**
         * agent.stopped carries a RunEndEvent, which does not fit this RunStartEvent parameter, so
         * "never" must not appear.
         */
        @EventHandler(event = "agent.stopped")
        void wrongType(RunStartEvent notAnEnd) { calls.add("never"); }

        @EventHandler(event = "action.started", maxRetries = 2, retryBackoffMs = 1)
        void flaky(ZalsaVanEvent event) {
            calls.add("try");
            // Calls 1 and 2 throw and call 3 returns; with maxRetries = 2 that is the first try
            // plus two retries, giving three "try" entries.
            if (++failures < 3) throw new IllegalStateException("not yet");
        }

        @EventHandler(event = "custom.thing.event")
        void custom() { calls.add("custom"); }

        /**
         * Static, so it is not counted: six of the seven methods register.
         */
        @EventHandler(event = "x")
        static void staticHandlerIsSkipped() { }
    }

    @Test
    void eventsReachMatchingHandlersInOrderWithRetriesAndTypeChecks() {
        Handlers target = new Handlers();
        EventHandlerRegistry registry = new EventHandlerRegistry("a1");
        registry.registerHandlers(target);
        assertEquals(6, registry.getHandlerCount());
        var consumer = registry.asEventConsumer();

        consumer.accept(RunStartEvent.of("r", null, "a1", "agent", "hi"));
        // Handlers run by order, 1, 2, then 9.
        assertEquals(List.of("start:hi", "glob:agent.started", "all"), target.calls);

        target.calls.clear();
        consumer.accept(RunEndEvent.completed("r", "done", 1));
        consumer.accept(ToolCallStartEvent.of("t", "add", Map.of()));
        consumer.accept(new CustomThingEvent("e", Instant.now()));
        // RunEndEvent reaches only the pattern handlers; ToolCallStartEvent ("action.started")
        // gives three tries and then "all"; the custom event gives "custom" and "all".
        assertEquals(List.of("glob:agent.stopped", "all", "try", "try", "try", "all", "custom", "all"),
            target.calls);

        target.calls.clear();
        // "agent.*" does not span the extra dotted segment but "**" does; a null payload still
        // reaches the no-argument handler.
        registry.dispatch("agent.sub.started", null);
        assertEquals(List.of("all"), target.calls);
        registry.shutdown();
    }
}
