/*
 * Tests how prompts are built and checked. It covers an agent's system prompt made from identity,
 * style, plans, roles, actions and strategies, the role and agent prompt builders called directly,
 * and template loading from a properties resource. It also covers the enhancer's section order,
 * parsing of structured replies, the search for a project context file, and the enforcer's checks
 * on a role's replies. The agent test records each system prompt the client receives, so
 * assertions read the exact text sent to the model. TriageRole is fully annotated and PlainRole
 * nearly bare, and several tests use both to contrast annotated output with fallback output.
 */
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
import com.zalsavan.communication.CommunicationEnforcer;
import com.zalsavan.communication.CommunicationViolationException;
import com.zalsavan.enums.ActionType;
import com.zalsavan.enums.agent.Formality;
import com.zalsavan.enums.agent.Tone;
import com.zalsavan.enums.agent.Verbosity;
import com.zalsavan.example.ChatExample;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.models.agent.AgentIdentity;
import com.zalsavan.models.agent.ErrorRecoveryScenario;
import com.zalsavan.models.agent.Plan;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.prompt.strategy.EnhancedPrompt;
import com.zalsavan.prompt.strategy.EnhancedResponse;
import com.zalsavan.prompt.strategy.PromptEnhancer;
import com.zalsavan.prompt.strategy.PromptStrategy;
import com.zalsavan.roles.Role;
import com.zalsavan.stubs.StandInLLMClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class PromptStyleTest {

    /** The stand-in model, also keeping the system prompt of every request. */
    static class RecordingLLM extends StandInLLMClient {
        /**
         * Filled in call order, one entry per chat call, so index 0 is the first request's system
         * prompt.
         */
        final List<String> systemPrompts = new ArrayList<>();

        @Override
        public ChatResponse chat(String message, Optional<String> systemPrompt,
                                 Optional<List<Map<String, Object>>> history,
                                 Optional<List<Map<String, Object>>> tools) {
            // An absent system prompt is stored as an empty string rather than skipped, which
            // keeps positions aligned with calls; the call then goes on to the parent client
            // unchanged.
            systemPrompts.add(systemPrompt.orElse(""));
            return super.chat(message, systemPrompt, history, tools);
        }
    }

    /**
     * Its templates file, two languages, 12-character reply limit, JSON format and style each
     * appear as a line in the system prompt the first test checks, and the enforcer test relies on
     * the same limits.
     */
    @RoleSpec(name = "triage")
    @PromptTemplates("com/zalsavan/prompt/triage.properties")
    @Communication(languages = {"en", "de"}, maxResponseLength = 12, responseFormat = Communication.ResponseFormat.JSON,
                   style = @Communication.Style(tone = Tone.EMPATHETIC, persona = "calm nurse"))
    public static class TriageRole extends Role {
        // Has a template key, so the prompt shows this field as a sentence from the template
        // ("Ticket status is open (queue state).") instead of the generic field line used for
        // minutes.
        @State(template = "ticket.status", description = "queue state")
        String status = "open";
        // No template key, so it gets the generic line: value in backticks, then its description,
        // then its invariants listed as constraints.
        @State(description = "minutes waited", invariants = {"minutes >= 0"})
        int minutes = 12;

        @Override
        public RoleIdentity getIdentity() {
            return new RoleIdentity("triage", "Sort tickets by urgency", "support");
        }

        // The positive example renders as an input → output line, the negative one goes under the
        // anti-pattern heading with its reason, and mustNever gets its own list.
        @ActionSpec(description = "Escalates a ticket", mustNever = {"promise a fix time"},
                    examples = {@ToolExample(input = "ticket=7", output = "escalated"),
                                @ToolExample(input = "ticket=", negative = true, whyBad = "no ticket id")})
        public String escalate(@ToolParam(description = "ticket id") int ticket) {
            return "escalated " + ticket;
        }
    }

    /**
     * Builds an agent with every prompt source set and checks that one chat call sends all of them
     * in a single system prompt; only presence is checked, not order.
     */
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
            // The message is shaped like a confidence-weighted reply, and the test later expects
            // the reply to parse to confidence 85 and one assumption.
            String reply = agent.chat("Confidence: 85%\nKey assumptions:\n- the queue is current\n");
            String prompt = llm.systemPrompts.get(0);
            // Each part pins an exact rendering: the agent's own style enums become phrases
            // (ANALYTICAL → "Analytical and logical"), the role's style stays as raw names
            // (EMPATHETIC), and a plan puts its approach on an indented second line.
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
                // The message is a supplier, so the whole prompt goes into the failure text only
                // when a part is missing.
                assertTrue(prompt.contains(part), () -> "missing <" + part + "> in:\n" + prompt);
            }
            EnhancedResponse parsed = EnhancedResponse.parse(reply);
            assertEquals(Optional.of(85f), parsed.getConfidence());
            assertEquals(List.of("the queue is current"), parsed.getAssumptions());
        } finally {
            agent.stop();
        }
    }

    /**
     * Its templates resource does not exist and its identity has a null domain, so its prompt
     * falls back to defaults and has no domain line.
     */
    @RoleSpec(name = "plain")
    @PromptTemplates("com/zalsavan/prompt/missing.properties")
    public static class PlainRole extends Role {
        @State(template = "ticket.status")
        String status = "open";

        @Override
        public RoleIdentity getIdentity() {
            return new RoleIdentity("plain", "Answer", null);
        }

        /**
         * Marked as a model-run action, so its prompt line ends with the LLM-based tag instead of
         * the direct code execution tag.
         */
        @ActionSpec(type = ActionType.LLM)
        public String summarise(String text) {
            return text;
        }
    }

    /**
     * Calls the agent prompt builder directly to check that sections with no input are left out
     * and that tool advice depends on the tool count and the model family.
     */
    @Test
    void agentPromptLeavesOutEmptySectionsAndShapesToolGuidanceByCountAndFamily() {
        var style = com.zalsavan.models.agent.Communication.defaultStyle();
        // One plan with null condition and approach, one tool, and no traits or scenarios: the
        // prompt ends right after the plan name, and a single tool gives no tool-usage section.
        String one = AgentPromptBuilder.buildSystemPrompt("a", List.of(), style,
            List.of(new Plan("Solo", null, null)), List.of(), List.of("search"));
        assertFalse(one.contains("Personality Traits") || one.contains("# Tool Usage") || one.contains("# Error Recovery"));
        assertTrue(one.endsWith("# Strategic Plans\n\nAvailable strategic approaches:\n\n- Solo"), one);

        // With two tools and a family parsed from a model id, the advice asks for calls in one
        // response and names both tools joined by AND.
        String claude = AgentPromptBuilder.buildSystemPrompt("a", List.of(), style, List.of(), List.of(),
            List.of("search", "lookup"), ModelFamily.fromModelId("claude-3-5-sonnet-20241022"));
        assertTrue(claude.contains("call them together in a single response"));
        assertTrue(claude.endsWith("call multiple tools: search AND lookup"), claude);

        // A null family takes the generic wording, and with three tools only the first two are
        // named, followed by a note that others may be used.
        String generic = AgentPromptBuilder.buildSystemPrompt("a", List.of(), style, List.of(), List.of(),
            List.of("a", "b", "c"), null);
        assertTrue(generic.contains("call ALL relevant tools") && generic.contains("Available tools: a, b, c"));
        assertTrue(generic.endsWith("a AND b (and others as needed)"), generic);
    }

    @Test
    void rolePromptFallsBackWithoutTemplatesWarnsForLlmActionsAndRefusesNull() {
        String prompt = RolePromptBuilder.buildRolePrompt(new PlainRole());
        assertFalse(prompt.contains("Communication Constraints") || prompt.contains("Domain:"));
        // The status field is listed by name and value because its template key cannot be resolved
        // without the resource file.
        assertTrue(prompt.contains("## Current State\n\n- **status**: `open`\n"), prompt);
        assertTrue(prompt.contains("IMPORTANT: You can ONLY perform the actions listed below."));
        assertTrue(prompt.endsWith("- summarise(text: String): String\n  [LLM-based action]"), prompt);
        // An anonymous role with only an identity, so no state, no actions and no domain: the
        // prompt is just the heading, the role name and the goal, without the action warning.
        Role bare = new Role() {
            @Override
            public RoleIdentity getIdentity() {
                return new RoleIdentity("bare", "Wait", null);
            }
        };
        assertEquals("# Role Definition\n\nYou are acting as: bare\nGoal: Wait", RolePromptBuilder.buildRolePrompt(bare));
        assertEquals("Role cannot be null",
            assertThrows(IllegalArgumentException.class, () -> RolePromptBuilder.buildRolePrompt(null)).getMessage());
    }

    @Test
    void templateLoaderResolvesKeysAndAnswersNullForWhatItCannotFind() {
        Map<String, String> templates = PromptTemplateLoader.loadTemplates(TriageRole.class);
        // The first two arguments fill the owner template, and a trailing null argument is
        // accepted.
        assertEquals("Owner amy: x", PromptTemplateLoader.resolve(templates, "ticket.owner", "amy", "x", null));
        // An unknown key and an empty key both answer null, not an empty string, so callers can
        // fall back.
        assertNull(PromptTemplateLoader.resolve(templates, "ticket.unknown", "amy", "x", ""));
        assertNull(PromptTemplateLoader.resolve(templates, "", "amy", "x", ""));
        // A missing resource file and a class with no templates annotation both give an empty map
        // rather than an error.
        assertTrue(PromptTemplateLoader.loadTemplates(PlainRole.class).isEmpty());
        assertTrue(PromptTemplateLoader.loadTemplates(String.class).isEmpty());
    }

    @Test
    void enhancerOrdersSectionsAndAppliesStrategySettingsOnlyWithTheirStrategy() {
        EnhancedPrompt enhanced = PromptEnhancer.builder()
            .strategy(PromptStrategy.CHAIN_OF_VERIFICATION).strategy(PromptStrategy.CONFIDENCE_WEIGHTED)
            .verificationQuestions(4).refinementPasses(2).confidenceThreshold(0.655f)
            .stopCondition("all checked").outputFormat(PromptEnhancer.OutputFormat.JSON)
            .negativeExample("q", "bad", "vague").positiveExample("q", "good").processStep("read").processStep("check")
            .role("auditor").build().enhance("check this");
        String p = enhanced.getSystemPrompt();
        // Expected top-to-bottom order of sections; 0.655 appears as 66% in the threshold line.
        List<String> order = List.of("You are: auditor", "1. read\n2. check", "✓ GOOD:", "✗ BAD:", "Why it's bad: vague",
            "**OUTPUT FORMAT:** Provide your response as valid JSON.", "---\nAfter your initial response",
            "Generate exactly 4 verification questions.", "Confidence threshold for alternatives: 66%",
            "**STOP CONDITION:** all checked");
        // Each entry must be present and start before the next one, and the failure message names
        // the later entry.
        for (int i = 1; i < order.size(); i++) {
            assertTrue(p.indexOf(order.get(i - 1)) >= 0 && p.indexOf(order.get(i - 1)) < p.indexOf(order.get(i)), order.get(i));
        }
        // Refinement passes are set, but none of the chosen strategies prints them; the positive
        // example has no reason, so no "Why: " line appears.
        assertFalse(p.contains("refinement passes") || p.contains("Why: "));
        assertEquals("check this", enhanced.getUserMessage());
        assertTrue(enhanced.requiresMultiPass() && enhanced.expectsConfidenceScore());

        // With one strategy and no other options, the system prompt is only the separator followed
        // by the strategy's instruction.
        PromptEnhancer single = PromptEnhancer.withStrategy(PromptStrategy.CONSTRAINT_FIRST);
        assertEquals("---\n" + PromptStrategy.CONSTRAINT_FIRST.getSystemInstruction(), single.enhance("x").getSystemPrompt());
        assertFalse(single.requiresMultiPass());
        assertThrows(NullPointerException.class, () -> PromptEnhancer.builder().constraint(null).build());
    }

    @Test
    void responseParserReadsStructuredPartsAndKeepsThemOutOfTheMainContent() {
        EnhancedResponse r = EnhancedResponse.parse("Answer is 42.\nConfidence: 0.9\nKey assumptions:\n- inputs valid\n"
            + "- no overflow\nAlternatives:\n* 41\nVerification questions:\n1. Is 42 right?\n2) Any overflow?\n"
            + "**UNDERSTAND:** the sum\nof two numbers\n**EXECUTE:** add them");
        // 0.9 is read as written, while the first test reads "85%" as 85, so fractions and
        // percentages are both kept at face value.
        assertEquals(Optional.of(0.9f), r.getConfidence());
        // The threshold is inclusive: 0.9 passes a threshold of 0.9 and fails one of 0.95.
        assertTrue(r.isConfident(0.9f) && !r.isConfident(0.95f));
        assertEquals(List.of("inputs valid", "no overflow"), r.getAssumptions());
        assertEquals(List.of("41"), r.getAlternatives());
        // Both "1." and "2)" numbering are stripped from the questions.
        assertEquals(List.of("Is 42 right?", "Any overflow?"), r.getVerificationQuestions());
        // Phase names match regardless of case, and a phase's text runs across lines until the
        // next marker.
        assertEquals(Optional.of("the sum\nof two numbers"), r.getPhase("understand"));
        assertEquals(Optional.of("add them"), r.getPhase("EXECUTE"));
        String main = r.getMainContent();
        // Verification questions stay in the main content, while confidence, assumptions and
        // alternatives are taken out of it.
        assertTrue(main.startsWith("Answer is 42.") && main.contains("1. Is 42 right?"), main);
        assertFalse(main.contains("0.9") || main.contains("inputs valid") || main.contains("41\n"), main);

        EnhancedResponse plain = EnhancedResponse.parse("just text");
        // With no confidence to compare, isConfident is false even for a zero threshold.
        assertTrue(plain.getConfidence().isEmpty() && !plain.isConfident(0f) && !plain.hasStructuredThinking()
            && !plain.hasVerification() && !plain.hasAlternatives() && plain.getAssumptions().isEmpty());
        assertEquals("just text", plain.getMainContent());
    }

    /**
     * Builds outer/repo/sub with a .git directory in repo and a context file in outer, then checks
     * which file a loader with a 10-character cap picks when starting from sub.
     */
    @Test
    void projectContextIsTheNearestFileUnderTheCapAndNeverComesFromBeyondTheRepository(@TempDir Path outer) throws Exception {
        Path repo = Files.createDirectories(outer.resolve("repo"));
        Path sub = Files.createDirectories(repo.resolve("sub"));
        Files.createDirectories(repo.resolve(".git"));
        Files.writeString(outer.resolve("ZALSAVAN.md"), "outside");
        ProjectContextLoader loader = new ProjectContextLoader(10);
        // The outer file sits above the directory holding .git, so it is not used even though its
        // 7 characters fit the cap.
        assertTrue(loader.load(sub).isEmpty());

        Files.writeString(repo.resolve("CLAUDE.md"), "repo rules");
        // "repo rules" is exactly 10 characters, so a file of the cap's length is admitted; the
        // section heading names the file it came from.
        assertEquals("## Project context (from CLAUDE.md)\n\nrepo rules", loader.load(sub).orElseThrow().asSystemPromptSection());

        // At 24 characters the hidden file is over the cap, so the visible file in the same
        // directory is chosen, ahead of the file in the repository root.
        Files.writeString(sub.resolve(".zalsavan.md"), "far too long for the cap");
        Files.writeString(sub.resolve("ZALSAVAN.md"), "sub rules");
        assertEquals(sub.resolve("ZALSAVAN.md"), loader.load(sub).orElseThrow().path());
        // Once the hidden file fits (6 characters), it wins over the visible one in the same
        // directory.
        Files.writeString(sub.resolve(".zalsavan.md"), "hidden");
        assertEquals("hidden", loader.load(sub).orElseThrow().content());

        assertTrue(loader.load(sub.resolve("absent")).isEmpty());
        assertThrows(IllegalArgumentException.class, () -> new ProjectContextLoader(0));
    }

    /**
     * Uses TriageRole's limits (en or de, 12 characters, JSON); PlainRole has no communication
     * annotation and is not checked at all.
     */
    @Test
    void enforcerChecksLanguageThenLengthThenFormatAndTruncatesToTheLimit() {
        CommunicationEnforcer enforcer = new CommunicationEnforcer();
        TriageRole role = new TriageRole();
        // This reply is also over 12 characters, yet a language violation is reported, so language
        // is checked before length.
        assertEquals(CommunicationViolationException.ViolationType.LANGUAGE, assertThrows(CommunicationViolationException.class,
            () -> enforcer.validateResponse(role, "Привет, это очень длинный ответ")).getViolationType());
        // The umlauts pass the language check, and this valid JSON fails on its 16 characters
        // before format is checked.
        assertEquals(CommunicationViolationException.ViolationType.LENGTH, assertThrows(CommunicationViolationException.class,
            () -> enforcer.validateResponse(role, "{\"ok\": \"größer\"}")).getViolationType());
        // At 8 characters it fits the limit and fails only for not being JSON.
        assertEquals(CommunicationViolationException.ViolationType.FORMAT, assertThrows(CommunicationViolationException.class,
            () -> enforcer.validateResponse(role, "not json")).getViolationType());
        assertDoesNotThrow(() -> enforcer.validateResponse(role, "{\"ok\": 1}"));
        assertDoesNotThrow(() -> enforcer.validateResponse(new PlainRole(), "Привет, not json at all"));

        // 13 characters against a limit of 12: the first 9 are kept and "..." is added, so the
        // result is exactly 12 characters.
        assertEquals("123456789...", enforcer.truncateIfNeeded(role, "1234567890123"));
        assertEquals("123456789012", enforcer.truncateIfNeeded(role, "123456789012"));
        assertEquals("1234567890123", enforcer.truncateIfNeeded(new PlainRole(), "1234567890123"));
    }
}
