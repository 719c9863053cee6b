package com.zalsavan.example;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.actions.ActionExecutor;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.AgentSpec;
import com.zalsavan.annotations.LLMSpec;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.ToolParam;
import com.zalsavan.identity.AgentDescriptor;
import com.zalsavan.identity.AgentPrincipal;
import com.zalsavan.identity.LocalIdentityProvider;
import com.zalsavan.llm.LLMClientProvider;
import com.zalsavan.metadata.ActionConfig;
import com.zalsavan.metadata.ParamSpec;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.roles.Role;
import com.zalsavan.roles.RoleBuilder;
import com.zalsavan.stubs.StandInLLMClient;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The README's start: builds an agent in the two ways the library offers and chats with it.
 * The model is the stand-in LLM of stubs/, found through LLMClientProvider.discover().
 */
public class ChatExample {

    /** A role declared with annotations; its action is offered to the model as a tool. */
    @RoleSpec(name = "calculator")
    public static class CalculatorRole extends Role {
        @Override
        public RoleIdentity getIdentity() {
            return new RoleIdentity("calculator", "Do exact arithmetic", "math");
        }

        @ActionSpec(description = "Adds two whole numbers")
        public long add(@ToolParam(description = "first number") long a,
                        @ToolParam(description = "second number") long b) {
            // Long addition wraps on overflow instead of throwing.
            return a + b;
        }
    }

    /** An agent declared with annotations: it starts through AgentInitializer on its first chat. */
    @AgentSpec(name = "declared-assistant", description = "Answers and adds numbers",
               llm = @LLMSpec(provider = LLMSpec.Provider.OLLAMA, model = "llama3.2"))
    public static class DeclaredAgent extends Agent {
        public DeclaredAgent() {
            // The id repeats the @AgentSpec name, so the executor's principal is issued for the
            // same agent.
            super("declared-assistant", null, null, accountableExecutor("declared-assistant"));
        }

        @Override
        protected List<Role> getRoles() {
            return List.of(new CalculatorRole());
        }
    }

    /** An agent built with AgentBuilder, a role from RoleBuilder, a principal and an authority scope. */
    public static Agent builtAgent() {
        Role role = multiplierRole();
        // Throws when no LLM client provider is found on the classpath.
        var llm = LLMClientProvider.discover().orElseThrow()
            .create("llama3.2", null, 0.0f, null, null);
        return AgentBuilder.create()
            .id("built-assistant")
            .llm(llm)
            .role(role)
            .principal(principal("built-assistant"))
            .authorityScope(AuthorityScope.unrestricted(Duration.ofHours(1)))
            .build();
    }

    /** A role built with RoleBuilder whose one action, from ActionConfig, multiplies two numbers. */
    public static Role multiplierRole() {
        ActionConfig multiply = ActionConfig.local("multiply", "Multiplies two numbers",
            List.of(new ParamSpec("x", Double.class, "first factor", false, null),
                    new ParamSpec("y", Double.class, "second factor", false, null)),
            params -> ((Number) params.get("x")).doubleValue() * ((Number) params.get("y")).doubleValue());
        return RoleBuilder.create().name("multiplier").goal("Multiply numbers").addAction(multiply).build();
    }

    /** The identity an agent acts under, issued by the local identity provider. */
    public static AgentPrincipal principal(String agentName) {
        return new LocalIdentityProvider().issue(new AgentDescriptor(
            agentName, "", List.of(), StandInLLMClient.DEFAULT_MODEL, Optional.empty(), Map.of()));
    }

    /** An action executor that acts under the agent's principal within an hour-long authority. */
    public static ActionExecutor accountableExecutor(String agentName) {
        ActionExecutor executor = new ActionExecutor();
        // The principal and the scope are set before the executor is handed out, so the first
        // action already runs under them.
        executor.setPrincipal(principal(agentName));
        executor.setDefaultScope(AuthorityScope.unrestricted(Duration.ofHours(1)));
        return executor;
    }

    public static void main(String[] args) {
        // The declared agent starts only when it first chats, so no setup happens in its
        // constructor.
        Agent declared = new DeclaredAgent();
        System.out.println("declared> " + declared.chat("Hello there"));
        System.out.println("declared> " + declared.chat("Please use add with a=2 and b=40"));
        declared.stop();

        Agent built = builtAgent();
        System.out.println("built> " + built.chat("Good morning"));
        System.out.println("built> " + built.chat("Call multiply with x=6 and y=7"));
        built.stop();
    }
}
