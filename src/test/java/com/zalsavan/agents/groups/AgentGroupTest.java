/*
 * Exercises AgentGroup on agents that each hold CalculatorRole, or NapRole for the slow member.
 * Scatter sends one message to every member and gathers the replies keyed by member id within a
 * timeout. Broadcast sends to all members, and assignTask hands a task to a member chosen by the
 * GroupPolicy. GroupRegistry is a shared singleton that groups are created in and joined through,
 * including by @GroupMember, while GroupPolicy limits membership size and changes as each group
 * moves through its GroupLifecycle states.
 */
package com.zalsavan.agents.groups;

import com.zalsavan.agents.Agent;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.AgentSpec;
import com.zalsavan.annotations.GroupMember;
import com.zalsavan.annotations.LLMSpec;
import com.zalsavan.annotations.ToolParam;
import com.zalsavan.example.ChatExample;
import com.zalsavan.roles.Role;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class AgentGroupTest {

    /**
     * Lists the groups this agent joins; the registry test shows an existing group is joined and a
     * missing one is not created.
     */
    @AgentSpec(name = "member", llm = @LLMSpec(provider = LLMSpec.Provider.OLLAMA, model = "llama3.2"))
    @GroupMember(groups = {"auto-team", "no-such-team"})
    public static class Member extends Agent {
        // Each member gets its own accountable executor under its own id.
        public Member(String id) { super(id, null, null, ChatExample.accountableExecutor(id)); }
        @Override protected List<Role> getRoles() { return List.of(new ChatExample.CalculatorRole()); }
    }

    @Test
    void builtGroupScattersBroadcastsElectsAssignsAndReportsMetrics() {
        Member a = new Member("a"), b = new Member("b");
        // LAST_JOINED picks b, the last member added, and LEADER_ONLY routes assigned tasks to the
        // leader. The minMembers of 2 is met by a and b, so autoStart leaves the group active.
        AgentGroup group = AgentGroup.builder().id("team-1").name("team")
                .policy(GroupPolicy.builder().minMembers(2).selectionStrategy(GroupPolicy.MemberSelectionStrategy.LEADER_ONLY)
                        .electionStrategy(LeaderElectionStrategy.LAST_JOINED).build())
                .member(a).member(b).autoStart(true).build();
        try {
            assertTrue(group.isActive());
            Map<String, String> replies = group.scatter("Call add with a=1 and b=2");
            // Replies keep member order, a before b, and b answers 1 plus 2 with 3.
            assertEquals(List.of("a", "b"), List.copyOf(replies.keySet()));
            assertTrue(replies.get("b").contains("3"), replies.get("b"));
            group.broadcast("hello team");
            assertSame(b, group.assignTask(GroupTask.of("review")).orElseThrow()); // leader, elected on demand
            assertSame(b, group.getLeader().orElseThrow());

            GroupMetrics m = group.getMetrics();
            assertEquals(2, m.memberCount());
            assertEquals(2, m.tasksCompleted());
            assertEquals(4, m.messagesExchanged());
            // The single election is the one triggered on demand by assignTask, and getLeader
            // afterwards reuses it.
            assertEquals(1, m.leaderElections());
            assertEquals(1, group.getEventBus().getRecentEvents(GroupEvent.Type.TASK_ASSIGNED, 5).size());
        } finally {
            a.stop(); b.stop();
        }
    }

    public static class NapRole extends ChatExample.CalculatorRole {
        /**
         * Sleeps for the requested time and returns it, which lets a member outlast the scatter
         * timeout.
         */
        @ActionSpec(description = "Waits the given milliseconds")
        public long nap(@ToolParam(description = "milliseconds") long ms) throws InterruptedException { Thread.sleep(ms); return ms; }
    }

    @AgentSpec(name = "napper", llm = @LLMSpec(provider = LLMSpec.Provider.OLLAMA, model = "llama3.2"))
    public static class Napper extends Agent {
        public Napper(String id) { super(id, null, null, ChatExample.accountableExecutor(id)); }
        @Override protected List<Role> getRoles() { return List.of(new NapRole()); }
    }

    @Test
    void scatterReturnsWithinItsTimeoutLeavingTheSlowMemberOut() {
        Member fast = new Member("fast");
        Napper slow = new Napper("slow");
        AgentGroup group = AgentGroup.builder().id("team-slow").name("slow team")
                .policy(GroupPolicy.builder().scatterTimeout(Duration.ofMillis(800)).build())
                .member(fast).member(slow).autoStart(true).build();
        try {
            fast.chat("hello"); slow.chat("hello"); // both started before the timed call
            long start = System.nanoTime();
            // slow runs nap for 3000 ms, so with an 800 ms scatter timeout the call must return in
            // under 2000 ms and keep only fast's reply.
            Map<String, String> replies = group.scatter("Call nap with ms=3000");
            assertTrue(Duration.ofNanos(System.nanoTime() - start).toMillis() < 2000, "scatter outlived its timeout");
            assertEquals(List.of("fast"), List.copyOf(replies.keySet()));
        } finally {
            fast.stop(); slow.stop();
        }
    }

    @Test
    void joinAndLeaveGoThroughRegistryAndGroupMemberAutoJoins() {
        GroupRegistry registry = GroupRegistry.getInstance();
        // Created up front so that m's @GroupMember has an existing group to join.
        AgentGroup auto = registry.getOrCreate("auto-team");
        List<String> joined = new CopyOnWriteArrayList<>();
        // Records joins by id and leaves as -id, giving one ordered trace for this group.
        auto.addMembershipListener(new MembershipListener() {
            public void onMemberJoined(String g, Agent m) { joined.add(m.id()); }
            public void onMemberLeft(String g, String id, String why) { joined.add("-" + id); }
        });
        Member m = new Member("m1");
        try {
            m.joinGroup("ad-hoc"); // initializes m (auto-joining auto-team), then creates ad-hoc
            assertEquals(List.of("m1"), joined);
            assertFalse(registry.exists("no-such-team"));
            // m is in auto-team and ad-hoc, while no-such-team was neither created nor joined.
            assertEquals(2, registry.getGroupsFor(m).size());
            m.leaveGroup("ad-hoc");
            // Leaving keeps the ad-hoc group in the registry, only without m1.
            assertFalse(registry.get("ad-hoc").orElseThrow().hasMember("m1"));
        } finally {
            m.stop(); // leaves every group
        }
        // Stopping m left auto-team, which fired the listener's -m1 entry.
        assertEquals(List.of("m1", "-m1"), joined);
        assertTrue(registry.getGroupsFor(m).isEmpty());
        // The registry singleton outlives the test, so both groups are removed to keep later tests
        // from seeing them.
        registry.remove("auto-team"); registry.remove("ad-hoc");
    }

    @Test
    void policyLimitsAndLifecycleAreEnforced() {
        Member a = new Member("p1"), b = new Member("p2"), c = new Member("p3");
        // Allows exactly two members and no membership changes while active, and the group starts
        // with a alone.
        AgentGroup group = AgentGroup.builder().policy(GroupPolicy.builder().minMembers(2).maxMembers(2)
                .allowDynamicMembership(false).build()).member(a).build();
        List<GroupLifecycle> states = new CopyOnWriteArrayList<>();
        // Records each target state in the order the transitions happen.
        group.addLifecycleListener((id, from, to) -> states.add(to));
        try {
            assertThrows(GroupPolicyViolationException.class, group::start);   // below minMembers
            assertThrows(GroupPolicyViolationException.class, () -> group.scatter("x")); // not active
            assertTrue(group.addMember(b));
            // Adding a member that is already present returns false instead of throwing.
            assertFalse(group.addMember(b));
            assertThrows(GroupPolicyViolationException.class, () -> group.addMember(c)); // maxMembers
            group.start();
            // Removal while active is allowed even though adding is not.
            group.removeMember("p2");
            assertThrows(GroupPolicyViolationException.class, () -> group.addMember(b)); // fixed while active
            group.stop();
            // Stopping an already stopped group is an illegal state.
            assertThrows(IllegalStateException.class, group::stop);
            group.dissolve();
            assertEquals(List.of(GroupLifecycle.FORMED, GroupLifecycle.ACTIVE, GroupLifecycle.STOPPING,
                    GroupLifecycle.STOPPED, GroupLifecycle.DISSOLVING, GroupLifecycle.DISSOLVED), states);
            // Dissolving the group removes all of its members.
            assertEquals(0, group.getMemberCount());
        } finally {
            a.stop(); b.stop(); c.stop();
        }
    }
}
