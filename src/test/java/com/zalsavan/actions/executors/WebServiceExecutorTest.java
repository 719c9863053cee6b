/*
 * Drives web-service actions end to end against a LoopbackHttpServer that is started fresh for
 * each test and closed after it. ServiceRole turns its empty public methods into WEB_SERVICE
 * actions. Each action carries a WebServiceConfig built by ws and ParamSpecs built by param. The
 * tests run these actions through ServiceRole.call or an Agent, and the server records each
 * request it receives in seen. The assertions check how parameters land in the body, path and
 * query, how auth and extra headers are sent, how replies are mapped, and which failures become
 * which ActionExecutionException category.
 */
package com.zalsavan.actions.executors;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.actions.ActionExecutor;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.annotations.Header;
import com.zalsavan.enums.ActionType;
import com.zalsavan.enums.AuthType;
import com.zalsavan.enums.HttpMethod;
import com.zalsavan.enums.role.ParamType;
import com.zalsavan.example.ChatExample;
import com.zalsavan.exceptions.ActionExecutionException;
import com.zalsavan.idempotency.Idempotent;
import com.zalsavan.llm.LLMClientProvider;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.metadata.ParamSpec;
import com.zalsavan.metadata.WebServiceConfig;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.roles.Role;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.annotation.Annotation;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

public class WebServiceExecutorTest {

    /** A role whose web-service actions are built at run time, backed by its public methods. */
    public static class ServiceRole extends Role {
        private final List<ActionMetadata> actions = new ArrayList<>();

        /**
         * Finds the public method with the given name, failing if there is none, and reflects it
         * as a WEB_SERVICE action with the given parameters and config; add returns this so
         * several actions can be chained on one role.
         */
        public ServiceRole add(String method, WebServiceConfig ws, ParamSpec... params) {
            actions.add(ActionMetadata.reflected(Arrays.stream(getClass().getMethods())
                            .filter(m -> m.getName().equals(method)).findFirst().orElseThrow(), ActionType.WEB_SERVICE)
                    .parameters(List.of(params)).webService(ws).build());
            return this;
        }

        public Object call(String name, Map<String, Object> params) {
            // Looks the action up by name and runs it with this role as the target; a name that
            // was never added makes orElseThrow fail the call.
            return executor.execute(getAction(name).orElseThrow(), this, params);
        }

        /**
         * Each role gets its own accountable executor under the id service-agent, the same id the
         * agent test in this class uses.
         */
        public ActionExecutor executor = ChatExample.accountableExecutor("service-agent");

        @Override
        public RoleIdentity getIdentity() {
            return new RoleIdentity("service", "Call services", "http");
        }

        @Override
        protected List<ActionMetadata> getProgrammaticActions() {
            return actions;
        }

        /**
         * The bodies stay empty because the executor sends the request described by the config,
         * and the call's result comes from the server's reply rather than from these methods.
         */
        public void charge() { }
        public void lookup() { }
        public void search() { }
        @Idempotent public void pay() { }
        @Idempotent public void read() { }
    }

    /**
     * Builds a config with JSON request and reply types and X-Key as the header for API_KEY auth.
     * As the assertions show, the token argument names an environment variable whose value is
     * sent, so HOME sends that variable's value.
     */
    public static WebServiceConfig ws(String endpoint, HttpMethod method, ParamType paramType,
                                      AuthType auth, String token, Header... headers) {
        return new WebServiceConfig(endpoint, method, paramType, 5000, "application/json", "application/json",
                true, 0, 0, auth, token, "", "", "X-Key", headers);
    }

    public static ParamSpec param(String name, Class<?> type) {
        return new ParamSpec(name, type, name, false, null);
    }

    /**
     * Implements the Header annotation interface by hand so headers can be supplied at run time;
     * annotationType reports Header.class the way a compiled annotation would.
     */
    private static Header header(String key, String value) {
        return new Header() {
            public String key() { return key; }
            public String value() { return value; }
            public Class<? extends Annotation> annotationType() { return Header.class; }
        };
    }

    private LoopbackHttpServer server;

