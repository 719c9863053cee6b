/*
 * Drives agents over AgentCommunicationManager: task requests, queries, contract-net rounds,
 * broadcast threads, failure replies, acknowledged delivery with retries, and parent–child
 * delegation. It also covers MessageBroker and SharedBlackboard. Each Worker plays one AdderRole,
 * whose add action does the work and whose message callbacks log what arrived. wire both registers
 * each worker with one manager and hands that manager back to the worker. The manager delivers
 * only to registered agents, and workers reply through getCommunicationManager, so both steps are
 * needed. Assertions read replies straight after sending, so the tests rely on delivery and
 * replies being complete when sendMessage returns.
 */
package com.zalsavan.communication;

import com.zalsavan.agents.Agent;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.AgentSpec;
import com.zalsavan.annotations.LLMSpec;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.ToolParam;
import com.zalsavan.example.ChatExample;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.protocols.annotations.MessageType;
import com.zalsavan.protocols.annotations.OnMessageReceived;
import com.zalsavan.roles.Role;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class AgentMessagingTest {

    @RoleSpec(name = "adder")
    public static class AdderRole extends Role {
        /**
         * Non-null entries are messages seen by onDirect; null entries mark award callbacks from
         * boss.
         */
        final List<AgentMessage> heard = new CopyOnWriteArrayList<>();
        /**
         * When set, onDirect acknowledges messages that carry a correlationId. The ack test clears
         * it to force timeouts.
         */
        volatile DefaultMessageAcknowledger acker;

        @Override public RoleIdentity getIdentity() { return new RoleIdentity("adder", "Add numbers", "math"); }

        @ActionSpec(description = "Adds two whole numbers")
        public long add(@ToolParam(description = "a") long a, @ToolParam(description = "b") long b) { return a + b; }

        /**
         * Handles direct messages at priority 5. The test expects it to see every message
         * delivered to the worker.
         */
        @OnMessageReceived(type = MessageType.DIRECT, priority = 5)
        void onDirect(AgentMessage m) {
            heard.add(m);
            Object cid = m.getSpec().get("correlationId");
            if (acker != null && cid != null) acker.acknowledge((String) cid, Map.of("by", m.getReceiverId()));
        }

        /**
         * Filtered to sender boss and type CNP.AWARD. It logs null so that its calls can be
         * counted apart from onDirect's.
         */
        @OnMessageReceived(fromAgent = "boss", messageType = "CNP.AWARD")
        void onAwardFromBoss(String sender, Map<String, Object> content) { heard.add(null); }
    }

    /** Bids on a call for proposals with its id length and runs the awarded task. */
    @AgentSpec(name = "worker", llm = @LLMSpec(provider = LLMSpec.Provider.OLLAMA, model = "llama3.2"))
    public static class Worker extends Agent {
        final AdderRole role = new AdderRole();
        public Worker(String id) { super(id, null, null, ChatExample.accountableExecutor(id)); }
        @Override protected List<Role> getRoles() { return List.of(role); }

        @Override
        protected void handleCNPMessage(AgentMessage m, CNPMessageType type) {
            AgentCommunicationManager comm = getCommunicationManager();
            switch (type) {
                case CFP -> comm.sendMessage(id(), m.getSenderId(), CNPMessageType.PROPOSAL, Map.of("bid", id().length()));
                case AWARD -> comm.sendMessage(id(), m.getSenderId(), CNPMessageType.RESULT,
                        Map.of("result", executeAction("add", m.getContent())));
                default -> { }
            }
        }
    }

    private static AgentCommunicationManager wire(Worker... workers) {
        AgentCommunicationManager comm = new AgentCommunicationManager();
        for (Worker w : workers) { comm.registerAgent(w); w.setCommunicationManager(comm); }
        return comm;
    }

    /**
     * Keeps only messages the sender itself sent, of the given type, out of its history. This
     * picks out replies from the requests that also appear there.
     */
    private static List<AgentMessage> from(AgentCommunicationManager comm, String sender, MessageTypeMarker type) {
        return comm.getMessageHistory(sender).stream()
                .filter(m -> m.getSenderId().equals(sender) && m.isType(type)).toList();
    }

    @Test
    void taskQueryAndContractNetRunOverTheCommunicationManager() {
        Worker w1 = new Worker("w1"), w22 = new Worker("w22");
        AgentCommunicationManager comm = wire(w1, w22);
        try {
            // A REQUEST names the action and its parameters. The worker replies with a RESPONSE
            // holding success and result: 2 + 40 = 42.
            comm.sendMessage("boss", "w1", TaskMessageType.REQUEST,
                    Map.of("action", "add", "parameters", Map.of("a", 2, "b", 40)));
            AgentMessage done = from(comm, "w1", TaskMessageType.RESPONSE).get(0);
            assertEquals(true, done.getContent().get("success"));
            assertEquals(42L, ((Number) done.getContent().get("result")).longValue());

            // An ASK is answered with an INFORM whose answer text contains the query.
            comm.sendMessage("boss", "w22", QueryMessageType.ASK, Map.of("query", "How are you?"));
            assertTrue(((String) from(comm, "w22", QueryMessageType.INFORM).get(0).getContent().get("answer"))
                    .contains("How are you?"));

            // The broadcast reaches both workers, and each sends exactly one proposal back to
            // boss.
            comm.broadcastMessage("boss", CNPMessageType.CFP, Map.of("task", "add"));
            List<AgentMessage> bids = comm.getConversation("boss", "w1").stream()
                    .filter(m -> m.isType(CNPMessageType.PROPOSAL)).toList();
            assertEquals(1, bids.size());
            assertEquals(1, from(comm, "w22", CNPMessageType.PROPOSAL).size());
            // The award's content becomes add's parameters, so the result is 1 + 2 = 3.
            comm.sendMessage("boss", "w1", CNPMessageType.AWARD, Map.of("a", 1, "b", 2));
            assertEquals(3L, ((Number) from(comm, "w1", CNPMessageType.RESULT).get(0).getContent().get("result")).longValue());

            // callbacks: DIRECT ones see every delivered message, the filtered one only the boss's award
            assertEquals(3, w1.role.heard.stream().filter(java.util.Objects::nonNull).count());
            // w1 directly received a REQUEST, a CFP and an AWARD, giving three non-null entries.
            // Only the award from boss adds the single null.
            assertEquals(1, w1.role.heard.stream().filter(java.util.Objects::isNull).count());
        } finally {
            comm.shutdown(); w1.stop(); w22.stop();
        }
    }

    @Test
    void repliesToABroadcastComeFromEachAnsweringAgentAndJoinTheRequestThread() {
        Worker w1 = new Worker("w1"), w22 = new Worker("w22");
        AgentCommunicationManager comm = wire(w1, w22);
        try {
            // broadcastMessage returns the request, whose id then keys the thread.
            AgentMessage request = comm.broadcastMessage("boss", TaskMessageType.REQUEST,
                    Map.of("action", "add", "parameters", Map.of("a", 1, "b", 2)));
            List<AgentMessage> thread = comm.getThread(request.getMessageId());
            // The thread holds the request followed by one RESPONSE from each worker, addressed
            // back to boss. The order of the two replies is not fixed, hence the set comparison.
            assertEquals(3, thread.size(), thread.toString());
            assertEquals(java.util.Set.of("w1", "w22"), java.util.Set.of(thread.get(1).getSenderId(), thread.get(2).getSenderId()));
            for (AgentMessage reply : thread.subList(1, 3)) {
                assertEquals("boss", reply.getReceiverId());
                assertTrue(reply.isType(TaskMessageType.RESPONSE));
            }
        } finally {
            comm.shutdown(); w1.stop(); w22.stop();
        }
    }

    @Test
    void failedTaskRequestRepliesWithErrorAndUnknownReceiverIsDropped() {
        Worker w = new Worker("w");
        AgentCommunicationManager comm = wire(w);
        try {
            // A request with no action gets the error "Missing action", and an unknown action gets
            // success false. Both still receive a RESPONSE.
            comm.sendMessage("boss", "w", TaskMessageType.REQUEST, Map.of("parameters", Map.of()));
            comm.sendMessage("boss", "w", TaskMessageType.REQUEST, Map.of("action", "nope"));
            List<AgentMessage> replies = from(comm, "w", TaskMessageType.RESPONSE);
            assertEquals(2, replies.size());
            assertEquals("Missing action", replies.get(0).getContent().get("error"));
            assertEquals(false, replies.get(1).getContent().get("success"));
            // A receiver that was never registered is dropped without an exception.
            assertDoesNotThrow(() -> comm.sendMessage("boss", "ghost", TaskMessageType.REQUEST, Map.of()));
        } finally {
            comm.shutdown(); w.stop();
        }
    }

    @Test
    void acknowledgerCompletesOnAckAndTimesOutAfterRetries() {
        Worker w = new Worker("w");
        AgentCommunicationManager comm = wire(w);
        // A separate LocalTransport delivers straight to receiveMessage, bypassing the manager.
        // The acknowledger sends through it as boss.
        var transport = new com.zalsavan.communication.transport.LocalTransport();
        transport.register(w.id(), w::receiveMessage);
        DefaultMessageAcknowledger acker = new DefaultMessageAcknowledger(transport::send, "boss");
        w.role.acker = acker;
        try {
            // With acker set, onDirect finds the correlationId and acknowledges, which completes
            // the future.
            AckResult ok = acker.sendWithAck(AcknowledgedMessage.of(AgentMessage.create("boss", "w",
                    QueryMessageType.INFORM, Map.of()))).join();
            assertTrue(ok.isAcknowledged(), ok.toString());
            // Clearing acker means no acknowledgement is sent, so the next send must time out.
            w.role.acker = null;
            int before = w.role.heard.size();
            // A 50 ms timeout with 2 retries: the worker sees the message three times, and
            // statistics count one timeout.
            AckResult late = acker.sendWithAck(AcknowledgedMessage.builder()
                    .message(AgentMessage.create("boss", "w", QueryMessageType.INFORM, Map.of()))
                    .timeout(Duration.ofMillis(50)).maxRetries(2).build()).join();
            assertTrue(late.isTimedOut());
            assertEquals(3, w.role.heard.size() - before, "first send plus two retries");
            assertEquals(1, acker.getStatistics().getTotalTimeouts());
        } finally {
            acker.shutdown(); comm.shutdown(); w.stop();
        }
    }

    @Test
    void hierarchyDelegatesDownEscalatesUpAndRejectsCycles() {
        Worker lead = new Worker("lead"), child = new Worker("child"), other = new Worker("other");
        AgentCommunicationManager comm = wire(lead, child, other);
        try {
            // addChild links the pair. delegateToChild sends the add task to the child, whose
            // reply to lead carries 20 + 22 = 42.
            lead.addChild(child);
            lead.delegateToChild("child", "add", Map.of("a", 20, "b", 22));
            assertEquals(42L, ((Number) comm.getConversation("child", "lead").get(0).getContent().get("result")).longValue());
            // Escalating with null parameters makes lead's add fail, so lead replies with success
            // false.
            child.escalateToParent("add", null);
            assertEquals(false, from(comm, "lead", TaskMessageType.RESPONSE).get(0).getContent().get("success"));

            other.addChild(child); // moves the child
            // Adding the child to a new parent removes it from the old parent's children.
            assertEquals(List.of(), lead.getChildren());
            assertSame(other, child.getParent());
            // other is now child's parent, so making other a child of child would form a cycle.
            assertThrows(IllegalArgumentException.class, () -> child.addChild(other));
            // lead no longer has this child, so delegating to it is refused.
            assertThrows(IllegalArgumentException.class, () -> lead.delegateToChild("child", "add", Map.of()));
            // lead has no parent to escalate to.
            assertThrows(IllegalStateException.class, () -> lead.escalateToParent("add", Map.of()));
        } finally {
            comm.shutdown(); lead.stop(); child.stop(); other.stop();
        }
    }

    @Test
    void brokerPublishesAndRepliesAndBlackboardSharesEntries() {
        com.zalsavan.spi.MessageBroker broker = com.zalsavan.spi.MessageBroker.inMemory();
        List<Object> got = new CopyOnWriteArrayList<>();
        broker.subscribeTopic("news", m -> got.add(m.payload()));
        // The echo handler replies to the sender with m.reply. request completes its future with
        // that reply, giving the payload "re:ping".
        broker.subscribe("echo", m -> broker.send(m.from(), m.reply("echo", "re:" + m.payload())));
        broker.publish("news", com.zalsavan.spi.MessageBroker.Message.from("a", "hello"));
        // No subscriber listens on "other", so got ends up holding only "hello".
        broker.publish("other", com.zalsavan.spi.MessageBroker.Message.from("a", "lost"));
        assertEquals(List.of("hello"), got);
        assertEquals("re:ping", broker.request("echo", com.zalsavan.spi.MessageBroker.Message.to("a", "echo", "ping")).join().payload());
        broker.close();
        assertThrows(IllegalStateException.class, () -> broker.publish("news", com.zalsavan.spi.MessageBroker.Message.of("x")));

        SharedBlackboard board = new SharedBlackboard();
        List<String> seen = new CopyOnWriteArrayList<>();
        // The type listener fires on post only; votes and replies add nothing to seen.
        board.addTypeListener(SharedBlackboard.EntryType.DESIGN_PROPOSAL, e -> seen.add(e.getTitle()));
        var proposal = board.post("w1", SharedBlackboard.EntryType.DESIGN_PROPOSAL, "use a cache", "details");
        board.vote(proposal.getId(), "w1", SharedBlackboard.VoteType.APPROVE);
        board.vote(proposal.getId(), "w2", SharedBlackboard.VoteType.ABSTAIN);
        assertEquals(List.of("use a cache"), seen);
        // With one approve and one abstain, the check passes for (2, 1.0) but fails for (3, 0.5),
        // while only two votes are cast.
        assertTrue(board.hasConsensus(proposal.getId(), 2, 1.0));
        assertFalse(board.hasConsensus(proposal.getId(), 3, 0.5));
        board.vote(proposal.getId(), "w1", SharedBlackboard.VoteType.REJECT); // replaces the earlier vote
        // Now one reject and one abstain, so even a 0.5 threshold fails.
        assertFalse(board.hasConsensus(proposal.getId(), 2, 0.5));
        // A DECISION reply to the proposal takes it off the pending list.
        board.reply("w2", proposal.getId(), SharedBlackboard.EntryType.DECISION, "go", null);
        assertEquals(List.of(), board.getPendingProposals());
        // Voting on an unknown entry id throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> board.vote("missing", "w1", SharedBlackboard.VoteType.APPROVE));
    }
}
