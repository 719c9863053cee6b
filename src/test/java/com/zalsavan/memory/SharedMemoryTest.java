/*
 * Tests how agents' memory stores are shared, kept apart by namespace and fenced by tenant. The
 * first test grants two agents the same registry namespace and checks that each sees the other's
 * turns. It also checks that a namespaced store searches and merges several namespaces, and that a
 * tenant-aware store throws when it is reached under another tenant or with none active. The
 * second test checks that ungranted or revoked views throw, and that consolidating a tenant store
 * works with no tenant entered. Every agent comes from one helper and is stopped in a finally
 * block.
 */
package com.zalsavan.memory;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.context.TenantContext;
import com.zalsavan.example.ChatExample;
import com.zalsavan.llm.LLMClientProvider;
import com.zalsavan.roles.RoleBuilder;
import com.zalsavan.spi.TenantAware;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class SharedMemoryTest {

    /** A user's tenant-safe store: the marker asks the agent to guard it with the tenant check. */
    static class TenantNotes extends InMemoryStore implements TenantAware { }

    /**
     * Builds an agent over the discovered provider's llama3.2 client, with an hour of unrestricted
     * authority and the given tenant id and store. The tenant is null for the shared and
     * namespaced cases.
     */
    private static Agent agent(String id, String tenant, MemoryStore store) {
        return AgentBuilder.create().id(id)
            .llm(LLMClientProvider.discover().orElseThrow().create("llama3.2", null, 0.0f, null, null))
            .role(RoleBuilder.create().name("talker-" + id).goal("Talk").build())
            .principal(ChatExample.principal(id))
            .authorityScope(AuthorityScope.unrestricted(Duration.ofHours(1)))
            .tenantId(tenant).memoryStore(store).build();
    }

    /**
     * Keeps only each entry's content, in order, so the assertions compare text and ignore roles.
     */
    private static List<Object> contents(List<java.util.Map<String, Object>> history) {
        return history.stream().map(m -> m.get("content")).toList();
    }

    @Test
    void agentsShareGrantedNamespacesWhileTenantsAndNamespacesStayApart() {
        SharedMemoryRegistry registry = SharedMemoryRegistry.getInstance();
        registry.grantAccess("launch-team", "alice");
        registry.grantAccess("launch-team", "bob");
        SharedMemoryStore shared = registry.getOrCreate("launch-team");
        // Each agent gets its own view of one shared store, keyed by its id. A view works only
        // after a grant, as eve's refusal in the second test shows.
        Agent alice = agent("alice", null, shared.viewFor("alice"));
        Agent bob = agent("bob", null, shared.viewFor("bob"));
        // Carol's chats go to team:carol. Other namespaces are written explicitly below.
        NamespacedMemoryStore spaces = new NamespacedMemoryStore(MemoryNamespace.of("team", "carol"));
        Agent carol = agent("carol", null, spaces);
        Agent acme = agent("acme-bot", "acme", new TenantNotes());
        Agent globex = agent("globex-bot", "globex", new TenantNotes());
        try {
            alice.chat("the launch is on Friday");
            bob.chat("when is the launch?");
            // Bob's history starts with alice's two entries and holds four in all, so both views
            // write to one backing store.
            assertEquals(List.of("the launch is on Friday", "You said: the launch is on Friday",
                "when is the launch?", "You said: when is the launch?"), contents(bob.getAgentMemoryStore().getHistory()));
            assertEquals(Set.of("launch-team"), registry.namespacesGrantedTo("bob"));

            // Written straight into team:notes rather than through carol's chat, so carol's own
            // history below holds only her two entries.
            spaces.addMessage("team:notes", "user", "launch checklist ready");
            carol.chat("hello launch");
            assertEquals(List.of("hello launch", "You said: hello launch"), contents(carol.getAgentMemoryStore().getHistory()));
            // The search spans both namespaces, but only the note contains checklist.
            assertEquals(List.of("launch checklist ready"), spaces.search("checklist", 5, "team:notes", "team:carol"));
            // One note plus carol's two entries gives 3.
            assertEquals(3, spaces.getMergedHistory("team:notes", "team:carol").size());

            acme.chat("acme secret plan");
            // globex is the active tenant only inside this try-with-resources block.
            try (var t = TenantContext.enter("globex")) {
                globex.chat("globex note");
                assertEquals(List.of("globex note", "You said: globex note"), contents(globex.getConversationHistory()));
                // The acme agent's store, reached under the globex tenant, refuses before anything is read.
                assertThrows(IllegalStateException.class, () -> acme.getAgentMemoryStore().getHistory());
            }
            // With no tenant active, a direct write to the guarded store is refused. Yet the
            // agent's own getConversationHistory on the next line succeeds, as did acme.chat
            // above.
            assertThrows(IllegalStateException.class, () -> acme.getAgentMemoryStore().addMessage("user", "leak"));
            assertEquals(List.of("acme secret plan", "You said: acme secret plan"), contents(acme.getConversationHistory()));
        } finally {
            // The registry comes from a static getInstance, so the namespace is removed here to
            // keep its grants out of other tests.
            registry.remove("launch-team");
            for (Agent a : List.of(alice, bob, carol, acme, globex)) a.stop();
        }
    }

    @Test
    void ungrantedOrRevokedViewsAreRefusedAndTenantConsolidationRunsInTheAgentsTenant() {
        // Built directly rather than through the registry, over a plain in-memory store.
        SharedMemoryStore shared = new SharedMemoryStore(new InMemoryStore(), "ops");
        shared.grantAccess("dan");
        Agent eve = agent("eve", null, shared.viewFor("eve"));
        // eve holds a view but was never granted, so her first chat already throws.
        assertThrows(IllegalStateException.class, () -> eve.chat("let me in"));
        MemoryStore dan = shared.viewFor("dan");
        dan.addMessage("user", "rotate keys");
        // The revoke comes after dan's write. His view then refuses reads, but the message stays
        // in the backing store, so the store's own history still counts 1.
        shared.revokeAccess("dan");
        assertThrows(IllegalStateException.class, dan::getHistory);
        assertEquals(1, shared.getHistory().size());

        Agent acme = agent("acme-ops", "acme", new TenantNotes());
        try {
            acme.chat("first");
            try (var t = TenantContext.enter("acme")) {
                // These 30 writes plus the 2 entries from the first chat make 32 entries before
                // consolidation.
                for (int i = 0; i < 30; i++) acme.getAgentMemoryStore().addMessage("user", "step " + i);
            }
            // No tenant is active here: the pipeline enters the tenant it was built under.
            assertTrue(acme.getConsolidationPipeline().consolidate());
            // Consolidation leaves 11 of the 32 entries.
            assertEquals(11, acme.getConversationHistory().size());
        } finally {
            acme.stop();
        }
    }
}
