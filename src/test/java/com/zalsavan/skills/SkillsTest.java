/*
 * Tests skills through a real agent: a map-backed skill store, one skill usable by slash command
 * and one hidden, and an agent allowed one active skill. The tests check that matching skills are
 * listed in the system prompt and that a slash command activates a skill, publishes a
 * SkillActivationEvent and fills its instruction placeholders. They also check that the active
 * skill limits which tools may run, and that the cap of one drops the older skill. Events go to a
 * capturing publisher that resetEvents removes after each test.
 */
package com.zalsavan.skills;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.events.SkillActivationEvent;
import com.zalsavan.example.ChatExample;
import com.zalsavan.observability.events.AgentEvents;
import com.zalsavan.observability.events.CapturingAgentEventPublisher;
import com.zalsavan.rag.KnowledgeChatTest.RecordingLLM;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class SkillsTest {

    /** The application's store of skills. */
    static SkillStore store(Skill... skills) {
        // Names are lowercased on register and on lookup, so matching ignores case; the
        // LinkedHashMap keeps registration order for list, and re-registering a name replaces the
        // skill in its old position.
        Map<String, Skill> byName = new LinkedHashMap<>();
        SkillStore store = new SkillStore() {
            public Optional<Skill> findByName(String name) { return Optional.ofNullable(byName.get(name.toLowerCase())); }
            public List<Skill> list() { return List.copyOf(byName.values()); }
            public void register(Skill skill) { byName.put(skill.name().toLowerCase(), skill); }
        };
        for (Skill skill : skills) store.register(skill);
        return store;
    }

    /**
     * $0 takes the first positional argument, ${TEAM} the named TEAM argument and $$ gives a
     * literal dollar. "/report-writer French" with no TEAM yields "Write the report in French for
     * ; cost $5.", and ("English", TEAM=north) yields "...in English for north". Only multiply is
     * allowed while it is active, and true lets users call it by slash command.
     */
    static final Skill REPORT = new Skill("report-writer", "Writes a sales report",
            "Write the report in $0 for ${TEAM}; cost $$5.", List.of("multiply"), true);
    /**
     * false makes the slash command refuse this skill, although invokeSkill still activates it.
     */
    static final Skill HIDDEN = new Skill("audit", "Internal audit", "Audit.", List.of(), false);

    @AfterEach
    void resetEvents() {
        // The publisher is global, so resetting it stops one test's capturing publisher from
        // receiving another test's events.
        AgentEvents.resetPublisher();
    }

    /**
     * maxActiveSkills(1) lets only one skill be active at a time, which is the cap
     * hiddenSkillsRefuseSlashCommandsAndTheCapDropsTheOldest relies on.
     */
    private static Agent agent(RecordingLLM llm) {
        return AgentBuilder.create().id("writer").llm(llm).role(new ChatExample.CalculatorRole())
                .skillStore(store(REPORT, HIDDEN)).maxActiveSkills(1)
                .principal(ChatExample.principal("writer"))
                .authorityScope(AuthorityScope.unrestricted(Duration.ofHours(1))).build();
    }

    @Test
    void skillsArePickedActivatedIntoThePromptAndScopeTools() {
        var events = new CapturingAgentEventPublisher();
        AgentEvents.setPublisher(events);
        RecordingLLM llm = new RecordingLLM();
        Agent agent = agent(llm);
        try {
            // A message mentioning a sales report should list report-writer among the candidates,
            // formatted as "- name: description".
            assertTrue(agent.getSystemPromptForMessage("I need a sales report").contains("- report-writer: Writes a sales report"));
            assertTrue(agent.chat("/report-writer French").contains("activated"));
            var event = (SkillActivationEvent) events.events().stream()
                    .filter(SkillActivationEvent.class::isInstance).findFirst().orElseThrow();
            assertEquals(SkillActivationEvent.Source.USER_SLASH_COMMAND, event.source());
            assertEquals(List.of("French"), event.arguments());
            // The activated instructions are expected in the next turn's system prompt, which
            // RecordingLLM records.
            agent.chat("Hello");
            assertTrue(llm.systemPrompts.getLast().contains("Write the report in French for ; cost $5."),
                    llm.systemPrompts.getLast());
            String reply = agent.chat("Please use add with a=2 and b=40");
            // With report-writer active only multiply is allowed, so add must not run and 2 + 40 =
            // 42 must not appear in the reply.
            assertFalse(reply.contains("42"), reply);
        } finally {
            agent.stop();
        }
    }

    @Test
    void aChatTurnSendsTheSkillCandidatesMatchingItsMessage() {
        RecordingLLM llm = new RecordingLLM();
        Agent agent = agent(llm);
        try {
            agent.chat("I need a sales report");
            assertTrue(llm.systemPrompts.getLast().contains("- report-writer: Writes a sales report"),
                    llm.systemPrompts.getLast());
        } finally {
            agent.stop();
        }
    }

    @Test
    void hiddenSkillsRefuseSlashCommandsAndTheCapDropsTheOldest() {
        Agent agent = agent(new RecordingLLM());
        try {
            assertTrue(agent.chat("/audit").contains("not available"));
            // An unknown skill gets the same "not available" reply as the hidden one.
            assertTrue(agent.chat("/nosuch x").contains("not available"));
            assertTrue(agent.invokeSkill("audit", List.of(), Map.of()).isPresent());
            agent.invokeSkill("report-writer", List.of("English"), Map.of("TEAM", "north"));
            // audit was activated first, so activating report-writer under the cap of one leaves
            // only report-writer active.
            assertEquals(List.of("report-writer"),
                    agent.getSkillManager().activeSkills().stream().map(ActiveSkill::name).toList());
            assertTrue(agent.getSystemPrompt().contains("Write the report in English for north"));
            var filter = new SkillScopedToolCallFilter(agent.getSkillManager());
            // The filter compares tool names without regard to case against the active skill's
            // list: MULTIPLY passes, add is refused.
            assertTrue(filter.isAllowed("MULTIPLY", Map.of()));
            assertFalse(filter.isAllowed("add", Map.of()));
        } finally {
            agent.stop();
        }
    }
}
