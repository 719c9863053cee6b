/*
 * Tests idempotent execution at three levels: @Idempotent tool methods called through an agent's
 * chat or directly through ToolMethodDispatcher, web-service actions sent to a loopback HTTP
 * server, and a declared web-service action run by an agent. It uses in-memory, Postgres and Redis
 * stores. A repeat with the same input returns the stored result without running the action again.
 * A call that overlaps a running one is not held back, and entries lapse after their TTL. The
 * Postgres and Redis tests need live servers, located through ZV_ environment variables with local
 * defaults. Each run uses a random table name or key prefix, so runs do not share entries.
 */
package com.zalsavan.idempotency;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.actions.executors.LoopbackHttpServer;
import com.zalsavan.actions.executors.WebServiceExecutorTest.ServiceRole;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;
import com.zalsavan.annotations.WebService;
import com.zalsavan.enums.ActionType;
import com.zalsavan.enums.AuthType;
import com.zalsavan.enums.HttpMethod;
import com.zalsavan.enums.role.ParamType;
import com.zalsavan.example.ChatExample;
import com.zalsavan.llm.LLMClientProvider;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.roles.Role;
import com.zalsavan.roles.RoleBuilder;
import com.zalsavan.tools.method.ToolMethodDispatcher;
import com.zalsavan.tools.method.ToolMethodRegistry;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;
import redis.clients.jedis.RedisClient;

import java.net.URI;
import java.sql.Connection;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static com.zalsavan.actions.executors.WebServiceExecutorTest.param;
import static com.zalsavan.actions.executors.WebServiceExecutorTest.ws;
import static org.junit.jupiter.api.Assertions.*;

class IdempotencyTest {

    /** A booking tool whose first run can be held open, to let a second call overlap it. */
    public static class Bookings {
        /**
         * The run number is part of the result, so a returned string shows which run produced it.
         */
        final AtomicInteger runs = new AtomicInteger();
        /**
         * Lets a test wait until the first run is inside book.
         */
        final CountDownLatch firstRunStarted = new CountDownLatch(1);
        /**
         * A count of zero makes await return at once; assertStoreRules swaps in a count-one latch
         * before the first call, and volatile makes that swap visible to the thread running book.
         */
        volatile CountDownLatch holdFirstRun = new CountDownLatch(0);

        @Tool(description = "Books a room")
        @Idempotent(ttlSeconds = 1)
        public String book(@ToolParam(name = "room", description = "room number") int room) throws Exception {
            int run = runs.incrementAndGet();
            if (run == 1) {
                firstRunStarted.countDown();
                holdFirstRun.await();
            }
            return "booking " + run + " of room " + room;
        }
    }

    /** A declared web-service action; the server's port fills the endpoint's placeholder. */
    public static class OrderDesk extends Role {
        @Override
        public RoleIdentity getIdentity() {
            return new RoleIdentity("order-desk", "Place orders", "orders");
        }

        @Idempotent
        @ActionSpec(type = ActionType.WEB_SERVICE, description = "Orders an item",
                webService = @WebService(endpoint = "http://localhost:{port}/orders", httpMethod = HttpMethod.POST))
        public void order(String item, int port) { }
    }

    private static String env(String name, String fallback) {
        // An unset or blank variable falls back, so the tests run against local defaults.
        String value = System.getenv(name);
        return value == null || value.isBlank() ? fallback : value;
    }

    @Test
    void idempotentToolCalledTwiceFromChatRunsOnce() {
        Bookings bookings = new Bookings();
        // The role declares no actions; book reaches the model only through toolPojos(bookings).
        Agent agent = AgentBuilder.create().id("booking-agent")
                .role(RoleBuilder.create().name("front-desk").goal("Book rooms").build())
                .llm(LLMClientProvider.discover().orElseThrow().create("llama3.2", null, 0.0f, null, null))
                .toolPojos(bookings).idempotencyStore(new InMemoryIdempotencyStore())
                .principal(ChatExample.principal("booking-agent"))
                .authorityScope(AuthorityScope.unrestricted(Duration.ofHours(1)))
                .build();
        try {
            assertTrue(agent.chat("Please book room=7").contains("booking 1 of room 7"));
            // The second identical chat gets the stored "booking 1" and does not run book again.
            assertTrue(agent.chat("Please book room=7").contains("booking 1 of room 7"));
            assertEquals(1, bookings.runs.get());
        } finally {
            agent.stop();
        }
    }

