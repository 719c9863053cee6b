package com.zalsavan.prompt;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.Communication;
import com.zalsavan.annotations.PromptTemplates;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.State;
import com.zalsavan.annotations.ToolExample;
import com.zalsavan.annotations.ToolParam;
import com.zalsavan.enums.agent.Formality;
import com.zalsavan.enums.agent.Tone;
import com.zalsavan.enums.agent.Verbosity;
import com.zalsavan.example.ChatExample;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.models.agent.AgentIdentity;
import com.zalsavan.models.agent.ErrorRecoveryScenario;
import com.zalsavan.models.agent.Plan;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.prompt.strategy.EnhancedResponse;
import com.zalsavan.prompt.strategy.PromptEnhancer;
import com.zalsavan.prompt.strategy.PromptStrategy;
import com.zalsavan.roles.Role;
import com.zalsavan.stubs.StandInLLMClient;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class PromptStyleTest {

    /** The stand-in model, also keeping the system prompt of every request. */
    static class RecordingLLM extends StandInLLMClient {
        final List<String> systemPrompts = new ArrayList<>();

        @Override
        public ChatResponse chat(String message, Optional<String> systemPrompt,
                                 Optional<List<Map<String, Object>>> history,
                                 Optional<List<Map<String, Object>>> tools) {
            systemPrompts.add(systemPrompt.orElse(""));
            return super.chat(message, systemPrompt, history, tools);
        }
    }

    @RoleSpec(name = "triage")
    @PromptTemplates("com/zalsavan/prompt/triage.properties")
    @Communication(languages = {"en", "de"}, maxResponseLength = 12, responseFormat = Communication.ResponseFormat.JSON,
                   style = @Communication.Style(tone = Tone.EMPATHETIC, persona = "calm nurse"))
    public static class TriageRole extends Role {
        @State(template = "ticket.status", description = "queue state")
        String status = "open";
        @State(description = "minutes waited", invariants = {"minutes >= 0"})
        int minutes = 12;

        @Override
        public RoleIdentity getIdentity() {
            return new RoleIdentity("triage", "Sort tickets by urgency", "support");
        }

        @ActionSpec(description = "Escalates a ticket", mustNever = {"promise a fix time"},
                    examples = {@ToolExample(input = "ticket=7", output = "escalated"),
                                @ToolExample(input = "ticket=", negative = true, whyBad = "no ticket id")})
        public String escalate(@ToolParam(description = "ticket id") int ticket) {
            return "escalated " + ticket;
        }
    }

    @Test
    void builtAgentSendsIdentityStyleRolesActionsAndStrategiesInItsSystemPrompt() {
        RecordingLLM llm = new RecordingLLM();
        Agent agent = AgentBuilder.create().id("triage-agent").llm(llm).role(new TriageRole())
            .identity(new AgentIdentity("Careful", "checks twice"))
            .communication(new com.zalsavan.models.agent.Communication(Tone.ANALYTICAL, Formality.FORMAL, Verbosity.CONCISE))
            .plan(new Plan("Urgent first", "when the queue is long", "sort by wait"))
            .errorRecoveryScenario(new ErrorRecoveryScenario("Timeout", "retry once"))
            .promptStrategy(PromptStrategy.CONFIDENCE_WEIGHTED)
            .promptEnhancer(PromptEnhancer.builder().objective("Clear the queue").constraint("Never guess a diagnosis").build())
            .principal(ChatExample.principal("triage-agent"))
            .authorityScope(AuthorityScope.unrestricted(Duration.ofHours(1)))
            .build();
        try {
            String reply = agent.chat("Confidence: 85%\nKey assumptions:\n- the queue is current\n");
            String prompt = llm.systemPrompts.get(0);
            for (String part : List.of("Name: ", "- Careful: checks twice", "- Tone: Analytical and logical",
                    "- Formality: Formal language and structure", "- Verbosity: Brief and to the point",
                    "- Urgent first: when the queue is long\n  Approach: sort by wait", "- Timeout: retry once",
                    "# Assigned Roles", "You are acting as: triage", "Primary language: en",
                    "Maximum response length: 12 characters", "Format your responses as: JSON",
                    "- Tone: EMPATHETIC", "- Persona: calm nurse",
                    "- Ticket status is open (queue state).", "- **minutes**: `12` — minutes waited [constraints: minutes >= 0]",
                    "- escalate(ticket: int): String\n  Escalates a ticket\n  [Direct code execution]",
                    "Must never:\n    - promise a fix time", "  - input=ticket=7 → output=escalated",
                    "Avoid (anti-patterns):\n    - input=ticket= — Why bad: no ticket id",
                    PromptStrategy.CONFIDENCE_WEIGHTED.getSystemInstruction(),
                    "Your objective: Clear the queue", "- Never guess a diagnosis")) {
                assertTrue(prompt.contains(part), () -> "missing <" + part + "> in:\n" + prompt);
            }
            EnhancedResponse parsed = EnhancedResponse.parse(reply);
            assertEquals(Optional.of(85f), parsed.getConfidence());
            assertEquals(List.of("the queue is current"), parsed.getAssumptions());
        } finally {
            agent.stop();
        }
    }
}
