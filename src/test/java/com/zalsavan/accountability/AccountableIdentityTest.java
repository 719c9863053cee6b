/*
 * Tests the accountability pieces end to end. An agent wired with a RecordingLiabilitySink records
 * its acts, failed ones included, and an InMemoryReputationLedger built on that sink turns them
 * into a score. An AuthorityScope bounds action types, targets and lifetime. LocalIdentityProvider
 * issues principals from descriptors and signs and verifies them. The no-op PaymentBroker quotes
 * free and settles a quote once. Each test builds its own objects, so no state passes between
 * tests.
 */
package com.zalsavan.accountability;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.enums.ActionType;
import com.zalsavan.example.ChatExample;
import com.zalsavan.identity.AgentDescriptor;
import com.zalsavan.identity.AgentPrincipal;
import com.zalsavan.identity.LocalIdentityProvider;
import com.zalsavan.payment.PaymentBroker;
import com.zalsavan.payment.Quote;
import com.zalsavan.payment.Service;
import com.zalsavan.payment.Settlement;
import com.zalsavan.stubs.StandInLLMClient;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class AccountableIdentityTest {

    @Test
    void actsAreRecordedScoredAndReadBack() {
        RecordingLiabilitySink sink = new RecordingLiabilitySink();
        AgentPrincipal principal = ChatExample.principal("accountable");
        Agent agent = AgentBuilder.create().id("accountable").llm(new StandInLLMClient())
            .role(ChatExample.multiplierRole()).principal(principal).liabilitySink(sink)
            .authorityScope(AuthorityScope.unrestricted(Duration.ofMinutes(5))).build();
        try {
            assertEquals(42.0, agent.executeAction("multiply", Map.of("x", 6, "y", 7)));
            // "six" cannot be coerced to a number, so this call fails, but it must still leave a
            // record whose outcome begins with "ERROR".
            assertThrows(RuntimeException.class, () -> agent.executeAction("multiply", Map.of("x", "six", "y", 7)));
        } finally {
            // Stopping in finally releases the agent even when an assertion above fails.
            agent.stop();
        }
        // Records are looked up by the principal's id, not by the builder id "accountable". The
        // first is the successful multiply and the last is the failed one.
        List<AgentLiabilityRecord> records = sink.query(AuditQuery.builder().agentId(principal.id()).build()).toList();
        assertEquals("multiply", records.get(0).action().name());
        assertFalse(records.get(0).outcome().orElseThrow().startsWith("ERROR"));
        assertTrue(records.get(records.size() - 1).outcome().orElseThrow().startsWith("ERROR"));
        // The expected score is one success over all records. With the two records here, 1.0 / 2
        // gives 0.5.
        ReputationScore score = new InMemoryReputationLedger(sink).scoreOf(principal.id());
        assertEquals(records.size(), score.recordCount());
        assertEquals(1.0 / records.size(), score.score(), 1e-9);
        // An id with no records scores a full 1.0.
        assertEquals(1.0, new InMemoryReputationLedger(sink).scoreOf("someone-else").score());
    }

    @Test
    void authorityScopeBoundsActionsTargetsAndTime() {
        // Only LOCAL actions and the target "crm" are allowed, with no spend limit. The lifetime
        // is one minute but the scope was issued two minutes ago, so it is already expired.
        AuthorityScope scope = new AuthorityScope(Set.of(ActionType.LOCAL), Set.of("crm"), Optional.empty(),
            Duration.ofMinutes(1), Instant.now().minus(Duration.ofMinutes(2)));
        assertTrue(scope.permits(ActionType.LOCAL));
        assertFalse(scope.permits(ActionType.WEB_SERVICE));
        assertFalse(scope.permitsTarget("billing"));
        assertTrue(scope.isExpired(Instant.now()));
        // This combination of null sets, a zero limit and a null lifetime is refused with
        // IllegalArgumentException rather than a null-pointer failure.
        assertThrows(IllegalArgumentException.class, () -> new AuthorityScope(null, null,
            Optional.of(BigDecimal.ZERO), null, Instant.now()));
    }

    @Test
    void identityProviderSignsVerifiesAndReissuesBySameBehaviour() {
        LocalIdentityProvider provider = new LocalIdentityProvider();
        AgentDescriptor spec = new AgentDescriptor("A", "prompt", List.of("t"), "m", Optional.empty(), Map.of());
        AgentPrincipal principal = provider.issue(spec);
        // Issuing an equal descriptor again returns the same instance. Changing only the prompt
        // yields a different id, so the id follows the descriptor's content.
        assertSame(principal, provider.issue(spec));
        assertNotEquals(principal.id(), provider.issue(new AgentDescriptor("A", "other prompt", List.of("t"), "m",
            Optional.empty(), Map.of())).id());
        byte[] signature = provider.sign(principal);
        assertEquals(Optional.of(principal), provider.verify(principal.id(), signature));
        // Flipping one bit of the signature must make verification come back empty.
        signature[0] ^= 1;
        assertTrue(provider.verify(principal.id(), signature).isEmpty());
    }

    @Test
    void noOpBrokerQuotesFreeAndSettlesOnce() {
        PaymentBroker broker = PaymentBroker.noOp();
        Quote quote = broker.quote(ChatExample.principal("payer"), ChatExample.principal("payee"),
            new Service("lookup", "call", BigDecimal.ONE, Optional.empty(), Map.of()));
        // A signum of 0 means the quoted price is zero, whatever value the Service itself carries.
        assertEquals(0, quote.priceUSD().signum());
        assertInstanceOf(Settlement.Settled.class, broker.settle(quote));
        // A second settlement of the same quote reports AlreadySettled instead of paying again.
        assertInstanceOf(Settlement.AlreadySettled.class, broker.settle(quote));
    }
}