    @Test
    void idempotentWebServiceCallReachesTheServiceOncePerInput() throws Exception {
        try (LoopbackHttpServer server = new LoopbackHttpServer()) {
            ServiceRole role = new ServiceRole()
                    .add("pay", ws(server.url("/pay"), HttpMethod.POST, ParamType.BODY, AuthType.NO_AUTH, ""),
                            param("amount", Integer.class))
                    .add("read", ws(server.url("/read"), HttpMethod.GET, ParamType.QUERY, AuthType.NO_AUTH, ""),
                            param("amount", Integer.class));

            // The server answers with its running hit count. pay(5) twice hits it once; pay(6) is
            // new input (hit 2); read(5) is sent once (hit 3) and the repeat is served from
            // storage, so three requests in all.
            assertEquals(Map.of("hit", 1), role.call("pay", Map.of("amount", 5)));
            assertEquals(Map.of("hit", 1), role.call("pay", Map.of("amount", 5)));
            assertEquals(Map.of("hit", 2), role.call("pay", Map.of("amount", 6)));
            assertEquals(Map.of("hit", 3), role.call("read", Map.of("amount", 5)));
            assertEquals(Map.of("hit", 3), role.call("read", Map.of("amount", 5)));
            assertEquals(3, server.seen.size());
            // The key is sent on state-changing methods only; it is the hash of the input.
            assertEquals(IdempotencyKey.derive(KeyStrategy.HASH_INPUT, Map.of("amount", 5), "pay"),
                    server.seen.get(0).headers().getFirst("Idempotency-Key"));
            // Request 2 is the GET read, which carries no Idempotency-Key even though its repeat
            // was deduplicated.
            assertNull(server.seen.get(2).headers().getFirst("Idempotency-Key"));
        }
    }

    @Test
    void declaredWebServiceActionChatsAndRunsOnceThroughTheAgentsPostgresStore() throws Exception {
        PGSimpleDataSource ds = dataSource();
        // Dashes are removed because they are not allowed in unquoted SQL identifiers; the random
        // suffix keeps runs apart.
        String table = "idem_" + UUID.randomUUID().toString().replace("-", "");
        PostgresIdempotencyStore store = new PostgresIdempotencyStore(ds, table);
        // The table must exist before the agent's first idempotent call writes to it.
        store.createTableIfMissing();
        Agent agent = AgentBuilder.create().id("order-agent").role(new OrderDesk())
                .llm(LLMClientProvider.discover().orElseThrow().create("llama3.2", null, 0.0f, null, null))
                .idempotencyStore(store)
                .principal(ChatExample.principal("order-agent"))
                .authorityScope(AuthorityScope.unrestricted(Duration.ofHours(1)))
                .build();
        try (LoopbackHttpServer server = new LoopbackHttpServer()) {
            int port = URI.create(server.url("/")).getPort();
            // The chat sends the single real request; its reply is expected to include the
            // server's "hit" answer.
            String reply = agent.chat("Please use order with item=tea port=" + port);
            assertTrue(reply.contains("hit"), reply);
            // A direct call with the same item and port returns the chat call's stored result, so
            // the server still sees one request and the store holds one row.
            assertEquals(Map.of("hit", 1), agent.executeAction("order", Map.of("item", "tea", "port", port)));

            assertEquals(1, server.seen.size());
            // Only the path is compared; the port placeholder went into the authority.
            assertEquals("/orders", server.seen.get(0).uri());
            assertTrue(server.seen.get(0).body().contains("\"item\":\"tea\""), server.seen.get(0).body());
            assertEquals(1, store.size());
        } finally {
            agent.stop();
            try (Connection c = ds.getConnection()) {
                // Dropped in finally so the random table is removed even if an assertion failed.
                c.createStatement().execute("DROP TABLE " + table);
            }
        }
    }

