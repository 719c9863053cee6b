/*
 * Checks that the JSON, YAML and Jason exporters write a role's name, identity and actions, and
 * that the registry gives an exclusive role to one agent at a time. The export tests parse the
 * output back with Jackson and then inspect fields or the serialized text. The registry test
 * builds two agents with the agent helper and releases every role they hold in a finally block.
 * This matters because the registry comes from getInstance and is shared with other tests.
 */
package com.zalsavan.roles;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.example.ChatExample;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.roles.export.JsonRoleExporter;
import com.zalsavan.roles.export.YamlRoleExporter;
import com.zalsavan.roles.export.frameworks.JasonExporter;
import com.zalsavan.roles.registry.RoleAssignmentException;
import com.zalsavan.roles.registry.RoleRegistry;
import com.zalsavan.stubs.StandInLLMClient;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RoleExportTest {

    /**
     * shared = false makes the role exclusive, so exclusiveRoleGoesToOneAgentAtATime expects a
     * second agent's assignment to fail while the first holds it.
     */
    @RoleSpec(name = "auditor", shared = false)
    public static class AuditorRole extends Role {
        @Override
        public RoleIdentity getIdentity() {
            // Returned as name, goal and domain; the YAML check in
            // anExportedRoleCarriesItsOwnIdentity expects these three values back in that order.
            return new RoleIdentity("auditor", "Check the books", "finance");
        }

        @ActionSpec(description = "Audits one ledger")
        public String audit(String ledger) {
            return "audited " + ledger;
        }
    }

    @Test
    void exportersWriteTheRoleSpec() throws Exception {
        JsonNode json = new ObjectMapper().readTree(new JsonRoleExporter().export(new ChatExample.CalculatorRole()));
        assertEquals("calculator", json.get("name").asText());
        // The search includes the quotes, so it only matches "add" as a whole JSON string or key,
        // not as part of a longer word.
        assertTrue(json.toString().contains("\"add\""));

        JsonNode yaml = new YAMLMapper().readTree(new YamlRoleExporter().export(new AuditorRole()));
        assertTrue(yaml.toString().contains("Audits one ledger"));

        // Jason output is checked as plain text, not parsed, and the output itself is the failure
        // message.
        String jason = new JasonExporter().export(new AuditorRole());
        assertTrue(jason.contains("audit"), jason);
    }

    @Test
    void anExportedRoleCarriesItsOwnIdentity() throws Exception {
        // A builder-made role must carry the values it was built with, read back from the exported
        // fields.
        Role courier = RoleBuilder.create().name("courier").goal("Deliver parcels").domain("logistics").build();
        JsonNode json = new ObjectMapper().readTree(new JsonRoleExporter().export(courier));
        assertEquals(List.of("courier", "Deliver parcels", "logistics"),
            List.of(json.get("name").asText(), json.get("goal").asText(), json.get("domain").asText()));

        JsonNode yaml = new YAMLMapper().readTree(new YamlRoleExporter().export(new AuditorRole()));
        assertEquals(List.of("auditor", "Check the books", "finance"),
            List.of(yaml.get("name").asText(), yaml.get("goal").asText(), yaml.get("domain").asText()));
    }

    @Test
    void exclusiveRoleGoesToOneAgentAtATime() {
        Agent first = agent("first"), second = agent("second");
        RoleRegistry registry = RoleRegistry.getInstance();
        AuditorRole role = new AuditorRole();
        try {
            registry.assignRole(first, role);
            // The same instance is still held by first, so this is expected to throw; once first
            // releases it, second can take it.
            assertThrows(RoleAssignmentException.class, () -> registry.assignRole(second, role));
            registry.releaseRole(first, role);
            registry.assignRole(second, role);
            assertTrue(registry.hasRole(second, AuditorRole.class));
        } finally {
            registry.releaseAllRoles(first);
            registry.releaseAllRoles(second);
        }
    }

    /**
     * Every agent from this helper differs only by id: each gets a fresh StandInLLMClient, the
     * multiplier role, a principal for that id and a five-minute unrestricted scope.
     */
    private static Agent agent(String id) {
        return AgentBuilder.create().id(id).llm(new StandInLLMClient()).role(ChatExample.multiplierRole())
            .principal(ChatExample.principal(id))
            .authorityScope(AuthorityScope.unrestricted(Duration.ofMinutes(5))).build();
    }
}
