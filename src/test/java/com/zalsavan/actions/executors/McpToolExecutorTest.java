package com.zalsavan.actions.executors;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.actions.ActionExecutor;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.MCPTool;
import com.zalsavan.enums.ActionType;
import com.zalsavan.example.ChatExample;
import com.zalsavan.exceptions.ActionExecutionException;
import com.zalsavan.llm.LLMClientProvider;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.metadata.MCPToolConfig;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.roles.Role;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class McpToolExecutorTest {

    /**
     * The environment variable overrides the default so the tests can point at another server.
     */
    static final String MCP_URL = System.getenv().getOrDefault("ZV_MCP_URL", "http://127.0.0.1:3001/mcp");

    /** A role with one MCP tool action bound to a server URL given at run time. */
    public static class ToolboxRole extends Role {
        private final String url;

        ToolboxRole(String url) {
            this.url = url;
        }

        @Override
        public RoleIdentity getIdentity() {
            return new RoleIdentity("toolbox", "Use the server's tools", "mcp");
        }

        @Override
        protected List<ActionMetadata> getProgrammaticActions() {
            // everything has an empty body, so this action's behaviour comes from the MCP config
            // carrying the server url.
            MCPToolConfig mcp = new MCPToolConfig(url, "", "", 10000, null, 0, 0, true, 60, true, "", null, null);
            try {
                return List.of(ActionMetadata.reflected(getClass().getMethod("everything"), ActionType.MCP_TOOL)
                        .description("Tools of the everything server").mcp(mcp).build());
            } catch (NoSuchMethodException e) {
                // getMethod only fails if everything is renamed or made non-public.
                throw new IllegalStateException(e);
            }
        }

        public void everything() { }
    }

    /**
     * A role declaring two MCP actions on one server. Annotation values are constants, so the URL
     * names the port .ci/services starts server-everything on.
     */
    public static class DeclaredToolboxRole extends Role {
        /**
         * Annotation values must be constants, so this cannot read ZV_MCP_URL. It has to match the
         * port of the server the tests run against.
         */
        static final String URL = "http://localhost:3001/mcp";

        @Override
        public RoleIdentity getIdentity() {
            return new RoleIdentity("declared-toolbox", "Use the server's tools", "mcp");
        }

        /**
         * toolName binds sum to the server's get-sum tool, with a and b passed as its arguments.
         */
        @ActionSpec(type = ActionType.MCP_TOOL, description = "Adds two numbers",
                mcp = @MCPTool(serverUrl = URL, toolName = "get-sum"))
        public void sum(long a, long b) { }

        /**
         * With no toolName, this action returns the server's tool listing.
         */
        @ActionSpec(type = ActionType.MCP_TOOL, description = "Lists the server's tools", mcp = @MCPTool(serverUrl = URL))
        public void tools() { }
    }

    /**
     * Returns the builder unbuilt so tests can either build it or run validateFully with extra
     * options.
     */
    private static AgentBuilder agentWith(Role role) {
        return AgentBuilder.create().id("mcp-agent")
                .llm(LLMClientProvider.discover().orElseThrow().create("llama3.2", null, 0.0f, null, null))
                .role(role)
                .principal(ChatExample.principal("mcp-agent"))
                .authorityScope(AuthorityScope.unrestricted(Duration.ofHours(1)));
    }

    @Test
    void roleActionListsTheServersToolsAndCallsOne() {
        ToolboxRole role = new ToolboxRole(MCP_URL);
        ActionExecutor executor = ChatExample.accountableExecutor("mcp-agent");
        ActionMetadata action = role.getAction("everything").orElseThrow();
        try {
            // With no "mcpToolName" in the context, the action returns the tool list as "- name"
            // lines.
            String listing = (String) executor.execute(action, role, Map.of(), new HashMap<>());
            assertTrue(listing.contains("- echo"), listing);

            // The context's "mcpToolName" picks the tool, and the parameters become its arguments.
            Object echoed = executor.execute(action, role, Map.of("message", "over the wire"),
                    new HashMap<>(Map.of("mcpToolName", "echo")));
            assertTrue(echoed.toString().contains("over the wire"), echoed.toString());

            // An unknown tool name fails with the MCP error category.
            var unknown = assertThrows(ActionExecutionException.class, () -> executor.execute(action, role,
                    Map.of(), new HashMap<>(Map.of("mcpToolName", "no-such-tool"))));
            assertEquals(ActionExecutionException.ErrorCategory.MCP, unknown.getCategory());
        } finally {
            // Closes the executor's MCP connection, since this test uses the executor directly
            // rather than through an agent.
            executor.getMcpToolExecutor().close();
        }
    }

    @Test
    void agentChatReachesTheMcpToolAsAToolCall() {
        var agent = agentWith(new ToolboxRole(MCP_URL)).build();
        try {
            String reply = agent.chat("Please use echo with message=hello-mcp");
            assertTrue(reply.contains("hello-mcp"), reply);
        } finally {
            agent.stop();
        }
    }

    @Test
    void declaredMcpActionCallsItsToolFromChatAndDirectlyAndOffersEachToolOnce() {
        var agent = agentWith(new DeclaredToolboxRole()).build();
        try {
            String reply = agent.chat("Please use sum with a=2 b=3");
            assertTrue(reply.contains("The sum of 2 and 3 is 5"), reply);
            // 4 + 5 comes back as text containing "is 9".
            assertTrue(agent.executeAction("sum", Map.of("a", 4, "b", 5)).toString().contains("is 9"));
            assertTrue(agent.executeAction("tools", Map.of()).toString().contains("- get-sum"));

            // get-sum is also exposed as an action under its own name. Calling it without b fails
            // with the server's invalid-arguments message.
            var missing = assertThrows(ActionExecutionException.class,
                    () -> agent.executeAction("get-sum", Map.of("a", 1)));
            assertTrue(missing.getMessage().contains("Invalid arguments for tool get-sum"), missing.getMessage());

            List<Object> names = agent.getToolsForLLM().stream()
                    .map(t -> (Object) ((Map<?, ?>) t.get("function")).get("name")).toList();
            // No name appears twice, even though get-sum is both bound by sum and listed by the
            // server.
            assertEquals(names.stream().distinct().count(), names.size(), names.toString());
            // echo appears too, so the server's whole tool list is offered alongside the declared
            // actions.
            assertTrue(names.containsAll(List.of("sum", "tools", "get-sum", "echo")), names.toString());
        } finally {
            agent.stop();
        }
    }

    @Test
    void reachabilityCheckWarnsOnlyForAServerThatDoesNotAnswer() throws Exception {
        int closedPort;
        // A free port is taken and closed at once, so nothing is listening on it.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        var running = agentWith(new ToolboxRole(MCP_URL)).withReachabilityChecks(true).validateFully();
        var closed = agentWith(new ToolboxRole("http://127.0.0.1:" + closedPort + "/mcp"))
                .withReachabilityChecks(true).validateFully();

        // AGENT-V011 is the reachability warning, absent for the running server and raised once
        // for the closed port.
        assertTrue(running.warnings().stream().noneMatch(i -> i.code().equals("AGENT-V011")), running.toString());
        assertEquals(1, closed.warnings().stream().filter(i -> i.code().equals("AGENT-V011")).count(), closed.toString());

        // A server that accepts and never answers is given up on within the probe's budget.
        InetAddress host = InetAddress.getByName(URI.create(MCP_URL).getHost());
        // This socket accepts connections but never answers. With a one-second timeout, the report
        // must hold one AGENT-V011 warning and no AGENT-V099 info.
        try (ServerSocket silent = new ServerSocket(0, 50, host)) {
            var report = agentWith(new ToolboxRole("http://" + host.getHostAddress() + ":" + silent.getLocalPort() + "/mcp"))
                    .withReachabilityChecks(true).reachabilityCheckTimeout(Duration.ofSeconds(1)).validateFully();
            assertEquals(1, report.warnings().stream().filter(i -> i.code().equals("AGENT-V011")).count(), report.toString());
            assertTrue(report.infos().stream().noneMatch(i -> i.code().equals("AGENT-V099")), report.toString());
        }
    }
}
