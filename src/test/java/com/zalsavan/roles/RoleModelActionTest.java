/*
 * Tests how a role that declares its own model through @LLMSpec is served. The role gets an
 * LLMClient built from the spec, LLMResolver prefers it to the agent's model, and an LLM-typed
 * action is answered by it. getLLM throws IllegalStateException when no LLMClientProvider can be
 * found. The last test hides providers by swapping the thread's context class loader and puts the
 * original back in finally.
 */
package com.zalsavan.roles;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.LLMSpec;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.ToolParam;
import com.zalsavan.enums.ActionType;
import com.zalsavan.example.ChatExample;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientProvider;
import com.zalsavan.llm.LLMResolver;
import com.zalsavan.models.role.RoleIdentity;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RoleModelActionTest {

    /**
     * Each spec value is asserted in roleModelIsBuiltFromItsSpecAndPreferredToTheAgents; topP is
     * not set here, so getTopP is expected to be empty.
     */
    @RoleSpec(name = "summarizer", llm = @LLMSpec(provider = LLMSpec.Provider.OLLAMA, model = "qwen2.5",
                                                  temperature = 0.2f, maxTokens = 256))
    public static class SummarizerRole extends Role {
        @Override
        public RoleIdentity getIdentity() {
            return new RoleIdentity("summarizer", "Summarise texts", "writing");
        }

        /**
         * The null body is not what the caller receives: for this LLM-typed action the test
         * expects a model reply built from the description and the named argument.
         */
        @ActionSpec(type = ActionType.LLM, description = "Summarise the text in one line")
        public String summarise(@ToolParam(description = "text to summarise") String text) {
            return null;
        }
    }

    /**
     * A null agentModel leaves llm unset on the builder, so the agent has no model of its own and
     * only the role's model can answer.
     */
    static Agent agent(Role role, LLMClient agentModel) {
        AgentBuilder builder = AgentBuilder.create().id("writer").role(role)
            .principal(ChatExample.principal("writer"))
            .authorityScope(AuthorityScope.unrestricted(Duration.ofHours(1)));
        return (agentModel == null ? builder : builder.llm(agentModel)).build();
    }

    @Test
    void llmActionIsAnsweredByTheRolesOwnModel() {
        SummarizerRole role = new SummarizerRole();
        Agent agent = agent(role, null);
        try {
            Object answer = agent.executeAction("summarise", Map.of("text", "the cat sat on the mat"));
            // The expected reply is the prompt echoed after "You said: ": the action description,
            // a blank line, then an Input section with one "name: value" line per argument.
            assertEquals("You said: Summarise the text in one line\n\nInput:\ntext: the cat sat on the mat", answer);
        } finally {
            agent.stop();
        }
    }

    @Test
    void roleModelIsBuiltFromItsSpecAndPreferredToTheAgents() {
        SummarizerRole role = new SummarizerRole();
        // The agent's client comes from the first discovered provider with a different model name,
        // so assertSame can tell it from the role's client.
        LLMClient agentModel = LLMClientProvider.discover().orElseThrow().create("llama3.2", null, 0.0f, null, null);
        Agent agent = agent(role, agentModel);
        try {
            LLMClient own = role.getLLM();
            assertEquals("qwen2.5", own.getModel());
            assertEquals(0.2f, own.getTemperature());
            assertEquals(256, own.getMaxTokens().orElseThrow());
            assertTrue(own.getTopP().isEmpty());
            // For the summarizer the resolver must return the role's own instance; for
            // CalculatorRole the agent's model is expected instead.
            assertSame(own, LLMResolver.resolve(agent, role).orElseThrow());
            assertSame(agentModel, LLMResolver.resolve(agent, new ChatExample.CalculatorRole()).orElseThrow());
        } finally {
            agent.stop();
        }
    }

    @Test
    void roleDeclaringAModelFailsLoudlyWhenNoProviderCanMakeIt() {
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        // Returns no resources for names ending in the provider interface's class name, so a
        // ServiceLoader service-file lookup for LLMClientProvider finds nothing, while every other
        // lookup goes to the original loader.
        Thread.currentThread().setContextClassLoader(new ClassLoader(original) {
            @Override
            public Enumeration<URL> getResources(String name) throws IOException {
                return name.endsWith(LLMClientProvider.class.getName())
                    ? Collections.emptyEnumeration() : super.getResources(name);
            }
        });
        try {
            var e = assertThrows(IllegalStateException.class, () -> new SummarizerRole().getLLM());
            assertTrue(e.getMessage().contains("No LLMClientProvider"), e.getMessage());
        } finally {
            // Restoring the loader keeps later tests on this thread able to discover providers.
            Thread.currentThread().setContextClassLoader(original);
        }
    }
}
