/*
 * Checks the safeguards the agent applies around a role's actions: before and after hooks,
 * @Contract pre- and postconditions, input guardrails under each failure action, and the role's
 * output guardrail. It also covers authority scopes, @Security with no enforcer, single-use
 * approval tokens, retries, fallbacks, and audit records in a RecordingLiabilitySink. LedgerRole
 * logs into its own calls list, so tests can see hook order and whether an action body ran at all.
 * Each test makes a fresh role and agent, mostly through agent(...), and stops the agent in
 * finally.
 */
package com.zalsavan.actions;

import com.zalsavan.accountability.AuditQuery;
import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.accountability.RecordingLiabilitySink;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.annotations.*;
import com.zalsavan.example.ChatExample;
import com.zalsavan.exceptions.ActionExecutionException;
import com.zalsavan.exceptions.ApprovalRequiredException;
import com.zalsavan.guardrails.InputValidator;
import com.zalsavan.guardrails.OutputGuardrailConfig;
import com.zalsavan.guardrails.pii.PiiInputSanitizer;
import com.zalsavan.identity.AgentPrincipal;
import com.zalsavan.security.SecurityException;
import com.zalsavan.security.approval.ApprovalToken;
import com.zalsavan.security.approval.InMemoryApprovalTokenStore;
import com.zalsavan.enums.ActionType;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import com.zalsavan.llm.LLMClientProvider;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.roles.Role;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ActionSafeguardsTest {

    @RoleSpec(name = "ledger")
    public static class LedgerRole extends Role {
        /**
         * The hooks and pay, plus export, append here in the order they run. flaky and note do
         * not.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public RoleIdentity getIdentity() {
            return new RoleIdentity("ledger", "Keep the books", "accounts");
        }

        /**
         * pay returns double the amount, so 21 gives 42. The precondition turns away -5 before the
         * body runs.
         */
        @ActionSpec(description = "Pays an amount to an account")
        @Contract(preconditions = "amount > 0", postconditions = "result == amount * 2")
        public long pay(@ToolParam(description = "account") String account,
                        @ToolParam(description = "amount") long amount) {
            calls.add("pay " + account + " " + amount);
            return amount * 2;
        }

        /**
         * The hook logs the account as the caller gave it, then replaces it with upper case. The
         * expected log "before acme", "pay ACME 21" shows the changed ActionParams reach the
         * action.
         */
        @BeforeActionSpec("pay")
        public void beforePay(ActionParams params) {
            calls.add("before " + params.get("account"));
            params.put("account", ((String) params.get("account")).toUpperCase());
        }

        /**
         * The postcondition holds only for exact tens. 30 rounds to 30 and passes, while 35 rounds
         * to 30, which is less than 35, so it fails.
         */
        @ActionSpec(description = "Rounds an amount down to tens")
        @Contract(postconditions = "result >= amount")
        public long roundDown(@ToolParam(description = "amount") long amount) {
            return amount / 10 * 10;
        }

        /**
         * The (?i) flag makes the block case-insensitive, so both "DROP TABLE" and "drop table"
         * are refused.
         */
        @ActionSpec(description = "Files a note")
        @InputGuardrail(blockPatterns = "(?i)drop table")
        public String note(@ToolParam(description = "text") String text) {
            return "noted " + text;
        }

        @ActionSpec(description = "Files a note, masking personal data")
        @InputGuardrail(validators = NoPii.class, sanitizers = PiiInputSanitizer.class,
                        onFailure = InputGuardrail.FailureAction.SANITIZE)
        public String maskedNote(@ToolParam(description = "text") String text) {
            return "noted " + text;
        }

        /**
         * Under WARN the failing input reaches the action unchanged.
         */
        @ActionSpec(description = "Files a note, only warning on personal data")
        @InputGuardrail(validators = NoPii.class, onFailure = InputGuardrail.FailureAction.WARN)
        public String loggedNote(@ToolParam(description = "text") String text) {
            return "noted " + text;
        }

        /**
         * Under REVIEW a failing input is refused with a message that mentions review.
         */
        @ActionSpec(description = "Files a note, asking a human about personal data")
        @InputGuardrail(validators = NoPii.class, onFailure = InputGuardrail.FailureAction.REVIEW)
        public String reviewedNote(@ToolParam(description = "text") String text) {
            return "noted " + text;
        }

        /**
         * refund runs only with an approved token passed under "_approval_token".
         */
        @ActionSpec(description = "Refunds an account")
        @ApprovalRequired(reason = "moves money back")
        public String refund(@ToolParam(description = "account") String account) {
            return "refunded " + account;
        }

        /**
         * With no security enforcer configured, this action is refused before its body runs, so
         * "export" never lands in calls.
         */
        @ActionSpec(description = "Exports the books")
        @Security(sensitive = true)
        public String export() {
            calls.add("export");
            return "books";
        }

        /**
         * Counts attempts on the role instance, so the count carries across retries of one call.
         */
        int flakyCalls;

        /**
         * Attempts 1 and 2 throw and attempt 3 returns "ok after 3". A 1 ms backoff with no jitter
         * keeps the test quick.
         */
        @ActionSpec(description = "Fails twice, then answers")
        @Resilience(retry = @Resilience.Retry(maxAttempts = 3, backoffMs = 1, jitter = false))
        public String flaky() {
            if (++flakyCalls < 3) throw new IllegalStateException("busy");
            return "ok after " + flakyCalls;
        }

        @ActionSpec(description = "Always fails, has a fallback")
        @Fallback("cached")
        public String quote(@ToolParam(description = "symbol") String symbol) {
            throw new IllegalStateException("quote service down");
        }

        /**
         * Receives the action's own argument followed by the exception it threw. Symbol "ACME"
         * gives "cached ACME (quote service down)".
         */
        public String cached(String symbol, IllegalStateException failure) {
            return "cached " + symbol + " (" + failure.getMessage() + ")";
        }

        /**
         * As the tests show, action results have "SECRET" replaced with "[BLOCKED]" and email
         * addresses masked.
         */
        @Override
        public OutputGuardrailConfig getOutputGuardrailConfig() {
            return new OutputGuardrailConfig(0, List.of("SECRET"), true,
                InputGuardrail.FailureAction.SANITIZE, null, false);
        }

        /**
         * Logs the result, 42 for an amount of 21, and hands it back unchanged.
         */
        @AfterActionSpec("pay")
        public Object afterPay(ActionParams params, Object result) {
            calls.add("after " + result);
            return result;
        }
    }

    /** A user's validator: text is acceptable when it carries no personal data. */
    public static class NoPii implements InputValidator {
        /**
         * A value counts as valid only when sanitizing leaves it unchanged, meaning no personal
         * data was found.
         */
        @Override
        public boolean isValid(String value) {
            return new PiiInputSanitizer().sanitize(value).equals(value);
        }
    }

    /**
     * One principal is shared by all tests, and audit queries and approval tokens are keyed by its
     * id.
     */
    static final AgentPrincipal PRINCIPAL = ChatExample.principal("bookkeeper");

    /**
     * Builds an agent on the first discovered LLM client provider with model "llama3.2", an
     * unrestricted one-hour scope and the given sink.
     */
    static Agent agent(Role role, RecordingLiabilitySink sink) {
        return AgentBuilder.create()
            .id("bookkeeper")
            .llm(LLMClientProvider.discover().orElseThrow().create("llama3.2", null, 0.0f, null, null))
            .role(role)
            .principal(PRINCIPAL)
            .authorityScope(AuthorityScope.unrestricted(Duration.ofHours(1)))
            .liabilitySink(sink)
            .build();
    }

    @Test
    void actionRunsWithItsHooksContractAndAuditRecord() {
        LedgerRole role = new LedgerRole();
        RecordingLiabilitySink sink = new RecordingLiabilitySink();
        Agent agent = agent(role, sink);
        try {
            // The amount is passed as an Integer and coerced to long. The result is read through
            // Number so the test does not depend on its boxed type.
            Object result = agent.executeAction("pay", Map.of("account", "acme", "amount", 21));
            assertEquals(42L, ((Number) result).longValue());
            assertEquals(List.of("before acme", "pay ACME 21", "after 42"), role.calls);
            // Calling through the role name runs the same pipeline: 10 gives 20.
            assertEquals(20L, ((Number) agent.executeActionOnRole("ledger", "pay",
                Map.of("account", "b", "amount", 10))).longValue());
            var records = sink.query(AuditQuery.builder().agentId(PRINCIPAL.id()).build()).toList();
            // Two pay calls give exactly two records for this principal.
            assertEquals(2, records.size());
            assertEquals("pay", records.get(0).action().name());
            assertTrue(records.get(0).outcome().isPresent());
        } finally {
            agent.stop();
        }
    }

    @Test
    void parametersAndContractsAreChecked() {
        Agent agent = agent(new LedgerRole(), new RecordingLiabilitySink());
        try {
            // Leaving out a required parameter fails with a message that names it.
            var missing = assertThrows(ActionExecutionException.class,
                () -> agent.executeAction("pay", Map.of("account", "acme")));
            assertTrue(missing.getMessage().contains("amount"), missing.getMessage());
            // A breach names the failed precondition expression in the message.
            var pre = assertThrows(ActionExecutionException.class,
                () -> agent.executeAction("pay", Map.of("account", "acme", "amount", -5)));
            assertTrue(pre.getMessage().contains("amount > 0"), pre.getMessage());
            assertEquals(30L, ((Number) agent.executeAction("roundDown", Map.of("amount", 30))).longValue());
            // 35 rounds to 30, which breaks "result >= amount".
            var post = assertThrows(ActionExecutionException.class,
                () -> agent.executeAction("roundDown", Map.of("amount", 35)));
            assertTrue(post.getMessage().contains("result >= amount"), post.getMessage());
        } finally {
            agent.stop();
        }
    }

    @Test
    void inputAndOutputGuardrailsRejectWarnSanitizeOrAskForReview() {
        Agent agent = agent(new LedgerRole(), new RecordingLiabilitySink());
        try {
            assertThrows(ActionExecutionException.class,
                () -> agent.executeAction("note", Map.of("text", "x; DROP TABLE users")));
            assertEquals("noted mail [REDACTED_EMAIL]",
                agent.executeAction("maskedNote", Map.of("text", "mail bob@example.com")));
            // WARN keeps the input; the role's output guardrail still masks it in the result
            assertEquals("noted mail [REDACTED_EMAIL]",
                agent.executeAction("loggedNote", Map.of("text", "mail bob@example.com")));
            var review = assertThrows(ActionExecutionException.class,
                () -> agent.executeAction("reviewedNote", Map.of("text", "mail bob@example.com")));
            assertTrue(review.getMessage().contains("review"), review.getMessage());
            // "SECRET plan" passes the input block pattern. The output guardrail then rewrites the
            // result to "noted [BLOCKED] plan".
            assertEquals("noted [BLOCKED] plan", agent.executeAction("note", Map.of("text", "SECRET plan")));
        } finally {
            agent.stop();
        }
    }

    @Test
    void authorityScopeDeniesActionsOutsideIt() {
        // The first scope allows only LLM actions, so note falls outside it. The second lasted one
        // second and was issued a minute ago. Both must raise SecurityException.
        for (AuthorityScope scope : List.of(
                new AuthorityScope(Set.of(ActionType.LLM), Set.of(), Optional.empty(), null, Instant.now()),
                new AuthorityScope(Set.of(), Set.of(), Optional.empty(), Duration.ofSeconds(1),
                    Instant.now().minusSeconds(60)))) {
            // Built here rather than through agent(...) so that each scope can be supplied, and no
            // liability sink is set.
            Agent agent = AgentBuilder.create().id("bookkeeper")
                .llm(LLMClientProvider.discover().orElseThrow().create("llama3.2", null, 0.0f, null, null))
                .role(new LedgerRole()).principal(PRINCIPAL).authorityScope(scope).build();
            try {
                assertThrows(SecurityException.class,
                    () -> agent.executeAction("note", Map.of("text", "hello")));
            } finally {
                agent.stop();
            }
        }
    }

    @Test
    void declaredSecurityIsNotDroppedWithoutAnEnforcer() {
        LedgerRole role = new LedgerRole();
        Agent agent = agent(role, new RecordingLiabilitySink());
        try {
            // The refusal names @Security, and the empty calls list proves export's body never
            // ran.
            var refused = assertThrows(SecurityException.class, () -> agent.executeAction("export", Map.of()));
            assertTrue(refused.getMessage().contains("@Security"), refused.getMessage());
            assertTrue(role.calls.isEmpty(), role.calls.toString());
        } finally {
            agent.stop();
        }
    }

    @Test
    void approvalRequiredUntilAnApprovedTokenComesAndOnlyOnce() {
        Agent agent = agent(new LedgerRole(), new RecordingLiabilitySink());
        InMemoryApprovalTokenStore store = new InMemoryApprovalTokenStore();
        try {
            // With no token, refund asks for approval.
            assertThrows(ApprovalRequiredException.class,
                () -> agent.executeAction("refund", Map.of("account", "acme")));
            ApprovalToken token = store.createToken(PRINCIPAL.id(), "refund", Duration.ofMinutes(5));
            Map<String, Object> withToken = Map.of("account", "acme", "_approval_token", token);
            // A created but unapproved token is still refused.
            assertThrows(ApprovalRequiredException.class, () -> agent.executeAction("refund", withToken));
            // A token approved for a different principal is refused, so a token must match the
            // calling principal.
            ApprovalToken other = store.createToken("someone-else", "refund", Duration.ofMinutes(5));
            store.approve(other.getTokenId(), "manager");
            assertThrows(ApprovalRequiredException.class, () -> agent.executeAction("refund",
                Map.of("account", "acme", "_approval_token", other)));
            // Once approved, the token works for exactly one call, and reusing it is refused.
            assertTrue(store.approve(token.getTokenId(), "manager"));
            assertEquals("refunded acme", agent.executeAction("refund", withToken));
            assertThrows(ApprovalRequiredException.class, () -> agent.executeAction("refund", withToken));
        } finally {
            agent.stop();
        }
    }

    @Test
    void resilienceRetriesThenFallsBackAndFailuresAreAudited() {
        LedgerRole role = new LedgerRole();
        RecordingLiabilitySink sink = new RecordingLiabilitySink();
        Agent agent = agent(role, sink);
        try {
            // flaky succeeds on its third attempt, within maxAttempts 3.
            assertEquals("ok after 3", agent.executeAction("flaky", Map.of()));
            assertEquals("cached ACME (quote service down)",
                agent.executeAction("quote", Map.of("symbol", "ACME")));
            // The block pattern fails this call. Its audit record's outcome then starts with
            // "ERROR: ActionExecutionException".
            assertThrows(RuntimeException.class, () -> agent.executeAction("note", Map.of("text", "drop table x")));
            var failed = sink.records().stream().filter(r -> r.action().name().equals("note")).findFirst().orElseThrow();
            assertTrue(failed.outcome().orElseThrow().startsWith("ERROR: ActionExecutionException"));
        } finally {
            agent.stop();
        }
    }
}
