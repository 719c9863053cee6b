/*
 * Checks the builder's preflight validation. validateFully returns a ValidationReport whose errors
 * and warnings carry AGENT-V codes. build throws AgentValidationException while errors remain.
 * relaxValidation drops chosen codes from later reports. The helper builder sets only an id, a
 * principal and an authority scope, so each test adds just the parts it wants checked. In the last
 * test, reachability probes are switched on with withReachabilityChecks(true), and the nested
 * classes answer those probes as unreachable.
 */
package com.zalsavan.agents.validation;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.example.ChatExample;
import com.zalsavan.llm.LLMClientProvider;
import com.zalsavan.metadata.ActionConfig;
import com.zalsavan.roles.RoleBuilder;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.Contract;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.memory.InMemoryStore;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.roles.Role;
import com.zalsavan.spi.Healthcheckable;
import com.zalsavan.stubs.StandInLLMClient;
import com.zalsavan.tools.utility.EncodingTools;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PreflightValidationTest {

    /**
     * Returns a fresh builder on each call, with no role and no LLM, so tests do not share state.
     */
    static AgentBuilder builder() {
        return AgentBuilder.create().id("checked")
            .principal(ChatExample.principal("checked"))
            .authorityScope(AuthorityScope.unrestricted(Duration.ofHours(1)));
    }

    @Test
    void buildRefusesAMissingRoleAndLlmWithCodes() {
        AgentBuilder empty = builder();
        // With neither a role nor an LLM, exactly one error, AGENT-V001, and exactly one warning,
        // AGENT-V002, are expected.
        ValidationReport report = empty.validateFully();
        assertEquals(List.of("AGENT-V001"), report.errors().stream().map(ValidationIssue::code).toList());
        assertEquals(List.of("AGENT-V002"), report.warnings().stream().map(ValidationIssue::code).toList());
        // build runs the same checks and names the failing code in its exception message.
        var refused = assertThrows(AgentValidationException.class, empty::build);
        assertTrue(refused.getMessage().contains("AGENT-V001"), refused.getMessage());
    }

    @Test
    void collidingActionNamesErrorUnlessRelaxed() {
        var llm = LLMClientProvider.discover().orElseThrow().create("llama3.2", null, 0f, null, null);
        // The same ActionConfig is added to two roles, so the action name "echo" collides.
        ActionConfig echo = ActionConfig.local("echo", "Echoes", List.of(), p -> "a");
        AgentBuilder twice = builder().llm(llm)
            .role(RoleBuilder.create().name("one").goal("g").addAction(echo).build())
            .role(RoleBuilder.create().name("two").goal("g").addAction(echo).build());
        assertTrue(twice.validateFully().errors().stream().anyMatch(i -> i.code().equals("AGENT-V008")),
            twice.validateFully().toString());
        // relaxValidation returns a builder whose later reports omit AGENT-V008. The last test
        // shows it also accepts a Set of codes.
        assertFalse(twice.relaxValidation("AGENT-V008").validateFully().errors().stream()
            .anyMatch(i -> i.code().equals("AGENT-V008")));
    }

    /** A model without tool calling whose health probe fails. */
    static class UnhealthyOldModel extends StandInLLMClient implements Healthcheckable {
        UnhealthyOldModel() { super("old-model", 0f, null, null); }

        @Override
        public HealthStatus checkHealth(Duration budget) {
            // Answers unreachable at once, with zero duration, whatever budget is passed.
            return HealthStatus.unreachable("connection refused", Duration.ZERO);
        }
    }

    /** A memory store whose health probe fails. */
    static class UnreachableMemory extends InMemoryStore implements Healthcheckable {
        @Override
        public HealthStatus checkHealth(Duration budget) {
            return HealthStatus.unreachable("no route", Duration.ZERO);
        }
    }

    /**
     * The precondition "x >" does not parse. The test expects this to produce a warning rather
     * than an error.
     */
    @RoleSpec(name = "broken")
    public static class BrokenContractRole extends Role {
        @Override
        public RoleIdentity getIdentity() { return new RoleIdentity("broken", "g", ""); }

        @ActionSpec(description = "Has a contract that does not parse")
        @Contract(preconditions = "x >")
        public String act(String x) { return x; }
    }

    @Test
    void probesCapabilitiesAndContractsWarnWithoutStoppingTheBuild() {
        AgentBuilder checked = builder().llm(new UnhealthyOldModel()).memoryStore(new UnreachableMemory())
            .role(new BrokenContractRole()).toolPojos(new EncodingTools()).withReachabilityChecks(true);
        List<String> warnings = checked.validateFully().warnings().stream().map(ValidationIssue::code).toList();
        // containsAll is used, so other warnings may appear alongside these four.
        assertTrue(warnings.containsAll(List.of("AGENT-V003", "AGENT-V005", "AGENT-V010", "AGENT-V013")), warnings.toString());
        assertTrue(checked.relaxValidation(java.util.Set.of("AGENT-V003", "AGENT-V005")).validateFully().warnings().stream()
            .noneMatch(i -> i.code().equals("AGENT-V003") || i.code().equals("AGENT-V005")));
        // Warnings alone do not stop build; the built agent is stopped straight away.
        checked.build().stop();
    }
}
