/*
 * Checks how YAML files named in @Config and a JSON run file feed LLM settings into agents and
 * roles through ClassConfig. ClassConfig.useBaseDirectory sets a global base directory that is
 * read when agents and roles load their config. The AfterEach hook therefore clears it, so one
 * test's files do not leak into the next. The tests show per-field precedence: an agent's own file
 * beats its run-file section, and the run section only fills fields the file leaves out. They also
 * show refusals for unknown keys, for roles the agent does not play, and for run sections that
 * name no agent type or that name a role.
 */
package com.zalsavan.annotations;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.enums.ActionType;
import com.zalsavan.example.ChatExample;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.roles.Role;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ConfigFileTest {

    @AgentSpec(name = "configured", llm = @LLMSpec(provider = LLMSpec.Provider.OLLAMA, model = "llama3.2"),
               config = @Config(path = "configured.yaml"))
    public static class ConfiguredAgent extends Agent {
        public ConfiguredAgent() {
            super("configured", null, null, ChatExample.accountableExecutor("configured"));
        }

        @Override
        protected List<Role> getRoles() {
            return List.of(new ChatExample.CalculatorRole());
        }
    }

    @RoleSpec(name = "writer", llm = @LLMSpec(provider = LLMSpec.Provider.OLLAMA, model = "qwen2.5", maxTokens = 256),
              config = @Config(path = "writer-role.yaml"))
    public static class WriterRole extends Role {
        @Override
        public RoleIdentity getIdentity() {
            return new RoleIdentity("writer", "Write texts", "writing");
        }

        @ActionSpec(type = ActionType.LLM, description = "Write a line about the topic")
        public String write(@ToolParam(description = "topic") String topic) {
            // Returns null. The test still expects executeAction("write", ...) to give a non-null
            // result for this LLM-type action.
            return null;
        }
    }

    @TempDir
    Path dir;

    @AfterEach
    void noBase() {
        // The cast selects the Path overload, and passing null clears the base directory after
        // every test.
        ClassConfig.useBaseDirectory((Path) null);
    }

    @Test
    void llmSectionOfTheAgentsFileConfiguresItsClient() throws Exception {
        // The top-level llm section sets model and temperature. The roles.calculator.llm section
        // sets maxTokens for the calculator role only.
        Files.writeString(dir.resolve("configured.yaml"), """
            llm:
              model: file-model
              temperature: 0.2
            roles:
              calculator:
                llm:
                  maxTokens: 64
            """);
        // The run section for ConfiguredAgent sets model run-model and maxTokens 128. agentTypes
        // lists the classes whose names its keys may use.
        ClassConfig.useBaseDirectory(ClassConfig.RunFile.of(dir, "run.json",
            "{\"ConfiguredAgent\": {\"llm\": {\"model\": \"run-model\", \"maxTokens\": 128}}}")
            .agentTypes(List.of(ConfiguredAgent.class, ChatExample.CalculatorRole.class)));
        Agent agent = new ConfiguredAgent();
        try {
            assertTrue(agent.chat("Please use add with a=2 and b=40").contains("42"));
            // Settings resolve field by field. model comes from the file (file-model beats
            // run-model); temperature comes only from the file. maxTokens comes from the run
            // section (128), because the file's 64 belongs to the calculator role.
            assertEquals("file-model", agent.getAgentLLM().getModel(), "the agent's file beats its run section");
            assertEquals(0.2f, agent.getAgentLLM().getTemperature(), 1e-6);
            assertEquals(128, agent.getAgentLLM().getMaxTokens().orElseThrow(), "run section fills the rest");
        } finally {
            agent.stop();
        }
    }

    @Test
    void llmSectionOfARolesFileConfiguresTheRolesClient() throws Exception {
        Files.writeString(dir.resolve("writer-role.yaml"), "llm:\n  model: file-model\n  maxTokens: 64\n");
        // The plain directory form: writer-role.yaml is looked up directly in dir.
        ClassConfig.useBaseDirectory(dir);
        WriterRole role = new WriterRole();
        // No LLM is given to the builder. The role's client comes from its annotation merged with
        // its file.
        Agent agent = AgentBuilder.create().id("writer").role(role).principal(ChatExample.principal("writer"))
            .authorityScope(AuthorityScope.unrestricted(Duration.ofHours(1))).build();
        try {
            assertNotNull(agent.executeAction("write", Map.of("topic", "rain")));
            // The file's model and maxTokens of 64 override the annotation's model and its 256.
            assertEquals("file-model", role.getLLM().getModel());
            assertEquals(64, role.getLLM().getMaxTokens().orElseThrow());
        } finally {
            agent.stop();
        }
    }

    @Test
    void badFilesAndRunSectionsAreRefused() throws Exception {
        // colour is not a known llm key, so ClassConfig.of throws, naming the key in its message.
        Files.writeString(dir.resolve("configured.yaml"), "llm:\n  model: m\n  colour: blue\n");
        ClassConfig.useBaseDirectory(dir);
        var unknown = assertThrows(RuntimeException.class, () -> ClassConfig.of(ConfiguredAgent.class));
        assertTrue(unknown.getMessage().contains("colour"), unknown.getMessage());
        // A roles section for painter, a role ConfiguredAgent does not play. Construction
        // succeeds, but the first chat fails, with painter named in the message or its cause.
        Files.writeString(dir.resolve("configured.yaml"), "roles:\n  painter:\n    llm:\n      model: m\n");
        ClassConfig.useBaseDirectory(dir);
        Agent agent = new ConfiguredAgent();
        try {
            var notPlayed = assertThrows(RuntimeException.class, () -> agent.chat("hi"));
            assertTrue(String.valueOf(notPlayed.getMessage()).contains("painter")
                || String.valueOf(notPlayed.getCause()).contains("painter"), notPlayed.toString());
        } finally {
            agent.stop();
        }
        // Every run-file key must match a listed agent type, and Nobody matches none.
        var run = ClassConfig.RunFile.of(dir, "run.json", "{\"Nobody\": {}}").agentTypes(List.of(ConfiguredAgent.class));
        assertTrue(assertThrows(IllegalStateException.class, () -> ClassConfig.checkAgents(run))
            .getMessage().contains("names no agent type"));
        // Listing CalculatorRole in agentTypes does not help: a role class cannot have its own
        // top-level run section.
        assertThrows(IllegalStateException.class, () -> ClassConfig.checkAgents(ClassConfig.RunFile.of(dir, "run.json",
            "{\"CalculatorRole\": {}}").agentTypes(List.of(ChatExample.CalculatorRole.class, ConfiguredAgent.class))),
            "a role is configured through its agent's roles section");
    }
}
