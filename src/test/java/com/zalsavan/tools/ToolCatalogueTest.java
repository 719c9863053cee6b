/*
 * Tests the tool catalogue. A built-in pack and a dynamic tool must both be callable during chat,
 * and asking for a pack whose class is absent must fail with an error that names that class. A
 * tool method must get a JSON schema from its parameter, and the in-memory ToolRegistry must
 * normalize names and reject a second entry whose name differs only in case.
 */
package com.zalsavan.tools;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.enums.BuiltInTool;
import com.zalsavan.enums.BuiltInToolInstantiationException;
import com.zalsavan.example.ChatExample;
import com.zalsavan.spi.ToolRegistry;
import com.zalsavan.stubs.StandInLLMClient;
import com.zalsavan.tools.method.DynamicToolMethod;
import com.zalsavan.tools.method.JsonSchemaGenerator;
import com.zalsavan.tools.method.ToolMethod;
import com.zalsavan.tools.method.ToolMethodRegistry;
import com.zalsavan.tools.utility.EncodingTools;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ToolCatalogueTest {

    @Test
    void builtInPackAndDynamicToolAreCalledDuringChat() {
        // Built from a name, a description, a boolean flag, a JSON schema written as nested maps
        // and a function from the argument map to the result; this one upper-cases text.
        DynamicToolMethod shout = DynamicToolMethod.of("shout", "Upper-cases text", true,
            Map.of("type", "object", "properties", Map.of("text", Map.of("type", "string"))),
            args -> args.get("text").toString().toUpperCase());
        Agent agent = AgentBuilder.create()
            .llm(new StandInLLMClient())
            .role(ChatExample.multiplierRole())
            .builtInTools(BuiltInTool.ENCODING_TOOLS)
            .dynamicTool(shout)
            .principal(ChatExample.principal("tools-agent"))
            .authorityScope(AuthorityScope.unrestricted(Duration.ofMinutes(5)))
            .build();
        try {
            // The text "hi" encodes to "aGk=", so finding it in the reply shows the built-in tool
            // actually ran.
            assertTrue(agent.chat("Use base64_encode with text=hi").contains("aGk="));
            assertTrue(agent.chat("Please shout text=quiet").contains("QUIET"));
        } finally {
            agent.stop();
        }
    }

    @Test
    void absentPackNamesTheMissingClass() {
        // builtInTools throws on its own, before build, when the pack's class can't be loaded.
        BuiltInToolInstantiationException e = assertThrows(BuiltInToolInstantiationException.class,
            () -> AgentBuilder.create().builtInTools(BuiltInTool.SQL_TOOLS));
        assertTrue(e.getMessage().contains("com.zalsavan.tools.database.SqlTools"));
    }

    @Test
    void toolMethodsGetTheirJsonSchema() {
        ToolMethodRegistry registry = new ToolMethodRegistry(List.of(new EncodingTools()));
        // EncodingTools is expected to expose exactly three tool methods.
        assertEquals(3, registry.size());
        ToolMethod sha = registry.lookup("sha256_hex");
        Map<String, Object> schema = JsonSchemaGenerator.parametersSchema(sha);
        assertEquals("object", schema.get("type"));
        // The parameter's entry carries its JSON type and its description, and required lists it
        // by name.
        assertEquals(Map.of("type", "string", "description", "text to hash"),
            ((Map<?, ?>) schema.get("properties")).get("text"));
        assertEquals(List.of("text"), schema.get("required"));
    }

    @Test
    void toolRegistryNormalizesNamesAndRejectsConflicts() {
        ToolRegistry registry = ToolRegistry.inMemory();
        registry.register(ToolRegistry.ToolRegistryEntry.builder().name("Weather").description("Forecast for a city")
            .parameter("city", "string", "the city").tags("web").build());
        // Lookup trims and ignores case, so "  weather " finds "Weather"; search matches the
        // description text, and "WEATHER" counts as the same name, so registering it is rejected.
        assertTrue(registry.get("  weather ").isPresent());
        assertEquals(1, registry.search("forecast").size());
        assertEquals(1, registry.findByTag("web").size());
        assertThrows(IllegalArgumentException.class, () -> registry.register(
            ToolRegistry.ToolRegistryEntry.builder().name("WEATHER").description("other").build()));
        // unregister takes the normalized name and returns true when an entry was removed, leaving
        // the registry empty.
        assertTrue(registry.unregister("weather"));
        assertEquals(0, registry.size());
    }
}