    @BeforeEach
    void start() throws Exception {
        server = new LoopbackHttpServer();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void roleActionPostsJsonBodyWithAuthAndHeadersAndMapsTheReply() {
        // The BODY config sends both parameters as one JSON object, and the X-Empty header has an
        // empty value, which the assertions below show is not sent.
        ServiceRole role = new ServiceRole().add("charge",
                ws(server.url("/charges"), HttpMethod.POST, ParamType.BODY, AuthType.BEARER, "HOME",
                        header("X-Tenant", "acme"), header("X-Empty", "")),
                param("customer", String.class), param("cents", Long.class));

        Object result = role.call("charge", Map.of("customer", "c1", "cents", 500));

        // The server's JSON reply comes back parsed into a Map, which is why equality with Map.of
        // holds.
        assertEquals(Map.of("hit", 1), result);
        LoopbackHttpServer.Seen req = server.seen.get(0);
        assertEquals("POST", req.method());
        assertEquals("/charges", req.uri());
        assertTrue(req.body().contains("\"customer\":\"c1\"") && req.body().contains("\"cents\":500"), req.body());
        // Bearer auth sends the HOME variable's value, and charge, which carries no @Idempotent,
        // gets no Idempotency-Key header.
        assertEquals("Bearer " + System.getenv("HOME"), req.headers().getFirst("Authorization"));
        assertEquals("acme", req.headers().getFirst("X-Tenant"));
        assertNull(req.headers().getFirst("X-Empty"));
        assertNull(req.headers().getFirst("Idempotency-Key"));
    }

    @Test
    void pathAndQueryParametersShapeTheUrlAndPlainTextComesBackRaw() {
        ServiceRole role = new ServiceRole()
                .add("lookup", ws(server.url("/uri/users/{id}"), HttpMethod.GET, ParamType.PATH,
                        AuthType.API_KEY, "HOME"), param("id", Integer.class))
                .add("search", ws(server.url("/uri/search?lang=en"), HttpMethod.GET, ParamType.QUERY,
                        AuthType.NO_AUTH, ""), param("q", String.class));

        // PATH fills the placeholder and appends no segment for a parameter it used.
        assertEquals("/uri/users/42", role.call("lookup", Map.of("id", 42)));
        // API_KEY auth puts the variable's value in the X-Key header named by ws.
        assertEquals(System.getenv("HOME"), server.seen.get(0).headers().getFirst("X-Key"));
        // QUERY appends q to the existing lang=en query with an ampersand, encoding the space as +
        // and the slash as %2F, so a b/c becomes a+b%2Fc; the server echoes the request URI back
        // as plain text, which is returned as a String.
        assertEquals("/uri/search?lang=en&q=a+b%2Fc", role.call("search", Map.of("q", "a b/c")));
        // NO_AUTH sends no Authorization header at all.
        assertNull(server.seen.get(1).headers().getFirst("Authorization"));
    }

    @Test
    void errorStatusAndBadConfigurationComeBackAsExecutorErrors() {
        ServiceRole role = new ServiceRole()
                .add("charge", ws(server.url("/fail"), HttpMethod.POST, ParamType.BODY, AuthType.NO_AUTH, ""))
                .add("lookup", ws(server.url("/uri"), HttpMethod.GET, ParamType.QUERY, AuthType.BEARER, "not a name"))
                .add("search", ws("", HttpMethod.GET, ParamType.QUERY, AuthType.NO_AUTH, ""));

        // The /fail path answers 503, which maps to SERVER_ERROR with the status in the message;
        // seen staying at 1 shows a single request with no retry.
        var down = assertThrows(ActionExecutionException.class, () -> role.call("charge", Map.of()));
        assertEquals(ActionExecutionException.ErrorCategory.SERVER_ERROR, down.getCategory());
        assertTrue(down.getMessage().contains("503"), down.getMessage());
        assertEquals(1, server.seen.size());

        // A bearer token of not a name and an empty endpoint both fail as VALIDATION, and the
        // count still at 1 afterwards shows neither reached the server.
        for (String bad : List.of("lookup", "search")) {
            var invalid = assertThrows(ActionExecutionException.class, () -> role.call(bad, Map.of()));
            assertEquals(ActionExecutionException.ErrorCategory.VALIDATION, invalid.getCategory(), bad);
        }
        assertEquals(1, server.seen.size());
    }

    @Test
    void anAgentAsksOnceWhenTheServiceAnswersAClientError() {
        ServiceRole role = new ServiceRole()
                .add("lookup", ws(server.url("/missing"), HttpMethod.GET, ParamType.QUERY, AuthType.NO_AUTH, ""));
        // The agent shares the id service-agent with the role's executor and needs a discoverable
        // LLM provider; orElseThrow fails the test when none is found.
        Agent agent = AgentBuilder.create().id("service-agent")
                .llm(LLMClientProvider.discover().orElseThrow().create("llama3.2", null, 0.0f, null, null))
                .role(role).principal(ChatExample.principal("service-agent"))
                .authorityScope(AuthorityScope.unrestricted(Duration.ofHours(1))).build();
        try {
            // Through the agent, the 404 from /missing becomes CLIENT_ERROR after exactly one
            // request, so a client error is not retried.
            var missing = assertThrows(ActionExecutionException.class, () -> agent.executeAction("lookup", Map.of()));
            assertEquals(ActionExecutionException.ErrorCategory.CLIENT_ERROR, missing.getCategory());
            assertTrue(missing.getMessage().contains("404"), missing.getMessage());
            assertEquals(1, server.seen.size());
        } finally {
            agent.stop();
        }
    }
}
