/*
 * Tests how failures are handled at several levels. At the action level, agents built from
 * annotated roles are checked for retry policies with abort lists, cancellation, circuit breakers,
 * rate limits, health degradation, dead-lettering and agent restart. The retry utility, resilience
 * manager, executor and strategy builder are then checked directly for backoff, attempt counting,
 * thresholds, fallbacks and timeouts. A cancellation token is checked for callback rules. An
 * interrupt service is checked for pausing a request until a human answer arrives on another
 * thread, times out or is cancelled.
 */
package com.zalsavan.resilience;

import com.zalsavan.accountability.RecordingLiabilitySink;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.resilience.AgentResilienceManager;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.AgentSpec;
import com.zalsavan.annotations.LLMSpec;
import com.zalsavan.annotations.Resilience;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.ToolParam;
import com.zalsavan.example.ChatExample;
import com.zalsavan.exceptions.ActionExecutionException;
import com.zalsavan.exceptions.RateLimitException;
import com.zalsavan.hooks.events.AgentState;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.resilience.dlq.DeadLetterEntry;
import com.zalsavan.resilience.recovery.AgentHealthState;
import com.zalsavan.resilience.recovery.AgentRestartPolicy;
import com.zalsavan.resilience.recovery.RecoveryDecision;
import com.zalsavan.roles.Role;
import com.zalsavan.utils.RetryUtils;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class FailureHandlingTest {

    /**
     * A static counter, so the count covers every call to fetch within the class; only the
     * dead-letter test reads it.
     */
    static final AtomicInteger FETCHES = new AtomicInteger();

    /**
     * Its one action counts each call and then always throws IOException, so every attempt fails.
     */
    @RoleSpec(name = "fetcher")
    public static class FetcherRole extends Role {
        @Override public RoleIdentity getIdentity() { return new RoleIdentity("fetcher", "Fetch pages", "web"); }

        @ActionSpec(description = "Fetches a page")
        public String fetch(@ToolParam(description = "page url") String url) throws IOException {
            FETCHES.incrementAndGet();
            throw new IOException("unreachable: " + url);
        }
    }

    /**
     * Allows up to three attempts 5 ms apart with jitter 0, so delays are fixed. The agent
     * degrades after one failed operation and restarts after two.
     */
    @AgentSpec(name = "fragile", llm = @LLMSpec(provider = LLMSpec.Provider.OLLAMA, model = "llama3.2"))
    public static class FragileAgent extends Agent {
        FragileAgent() { super("fragile", null, null, ChatExample.accountableExecutor("fragile")); }
        @Override protected List<Role> getRoles() { return List.of(new FetcherRole()); }
        @Override protected RetryPolicy getDefaultRetryPolicy() {
            return RetryPolicy.builder().maxAttempts(3).initialBackoff(Duration.ofMillis(5)).jitterFactor(0).build();
        }
        @Override protected AgentRestartPolicy getAgentRestartPolicy() {
            return AgentRestartPolicy.builder().degradeThreshold(1).restartThreshold(2).build();
        }
    }

    /**
     * One counter per action lets the tests see how often each body actually ran, apart from
     * retries refused by the agent.
     */
    @RoleSpec(name = "gateway")
    public static class GatewayRole extends Role {
        final AtomicInteger checks = new AtomicInteger();
        final AtomicInteger probes = new AtomicInteger();
        final AtomicInteger quotes = new AtomicInteger();

        @Override public RoleIdentity getIdentity() { return new RoleIdentity("gateway", "Reach services", "web"); }

        @ActionSpec(description = "Checks a number")
        public String check(@ToolParam(description = "number") long n) {
            checks.incrementAndGet();
            if (n < 0) throw new IllegalArgumentException("negative: " + n);
            if (n == 0) throw new java.util.concurrent.CancellationException("stopped");
            throw new IllegalStateException("busy");
        }

        /**
         * The breaker opens after two failures; the body always fails.
         */
        @ActionSpec(description = "Probes a failing service")
        @Resilience(circuitBreaker = @Resilience.CircuitBreaker(enabled = true, failureThreshold = 2))
        public String probe() {
            probes.incrementAndGet();
            throw new IllegalStateException("service down");
        }

        /**
         * Two requests are allowed per 60-second window.
         */
        @ActionSpec(description = "Quotes a price")
        @Resilience(rateLimit = @Resilience.RateLimit(enabled = true, maxRequests = 2, windowMs = 60_000))
        public String quote() {
            return "quote " + quotes.incrementAndGet();
        }
    }

    /**
     * Three attempts 1 ms apart that stop at once on IllegalArgumentException. The agent degrades
     * after two failures, and the restart threshold of 10 is never reached in these tests.
     */
    @AgentSpec(name = "gateway", llm = @LLMSpec(provider = LLMSpec.Provider.OLLAMA, model = "llama3.2"))
    public static class GatewayAgent extends Agent {
        final GatewayRole role = new GatewayRole();
        final RecordingLiabilitySink sink;

        /**
         * The executor is built by a static method because the constructor cannot use instance
         * state before super returns; the same sink is kept to read records back.
         */
        GatewayAgent(RecordingLiabilitySink sink) { super("gateway", null, null, executor(sink)); this.sink = sink; }
        static com.zalsavan.actions.ActionExecutor executor(RecordingLiabilitySink sink) {
            var executor = ChatExample.accountableExecutor("gateway");
            executor.setLiabilitySink(sink);
            return executor;
        }
        @Override protected List<Role> getRoles() { return List.of(role); }
        @Override protected RetryPolicy getDefaultRetryPolicy() {
            return RetryPolicy.builder().maxAttempts(3).initialBackoff(Duration.ofMillis(1)).jitterFactor(0)
                .abortOn(IllegalArgumentException.class).build();
        }
        @Override protected AgentRestartPolicy getAgentRestartPolicy() {
            return AgentRestartPolicy.builder().degradeThreshold(2).restartThreshold(10).build();
        }
        /**
         * Counts the liability records whose action name matches, which includes refused calls
         * whose body never ran.
         */
        long recordsOf(String action) {
            return sink.records().stream().filter(r -> r.action().name().equals(action)).count();
        }
    }

    /**
     * Covers four cases in turn. A missing "n" is refused once with no body call. n=-1 runs the
     * body once because of abortOn. n=0 propagates the cancellation unchanged after one call. n=1
     * runs three attempts, taking the count from 2 to 5.
     */
    @Test
    void refusalsAbortListAndCancellationEndTheRetriesOfAnAction() {
        GatewayAgent agent = new GatewayAgent(new RecordingLiabilitySink());
        try {
            assertThrows(ActionExecutionException.class, () -> agent.executeAction("check", Map.of()));
            assertEquals(1, agent.recordsOf("check"), "a missing parameter is refused once");
            assertThrows(ActionExecutionException.class, () -> agent.executeAction("check", Map.of("n", -1)));
            assertEquals(1, agent.role.checks.get(), "abortOn matches the body's exception");
            assertThrows(java.util.concurrent.CancellationException.class,
                () -> agent.executeAction("check", Map.of("n", 0)));
            assertEquals(2, agent.role.checks.get(), "a cancelled body is not run again");
            assertThrows(ActionExecutionException.class, () -> agent.executeAction("check", Map.of("n", 1)));
            assertEquals(5, agent.role.checks.get(), "other body failures are retried");
        } finally {
            agent.stop();
        }
    }

    @Test
    void circuitBreakerAndRateLimitOfAnActionApply() {
        GatewayAgent agent = new GatewayAgent(new RecordingLiabilitySink());
        try {
            // The count stays at 2 across all three calls and any retries, so once two failures
            // open the breaker the body never runs again.
            for (int i = 0; i < 3; i++) {
                assertThrows(RuntimeException.class, () -> agent.executeAction("probe", Map.of()));
            }
            assertEquals(2, agent.role.probes.get(), "the open breaker keeps the body from running");
            assertEquals("quote 1", agent.executeAction("quote", Map.of()));
            assertEquals("quote 2", agent.executeAction("quote", Map.of()));
            // The third call inside the 60-second window is refused before the body runs, so the
            // counter stays at 2.
            assertThrows(RateLimitException.class, () -> agent.executeAction("quote", Map.of()));
            assertEquals(2, agent.role.quotes.get());
        } finally {
            agent.stop();
        }
    }

    @Test
    void toolFailuresDegradeTheAgentsHealthUntilASuccess() {
        GatewayAgent agent = new GatewayAgent(new RecordingLiabilitySink());
        try {
            assertThrows(ActionExecutionException.class, () -> agent.executeAction("check", Map.of("n", -1)));
            assertEquals(AgentHealthState.HEALTHY, agent.getHealthState());
            assertThrows(ActionExecutionException.class, () -> agent.executeAction("check", Map.of("n", -2)));
            assertEquals(AgentHealthState.DEGRADED, agent.getHealthState());
            assertEquals("quote 1", agent.executeAction("quote", Map.of()));
            assertEquals(AgentHealthState.HEALTHY, agent.getHealthState());
        } finally {
            agent.stop();
        }
    }

    @Test
    void failingToolIsRetriedDeadLetteredAndTheAgentRestarts() {
        FragileAgent agent = new FragileAgent();
        try {
            // The reply is expected to contain the tool's error text rather than the chat
            // throwing.
            String answer = agent.chat("Please use fetch with url=http://x.invalid");
            assertTrue(answer.contains("unreachable"), answer);
            // Three calls match maxAttempts 3. The dead-letter id is the agent name joined to the
            // action name by a colon, and it records all three attempts.
            assertEquals(3, FETCHES.get());
            AgentResilienceManager resilience = agent.getResilienceManager();
            DeadLetterEntry dead = resilience.getDeadLetterQueue().getEntries().get(0);
            assertEquals("fragile:fetch", dead.getOperationId());
            assertEquals(3, dead.getAttempts());
            // One failed operation already meets the degrade threshold of 1, so the manager is in
            // cooldown.
            assertTrue(resilience.isInCooldown());

            // A second failed operation reaches the restart threshold of 2. After the restart the
            // agent is running again with a new resilience manager whose failure count starts at
            // 0.
            agent.chat("Please use fetch with url=http://y.invalid");
            assertEquals(AgentState.RUNNING, agent.getState());
            assertNotSame(resilience, agent.getResilienceManager(), "restart rebuilds the resilience state");
            assertEquals(0, agent.getResilienceManager().getFailedOperationCount());
        } finally {
            agent.stop();
        }
    }

    @Test
    void retryFollowsThePolicyAndBacksOff() throws Exception {
        RetryPolicy policy = RetryPolicy.builder().maxAttempts(4).initialBackoff(Duration.ofMillis(100))
            .maxBackoff(Duration.ofMillis(300)).multiplier(2.0).jitterFactor(0).retryOn(IOException.class).build();
        // Each delay doubles but is capped: 100 ms becomes 200 ms, and 200 ms would become 400 ms
        // but is held at 300 ms.
        assertEquals(Duration.ofMillis(200), policy.nextDelay(Duration.ofMillis(100)));
        assertEquals(Duration.ofMillis(300), policy.nextDelay(Duration.ofMillis(200)), "capped at maxBackoff");

        AtomicInteger calls = new AtomicInteger();
        RetryPolicy fast = RetryPolicy.builder().maxAttempts(3).initialBackoff(Duration.ofMillis(1)).jitterFactor(0)
            .retryOn(IOException.class).build();
        // Two IOExceptions and then a success take exactly the three allowed attempts.
        assertEquals("ok", RetryUtils.executeWithRetry(() -> {
            if (calls.incrementAndGet() < 3) throw new IOException("flaky");
            return "ok";
        }, fast, "op"));
        calls.set(0);
        assertThrows(IOException.class, () -> RetryUtils.executeWithRetry(() -> {
            calls.incrementAndGet(); throw new IOException("down"); }, fast, "op"));
        assertEquals(3, calls.get(), "maxAttempts counts every call");
        calls.set(0);
        // IllegalStateException is not on the retryOn list, and a cancellation is not retried even
        // though that policy lists no exceptions, so the two calls make one attempt each.
        assertThrows(IllegalStateException.class, () -> RetryUtils.executeWithRetry(() -> {
            calls.incrementAndGet(); throw new IllegalStateException("bug"); }, fast, "op"));
        assertThrows(com.zalsavan.cancellation.CancellationException.class, () -> RetryUtils.executeWithRetry(() -> {
            calls.incrementAndGet(); throw new com.zalsavan.cancellation.CancellationException("stop"); },
            RetryPolicy.builder().maxAttempts(3).initialBackoff(Duration.ofMillis(1)).build(), "op"));
        assertEquals(2, calls.get(), "an exception off the retry list, and a cancellation, run once");

        calls.set(0);
        // This overload counts retries rather than attempts: maxRetries 2 gives 1 + 2 = 3 calls.
        assertThrows(IOException.class, () -> com.zalsavan.utils.RetryUtils.executeWithRetry(() -> {
            calls.incrementAndGet(); throw new IOException("x"); }, 2, Duration.ofMillis(1), e -> true, "op"));
        assertEquals(3, calls.get(), "maxRetries counts the retries after the first call");
    }

    @Test
    void resilienceManagerDegradesRestartsAndRecovers() throws Exception {
        // maxAttempts 1 makes each execute a single call, so each failure counts once toward the
        // degrade threshold of 2 and the restart threshold of 3.
        AgentResilienceManager manager = AgentResilienceManager.builder().agentId("a")
            .retryPolicy(RetryPolicy.builder().maxAttempts(1).build())
            .restartPolicy(AgentRestartPolicy.builder().degradeThreshold(2).restartThreshold(3).build()).build();
        java.util.concurrent.Callable<String> failing = () -> { throw new IOException("down"); };
        assertThrows(IOException.class, () -> manager.execute("op", failing));
        assertTrue(manager.isHealthy());
        assertThrows(IOException.class, () -> manager.execute("op", failing));
        assertTrue(manager.isDegraded());
        // A third failure reported directly reaches the restart threshold, which gives a RESTART
        // decision and the RECOVERING state. Only two dead-letter entries exist after the three
        // failures.
        assertEquals(RecoveryDecision.Action.RESTART, manager.handleFailure("op", new IOException("again")).action());
        assertEquals(AgentHealthState.RECOVERING, manager.getHealthState());
        assertEquals(2, manager.getDeadLetterQueue().getEntries("op").size());

        // The fallback handles IOException only. Its result is returned in place of the error, and
        // the failed-operation count stays at 2.
        FallbackStrategy<String> cached = new FallbackStrategy<>() {
            public boolean supports(Exception e) { return e instanceof IOException; }
            public String fallback(Exception e) { return "cached"; }
        };
        assertEquals("cached", manager.execute("op", failing, null, cached));
        assertEquals(2, manager.getFailedOperationCount(), "a fallback result is not dead-lettered");
        // One success moves the manager from RECOVERING back to healthy.
        assertEquals("fresh", manager.execute("op", () -> "fresh"));
        assertTrue(manager.isHealthy());
        // A degrade threshold above the restart threshold is rejected when the policy is built.
        assertThrows(IllegalArgumentException.class,
            () -> AgentRestartPolicy.builder().degradeThreshold(3).restartThreshold(2).build());

        ResilienceExecutor executor = new ResilienceExecutor();
        // The operation sleeps 2000 ms, far past the timeout of 50, and with a single attempt the
        // executor throws its TimeoutException.
        assertThrows(com.zalsavan.exceptions.TimeoutException.class, () -> executor.execute(ResilienceRequest.<String>builder()
            .operationId("slow").retryPolicy(RetryPolicy.builder().maxAttempts(1).build()).timeout(50)
            .operation(() -> { Thread.sleep(2000); return "late"; }).build()));
    }

    @Test
    void circuitBreakerOpensFailsFastAndHalfOpensAfterReset() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The breaker opens after two failures and allows a call again 200 ms after opening.
        com.zalsavan.spi.ResilienceStrategy breaker = com.zalsavan.spi.ResilienceStrategy.builder()
            .circuitBreaker(2, Duration.ofMillis(200)).build();
        java.util.concurrent.Callable<String> down = () -> { calls.incrementAndGet(); throw new IOException("down"); };
        assertThrows(IOException.class, () -> breaker.execute(down));
        assertTrue(breaker.isHealthy());
        assertThrows(IOException.class, () -> breaker.execute(down));
        assertFalse(breaker.isHealthy());
        // While the circuit is open, the call fails with the library's own exception and the
        // operation is not run.
        assertThrows(com.zalsavan.exceptions.ZalsaVanException.class, () -> breaker.execute(down));
        assertEquals(2, calls.get(), "an open circuit does not call the operation");
        // Waiting 250 ms passes the 200 ms reset, so the next call is let through, and its success
        // makes the breaker healthy again.
        Thread.sleep(250);
        assertEquals("up", breaker.execute(() -> "up"));
        assertTrue(breaker.isHealthy());

        // Each attempt sleeps 1000 ms against a 50 ms timeout, so every retry times out and the
        // fallback value is returned.
        com.zalsavan.spi.ResilienceStrategy guarded = com.zalsavan.spi.ResilienceStrategy.builder()
            .retry(2, Duration.ofMillis(1)).timeout(Duration.ofMillis(50)).fallback(() -> "fallback").build();
        assertEquals("fallback", guarded.execute(() -> { Thread.sleep(1000); return "late"; }));
    }

    @Test
    void timeoutPolicyAndCancellationToken() {
        // Only the tool-call limit is replaced; the LLM limit keeps its default of 60 seconds, and
        // a negative duration is rejected at build time.
        com.zalsavan.timeout.TimeoutPolicy policy = com.zalsavan.timeout.TimeoutPolicy.defaults().toBuilder()
            .toolCall(com.zalsavan.timeout.TimeoutPolicy.UNBOUNDED).build();
        assertTrue(policy.isUnbounded(com.zalsavan.timeout.TimeoutPolicy.Category.TOOL_CALL));
        assertEquals(Duration.ofSeconds(60), policy.get(com.zalsavan.timeout.TimeoutPolicy.Category.LLM_CALL));
        assertThrows(IllegalArgumentException.class,
            () -> com.zalsavan.timeout.TimeoutPolicy.builder().llmCall(Duration.ofSeconds(-1)).build());

        // The throwing callback sits between two counting ones. throwIfCancelled does nothing
        // before cancel. The first cancel runs all three callbacks, and the failure does not stop
        // the third. The second cancel changes neither the reason nor the count. A callback added
        // later runs at once, and none() cannot be cancelled.
        var token = com.zalsavan.cancellation.CancellationToken.create();
        AtomicInteger fired = new AtomicInteger();
        token.onCancel(fired::incrementAndGet);
        token.onCancel(() -> { throw new IllegalStateException("a bad callback does not stop the others"); });
        token.onCancel(fired::incrementAndGet);
        token.throwIfCancelled();
        token.cancel("user pressed stop");
        token.cancel("second reason is ignored");
        assertEquals(2, fired.get());
        assertEquals("user pressed stop", token.reason().orElseThrow());
        token.onCancel(fired::incrementAndGet);
        assertEquals(3, fired.get(), "a callback added after cancel runs at once");
        var thrown = assertThrows(com.zalsavan.cancellation.CancellationException.class, token::throwIfCancelled);
        assertTrue(thrown.getMessage().contains("user pressed stop"));
        com.zalsavan.cancellation.CancellationToken.none().cancel("ignored");
        assertFalse(com.zalsavan.cancellation.CancellationToken.none().isCancelled());
    }

    @Test
    void interruptPausesForHumanInputAndResumes() throws Exception {
        // The reference lets the handler reach the service it is passed to before the constructor
        // returns.
        var service = new java.util.concurrent.atomic.AtomicReference<com.zalsavan.security.approval.InterruptService>();
        service.set(new com.zalsavan.security.approval.InterruptService(request ->
            // The human answers on another thread while the agent's thread waits.
            Thread.ofVirtual().start(() -> {
                assertTrue(service.get().isPending(request.interruptId()));
                service.get().resume(request.interruptId(), true, java.util.Map.of("answer", "ship it"));
            })));
        // Blocks the test thread for up to 5 seconds until the virtual thread resumes the request
        // with approval and a payload.
        var result = service.get().requestInterrupt(com.zalsavan.security.approval.InterruptReason.HUMAN_APPROVAL,
            java.util.Map.of("question", "deploy?"), Duration.ofSeconds(5));
        assertTrue(result.isApproved());
        assertEquals("ship it", result.getPayload().get("answer"));
        // After the first answer the id is no longer pending, so a second resume returns false.
        assertFalse(service.get().resume(result.getInterruptId(), true, null), "an answered interrupt resumes once");

        List<String> ids = new java.util.concurrent.CopyOnWriteArrayList<>();
        // This handler only records ids and never answers. The synchronous request times out after
        // 50 ms, and the asynchronous one stays pending as the single open request.
        var quiet = new com.zalsavan.security.approval.InterruptService(request -> ids.add(request.interruptId()));
        assertTrue(quiet.requestInterrupt(com.zalsavan.security.approval.InterruptReason.CONFIRMATION,
            java.util.Map.of(), Duration.ofMillis(50)).isTimedOut());
        var pending = quiet.requestInterruptAsync(com.zalsavan.security.approval.InterruptReason.UPLOAD_REQUIRED,
            java.util.Map.of(), Duration.ofSeconds(5));
        assertEquals(1, quiet.getPendingCount());
        // The second recorded id belongs to the asynchronous request. Cancelling it completes its
        // future with a cancelled result.
        assertTrue(quiet.cancel(ids.get(1)));
        assertTrue(pending.get(1, java.util.concurrent.TimeUnit.SECONDS).isCancelled());
    }
}
