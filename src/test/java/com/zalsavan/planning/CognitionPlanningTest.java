/*
 * Tests planning, contracts, reasoning, desires and environments on agents. Two roles declare
 * @State fields and @Contract conditions over them. The planner chains an action whose
 * postcondition meets a later action's precondition, so the shipping goal gives pack then ship and
 * the baking goal gives buyFlour then bake. Other tests cover executing a plan, a failing step,
 * contract refusal, a reasoning strategy's steps and history, conflicting desires, two cognitive
 * models, and acting on a composite environment. Most agents come from the builder helper with
 * StandInLLMClient, while BakeryAgent is declared with @AgentSpec.
 */
package com.zalsavan.planning;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.agents.cognitive.CognitiveEngine;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.AgentSpec;
import com.zalsavan.annotations.Contract;
import com.zalsavan.annotations.LLMSpec;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.State;
import com.zalsavan.enums.agent.Priority;
import com.zalsavan.environment.CompositeEnvironment;
import com.zalsavan.environment.InMemoryEnvironment;
import com.zalsavan.example.ChatExample;
import com.zalsavan.models.agent.Desire;
import com.zalsavan.models.agent.DesireConflictResolver;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.roles.Role;
import com.zalsavan.spi.CognitiveModel;
import com.zalsavan.stubs.StandInLLMClient;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CognitionPlanningTest {

    @RoleSpec(name = "shipping")
    public static class ShippingRole extends Role {
        /**
         * Named state that the contracts refer to. Both fields start false.
         */
        @State(name = "packed") boolean packed;
        @State(name = "shipped") boolean shipped;

        @Override
        public RoleIdentity getIdentity() {
            return new RoleIdentity("shipping", "Ship orders", "logistics");
        }

        @ActionSpec(description = "Packs the order")
        @Contract(postconditions = "packed")
        public void pack() {
            packed = true;
        }

        @ActionSpec(description = "Ships the packed order")
        @Contract(preconditions = "packed", postconditions = "shipped")
        public void ship() {
            shipped = true;
        }
    }

    @RoleSpec(name = "bakery")
    public static class BakeryRole extends Role {
        /**
         * Both start at 0, so bake's precondition fails until buyFlour runs. buyFlour adds 5,
         * while its contract asks only for at least 1.
         */
        @State(name = "flourKg") int flourKg;
        @State(name = "loaves") int loaves;

        @Override
        public RoleIdentity getIdentity() {
            return new RoleIdentity("bakery", "Bake bread", "baking");
        }

        @ActionSpec(description = "Buys a sack of flour")
        @Contract(postconditions = "flourKg >= 1")
        public void buyFlour() {
            flourKg += 5;
        }

        @ActionSpec(description = "Bakes a loaf from a kilo of flour")
        @Contract(preconditions = "flourKg >= 1", postconditions = "loaves >= 1")
        public void bake() {
            // One bake after one purchase leaves 4 kilos and 1 loaf, the pair the contract test
            // checks.
            flourKg -= 1;
            loaves += 1;
        }
    }

    /** A bakery declared with @AgentSpec: it starts through AgentInitializer. */
    @AgentSpec(name = "bakery-agent", llm = @LLMSpec(provider = LLMSpec.Provider.OLLAMA, model = "llama3.2"))
    public static class BakeryAgent extends Agent {
        final BakeryRole bakery = new BakeryRole();

        public BakeryAgent() {
            // Built with its own id and an accountable executor from ChatExample. The model is
            // named only in @AgentSpec.
            super("bakery-agent", null, null, ChatExample.accountableExecutor("bakery-agent"));
        }

        @Override
        protected List<Role> getRoles() {
            return List.of(bakery);
        }
    }

    /**
     * Returns the builder unbuilt so a test can add a reasoning strategy before build.
     */
    private static AgentBuilder builder(Role role) {
        return AgentBuilder.create().llm(new StandInLLMClient()).role(role)
            .principal(ChatExample.principal("cognitive"))
            .authorityScope(AuthorityScope.unrestricted(Duration.ofMinutes(5)));
    }

    @Test
    void agentPlansTowardItsGoalAndExecutesThePlan() {
        Agent agent = builder(new ShippingRole()).build();
        try {
            // Only pack sets packed, which ship requires, so the plan has two steps.
            List<PlannerHandle.PlanStep> plan = agent.planForGoal("ship");
            assertEquals(List.of("pack", "ship"), plan.stream().map(PlannerHandle.PlanStep::actionName).toList());
            // plan() with no argument returns the plan just made.
            assertEquals(plan, agent.plan());
            PlannerHandle.PlanResult result = agent.executePlan(plan);
            assertTrue(result.success());
            assertEquals(Map.of("packed", true, "shipped", true), result.finalState());
            // After execution shipped is already true, so the same goal yields an empty plan.
            assertTrue(agent.planForGoal("ship").isEmpty());
        } finally {
            agent.stop();
        }
    }

    @Test
    void aDeclaredAgentFindsTheRegisteredPlanner() {
        BakeryAgent agent = new BakeryAgent();
        try {
            assertEquals(List.of("buyFlour", "bake"),
                agent.planForGoal("bake").stream().map(PlannerHandle.PlanStep::actionName).toList());
        } finally {
            agent.stop();
        }
    }

    @Test
    void contractsOfAPlannerRoleHoldOverItsStateWhenItsActionsAreCalled() {
        BakeryAgent agent = new BakeryAgent();
        try {
            // With flourKg at 0 the precondition fails. The message must name the expression and
            // not mention undefined, so the condition was evaluated against the role's fields.
            Exception refused = assertThrows(Exception.class, () -> agent.executeAction("bake", Map.of()));
            assertTrue(refused.getMessage().contains("flourKg >= 1") && !refused.getMessage().contains("undefined"),
                refused.getMessage());
            agent.executeAction("buyFlour", Map.of());
            assertEquals(5, agent.bakery.flourKg);
            agent.executeAction("bake", Map.of());
            assertEquals(List.of(4, 1), List.of(agent.bakery.flourKg, agent.bakery.loaves));
        } finally {
            agent.stop();
        }
    }

    @Test
    void planStopsAtAnUnmetPreconditionAndRefusesUnknownGoals() {
        Agent agent = builder(new ShippingRole()).build();
        try {
            // The plan starts at ship on a fresh role where packed is false, so its one step
            // fails.
            PlannerHandle.PlanResult result = agent.executePlan(List.of(PlannerHandle.PlanStep.of("ship", "packed", "shipped")));
            assertFalse(result.success());
            assertEquals(1, result.failedCount());
            // No action produces a fly state, so the goal is rejected.
            assertThrows(IllegalArgumentException.class, () -> agent.planForGoal("fly"));
        } finally {
            agent.stop();
        }
    }

    @Test
    void reasoningStrategyRunsOverTheAgentsModel() {
        Agent agent = builder(ChatExample.multiplierRole()).reasoningStrategy("step-by-step").build();
        Agent unknown = builder(ChatExample.multiplierRole()).reasoningStrategy("tarot").build();
        try {
            assertTrue(agent.chat("why is the sky blue").contains("why is the sky blue"));
            // This question gives 2 reasoning steps. The unknown strategy name leaves the other
            // agent with no strategy instead of failing its build.
            assertEquals(2, agent.getLastReasoningResult().orElseThrow().steps().size());
            assertTrue(unknown.getReasoningStrategy().isEmpty());
            // Action requests still get an answer while a strategy is set.
            assertFalse(agent.chat("Please use multiply with x=6 and y=7").isBlank());
        } finally {
            agent.stop();
            unknown.stop();
        }
    }

    @Test
    void reasonedAnswersAreKeptInTheHistory() {
        Agent agent = builder(ChatExample.multiplierRole()).reasoningStrategy("step-by-step").build();
        try {
            agent.chat("first question");
            agent.chat("second question");
            // Each chat adds one user entry and one assistant entry, even with reasoning on.
            assertEquals(List.of("user", "assistant", "user", "assistant"),
                agent.getConversationHistory().stream().map(m -> m.get("role")).toList());
        } finally {
            agent.stop();
        }
    }

    @Test
    void desiresInConflictAreResolvedAndModelsReason() {
        CognitiveEngine engine = CognitiveEngine.builder().agentId("a").build();
        // Under FIRST_WINS, maximize speed is dropped while minimize cost, the HIGH desire added
        // first, stays. The LOW desire also stays.
        engine.setDesireConflictResolver(DesireConflictResolver.FIRST_WINS);
        engine.addDesire(new Desire("minimize cost", Priority.HIGH, "budget"));
        engine.addDesire(new Desire("maximize speed", Priority.HIGH, "deadline"));
        engine.addDesire(new Desire("maximize quality", Priority.LOW, "pride"));
        assertEquals(List.of("minimize cost", "maximize quality"),
            engine.allDesires().stream().map(Desire::objective).toList());

        CognitiveModel bdi = CognitiveModel.bdi().withBelief("stock is low").withGoal("restock").build();
        // The same empty input gives plan on the first call and execute on the second, so the BDI
        // model keeps state between calls.
        assertEquals("plan", bdi.reason(Map.of()).orElseThrow().type());
        assertEquals("execute", bdi.reason(Map.of()).orElseThrow().type());
        // Without a stimulus entry the reactive model returns nothing.
        assertTrue(CognitiveModel.reactive().reason(Map.of()).isEmpty());
        assertEquals("respond", CognitiveModel.reactive().reason(Map.of("stimulus", "ping")).orElseThrow().type());
    }

    @Test
    void agentPerceivesAndActsOnItsEnvironment() {
        InMemoryEnvironment room = new InMemoryEnvironment("room", Map.of("light", "off"));
        Agent agent = builder(ChatExample.multiplierRole()).build();
        try {
            agent.setEnvironment(new CompositeEnvironment("house", room, new InMemoryEnvironment("garden")));
            // The set action reaches the room inside the composite, and perceive returns each
            // part's state by its name. An unknown action such as paint fails without throwing.
            assertTrue(agent.actOnEnvironment("set", Map.of("light", "on")).success());
            assertEquals(Map.of("light", "on"), agent.perceive().<Map<String, Object>>get("room"));
            assertFalse(agent.actOnEnvironment("paint", Map.of()).success());
        } finally {
            agent.stop();
        }
    }
}
