package com.zalsavan.agents.validation;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.example.ChatExample;
import com.zalsavan.llm.LLMClientProvider;
import com.zalsavan.metadata.ActionConfig;
import com.zalsavan.roles.RoleBuilder;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PreflightValidationTest {

    static AgentBuilder builder() {
        return AgentBuilder.create().id("checked")
            .principal(ChatExample.principal("checked"))
            .authorityScope(AuthorityScope.unrestricted(Duration.ofHours(1)));
    }

    @Test
    void buildRefusesAMissingRoleAndLlmWithCodes() {
        AgentBuilder empty = builder();
        ValidationReport report = empty.validateFully();
        assertEquals(List.of("AGENT-V001"), report.errors().stream().map(ValidationIssue::code).toList());
        assertEquals(List.of("AGENT-V002"), report.warnings().stream().map(ValidationIssue::code).toList());
        var refused = assertThrows(AgentValidationException.class, empty::build);
        assertTrue(refused.getMessage().contains("AGENT-V001"), refused.getMessage());
    }

    @Test
    void collidingActionNamesErrorUnlessRelaxed() {
        var llm = LLMClientProvider.discover().orElseThrow().create("llama3.2", null, 0f, null, null);
        ActionConfig echo = ActionConfig.local("echo", "Echoes", List.of(), p -> "a");
        AgentBuilder twice = builder().llm(llm)
            .role(RoleBuilder.create().name("one").goal("g").addAction(echo).build())
            .role(RoleBuilder.create().name("two").goal("g").addAction(echo).build());
        assertTrue(twice.validateFully().errors().stream().anyMatch(i -> i.code().equals("AGENT-V008")),
            twice.validateFully().toString());
        assertFalse(twice.relaxValidation("AGENT-V008").validateFully().errors().stream()
            .anyMatch(i -> i.code().equals("AGENT-V008")));
    }
}