    @Test
    void postgresStoreKeepsHitsExpiresAndLetsAnOverlappingCallRun() throws Exception {
        PGSimpleDataSource ds = dataSource();
        String table = "idem_" + UUID.randomUUID().toString().replace("-", "");
        PostgresIdempotencyStore store = new PostgresIdempotencyStore(ds, table);
        store.createTableIfMissing();
        try {
            // assertStoreRules ends with a sleep past the TTL, so size counts no live rows, while
            // purgeExpired still finds and deletes the one expired row left by the third run.
            assertStoreRules(store);
            assertEquals(0, store.size());
            assertEquals(1, store.purgeExpired());
        } finally {
            try (Connection c = ds.getConnection()) {
                c.createStatement().execute("DROP TABLE " + table);
            }
        }
    }

    @Test
    void redisStoreKeepsHitsExpiresAndLetsAnOverlappingCallRun() throws Exception {
        try (RedisClient redis = RedisClient.create(env("ZV_REDIS_HOST", "127.0.0.1"),
                Integer.parseInt(env("ZV_REDIS_PORT", "6379")))) {
            String prefix = "zv-test:" + UUID.randomUUID() + ":";
            assertStoreRules(new RedisIdempotencyStore(redis, prefix));
            // After that final sleep, Redis is expected to have expired every key under the
            // prefix.
            assertTrue(redis.keys(prefix + "*").isEmpty(), "expired entries are gone from Redis");
        }
    }

    private static PGSimpleDataSource dataSource() {
        // Only URL and user are set, with no password.
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setURL(env("ZV_PG_URL", "jdbc:postgresql://127.0.0.1:5432/postgres"));
        ds.setUser(env("ZV_PG_USER", "postgres"));
        return ds;
    }

    /**
     * Through the tool dispatcher: a repeat is a hit; a call overlapping a running first call is
     * not held back (there is no in-flight lock), and the first call's later write wins; after
     * the one-second TTL the tool runs again.
     */
    private static void assertStoreRules(IdempotencyStore store) throws Exception {
        Bookings bookings = new Bookings();
        bookings.holdFirstRun = new CountDownLatch(1);
        // The dispatcher takes a registry holding only bookings, plus an ObjectMapper and the
        // store under test.
        var dispatcher = new ToolMethodDispatcher(new ToolMethodRegistry(List.of(bookings), List.of()),
                new ObjectMapper(), store);
        // The first call runs on another thread and blocks in book until holdFirstRun is released.
        var first = CompletableFuture.supplyAsync(() -> {
            try {
                return dispatcher.dispatch("book", Map.of("room", 3));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Waits until run 1 is inside book before making the overlapping call.
        bookings.firstRunStarted.await();
        // No result is stored yet, so the overlapping call runs book itself (run 2) and stores its
        // answer.
        assertEquals("booking 2 of room 3", dispatcher.dispatch("book", Map.of("room", 3)));
        bookings.holdFirstRun.countDown();
        // Releasing the latch lets run 1 finish; its write comes after run 2's.
        assertEquals("booking 1 of room 3", first.get());
        // The stored answer is now run 1's, because the later write replaced run 2's.
        assertEquals("booking 1 of room 3", dispatcher.dispatch("book", Map.of("room", 3)));
        assertEquals(2, bookings.runs.get());

        // Sleeping past the one-second TTL makes the entry lapse, so book runs a third time.
        Thread.sleep(1300);
        assertEquals("booking 3 of room 3", dispatcher.dispatch("book", Map.of("room", 3)));
        // Lets the third entry expire too, for the callers' checks on size, purge and Redis keys.
        Thread.sleep(1300);
    }
}
