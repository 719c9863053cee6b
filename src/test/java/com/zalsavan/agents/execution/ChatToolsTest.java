/*
 * Checks how an agent offers three kinds of tools to its model during chat: role actions from
 * CalculatorRole, @Tool methods of a WeatherTools object, and the DICE DynamicToolMethod. A
 * ToolCallListener observes each call that actually runs. A ToolCallFilter decides per call
 * whether it runs, is denied, gets guidance or is redirected. The AuthorityScope decides which
 * tools are offered at all and which ones executeAction may run. Each test builds its own agent
 * through the agent helpers and stops it in finally.
 */
package com.zalsavan.agents.execution;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;
import com.zalsavan.enums.ActionType;
import com.zalsavan.security.SecurityException;
import com.zalsavan.example.ChatExample;
import com.zalsavan.llm.LLMClientProvider;
import com.zalsavan.tools.method.DynamicToolMethod;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class ChatToolsTest {

    /** A plain object whose @Tool methods are offered to the model. */
    public static class WeatherTools {
        /**
         * Rejects a blank city or Atlantis with an exception, which the agent reports as a failed
         * call; otherwise the temperature is three times the name length, so Oslo with 4 letters
         * gives 12C.
         */
        @Tool(description = "Current temperature of a city")
        public String temperature(@ToolParam(description = "city name") String city) {
            if (city.isBlank() || city.equals("Atlantis")) throw new IllegalArgumentException("unknown city " + city);
            return city + " is at " + (city.length() * 3) + "C";
        }
    }

    /**
     * Defines a tool at run time. The map is a JSON Schema object with one required integer,
     * sides, and the handler reads it through Number because the parsed value's numeric type may
     * vary, answering rolled 6 (max) for sides 6.
     */
    static final DynamicToolMethod DICE = new DynamicToolMethod("roll_dice", "Rolls a die with the given sides",
        false, Map.of("type", "object", "properties", Map.of("sides", Map.of("type", "integer")),
                      "required", List.of("sides")),
        args -> "rolled " + ((Number) args.get("sides")).intValue() + " (max)");

    static Agent agent(ToolCallFilter filter) {
        // Defaults to a one-hour unrestricted scope so that only the filter varies between tests.
        return agent(filter, AuthorityScope.unrestricted(Duration.ofHours(1)));
    }

    static Agent agent(ToolCallFilter filter, AuthorityScope scope) {
        AgentBuilder builder = AgentBuilder.create().id("tooling")
            .llm(LLMClientProvider.discover().orElseThrow().create("llama3.2", null, 0.0f, null, null))
            .role(new ChatExample.CalculatorRole())
            .toolPojos(new WeatherTools())
            .dynamicTool(DICE)
            .principal(ChatExample.principal("tooling"))
            .authorityScope(scope);
        // A null filter adds none to the builder; otherwise the given filter is set before build.
        return (filter == null ? builder : builder.toolCallFilter(filter)).build();
    }

    @Test
    void chatCallsPojoAndDynamicToolsSeenByTheListener() {
        Agent agent = agent(null);
        // A thread-safe list, so the callbacks can append from whatever thread runs them while the
        // test reads it.
        List<String> seen = new CopyOnWriteArrayList<>();
        agent.setToolCallListener(new ToolCallListener() {
            @Override public void onToolCallStart(String tool, Map<String, Object> args) { seen.add("start " + tool + args); }
            @Override public void onToolCallComplete(String tool, Object result, boolean ok, long ms) { seen.add(tool + " " + ok + " " + result); }
        });
        try {
            assertTrue(agent.chat("What is the temperature with city=Oslo ?").contains("Oslo is at 12C"));
            assertTrue(agent.chat("Please roll_dice with sides=6").contains("rolled 6 (max)"));
            // Start and completion callbacks arrive in pairs in call order, the start carrying the
            // exact argument map and the completion carrying ok true and the tool's own result.
            assertEquals(List.of("start temperature{city=Oslo}", "temperature true Oslo is at 12C",
                                 "start roll_dice{sides=6}", "roll_dice true rolled 6 (max)"), seen);
        } finally {
            agent.stop();
        }
    }

    @Test
    void filterBlocksGuidesOrRedirectsAndFailuresReachTheListener() {
        Agent agent = agent(new ToolCallFilter() {
            @Override public boolean isAllowed(String tool, Map<String, Object> args) { return true; }
            // Trace: sides 1000 is blocked, 1 gets guidance, 7 is redirected to temperature, and
            // 20 is allowed; since isAllowed always returns true, evaluate alone decides.
            @Override public ToolCallAction evaluate(String tool, Map<String, Object> args) {
                if (tool.equals("roll_dice")) {
                    int sides = ((Number) args.get("sides")).intValue();
                    return sides > 100 ? ToolCallAction.block()
                        : sides < 2 ? ToolCallAction.guide("a die has at least 2 sides")
                        : sides == 7 ? ToolCallAction.fallback("use temperature instead") : ToolCallAction.allow();
                }
                return ToolCallAction.allow();
            }
        });
        List<String> seen = new CopyOnWriteArrayList<>();
        agent.setToolCallListener(new ToolCallListener() {
            @Override public void onToolCallStart(String tool, Map<String, Object> args) { seen.add("start " + tool); }
            @Override public void onToolCallComplete(String tool, Object result, boolean ok, long ms) { seen.add(tool + " " + ok); }
        });
        try {
            assertTrue(agent.chat("roll_dice with sides=1000").contains("[roll_dice] DENIED"));
            assertTrue(agent.chat("roll_dice with sides=1").contains("GUIDANCE: a die has at least 2 sides"));
            assertTrue(agent.chat("roll_dice with sides=7").contains("REDIRECT: use temperature instead"));
            // Blocked, guided and redirected calls never start the tool, so the listener has seen
            // nothing so far.
            assertTrue(seen.isEmpty(), seen.toString());
            assertTrue(agent.chat("roll_dice with sides=20").contains("rolled 20"));
            String failed = agent.chat("temperature with city=Atlantis");
            // The exception for Atlantis comes back inside the chat reply as FAILED together with
            // its message, and the listener gets ok false.
            assertTrue(failed.contains("[temperature] FAILED") && failed.contains("unknown city Atlantis"), failed);
            assertEquals(List.of("start roll_dice", "roll_dice true", "start temperature", "temperature false"), seen);
        } finally {
            agent.stop();
        }
    }

    @Test
    void toolsOutsideTheAuthorityScopeAreNeitherOfferedNorRun() {
        // The scope grants only ActionType.LLM, so neither the POJO tool nor the dynamic tool is
        // offered. The chat reply is the plain echo, and calling either tool directly throws
        // SecurityException.
        Agent agent = agent(null, new AuthorityScope(Set.of(ActionType.LLM), Set.of(), Optional.empty(), null, Instant.now()));
        try {
            assertEquals("You said: roll_dice with sides=6", agent.chat("roll_dice with sides=6"));
            assertThrows(SecurityException.class, () -> agent.executeAction("temperature", Map.of("city", "Rome")));
            assertThrows(SecurityException.class, () -> agent.executeAction("roll_dice", Map.of("sides", 6)));
        } finally {
            agent.stop();
        }
    }
}
