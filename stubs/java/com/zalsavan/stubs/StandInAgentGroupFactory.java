/*
 * Each create call returns a new in-memory group that keeps members both in a map by agent id for
 * lookup and in a list in join order. The list drives getMembers, broadcast, scatter and
 * round-robin assignment. Membership and lifecycle changes are synchronized and check policy and
 * lifecycle first, then publish a GroupEvent on the group's bus and notify listeners. stop and
 * dissolve pass through STOPPING or DISSOLVING, and moveTo throws IllegalStateException on a
 * transition the lifecycle forbids. The bus records events only while running and calls
 * subscribers on the publishing thread.
 */
package com.zalsavan.stubs;

import com.zalsavan.agents.Agent;
import com.zalsavan.agents.groups.AgentGroup;
import com.zalsavan.agents.groups.AgentGroupFactory;
import com.zalsavan.agents.groups.GroupEvent;
import com.zalsavan.agents.groups.GroupEventBus;
import com.zalsavan.agents.groups.GroupLifecycle;
import com.zalsavan.agents.groups.GroupLifecycleListener;
import com.zalsavan.agents.groups.GroupMetrics;
import com.zalsavan.agents.groups.GroupPolicy;
import com.zalsavan.agents.groups.GroupPolicyViolationException;
import com.zalsavan.agents.groups.GroupTask;
import com.zalsavan.agents.groups.LeaderElectionStrategy;
import com.zalsavan.agents.groups.MembershipListener;
import com.zalsavan.agents.groups.MembershipManager;
import com.zalsavan.communication.AgentMessage;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * STAND-IN group runtime: the framework's coordination module is not here, so this factory (found
 * by AgentGroupFactory.discover() through SpiLoader) makes in-memory groups. Rules come from the
 * library's own classes: GroupPolicy limits (max/min members, dynamic membership), GroupLifecycle
 * transitions, LeaderElectionStrategy, GroupEvent on an in-memory event bus; a broken rule throws
 * GroupPolicyViolationException. Scatter chats with every member on virtual threads. Operations no
 * caller uses (the MembershipManager, targeted bus subscriptions) throw UnsupportedOperationException.
 */
public class StandInAgentGroupFactory implements AgentGroupFactory {

    @Override
    public AgentGroup create(String id, String name, String description, GroupPolicy policy) {
        return new Group(id, name, description, policy);
    }

    private static final class Group implements AgentGroup {
        private final String id, name, description;
        private volatile GroupPolicy policy;
        private final Map<String, Agent> members = new ConcurrentHashMap<>();
        private final List<Agent> order = new CopyOnWriteArrayList<>();
        private final Bus bus;
        private final List<GroupLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
        private final List<MembershipListener> membershipListeners = new CopyOnWriteArrayList<>();
        private volatile GroupLifecycle lifecycle = GroupLifecycle.FORMING;
        private volatile Agent leader;
        private volatile Instant startedAt;
        private final AtomicInteger nextAssignee = new AtomicInteger(), elections = new AtomicInteger();
        private final AtomicLong completed = new AtomicLong(), failed = new AtomicLong(), messages = new AtomicLong();

        Group(String id, String name, String description, GroupPolicy policy) {
            this.id = id; this.name = name; this.description = description; this.policy = policy;
            this.bus = new Bus(id);
        }

        @Override public String getId() { return id; }
        @Override public String getName() { return name; }
        @Override public Optional<String> getDescription() { return Optional.ofNullable(description); }
        @Override public GroupPolicy getPolicy() { return policy; }
        @Override public void setPolicy(GroupPolicy policy) { this.policy = policy; }
        @Override public List<Agent> getMembers() { return List.copyOf(order); }
        @Override public boolean hasMember(String agentId) { return members.containsKey(agentId); }
        @Override public Optional<Agent> getMember(String agentId) { return Optional.ofNullable(members.get(agentId)); }
        @Override public List<Agent> findMembers(Predicate<Agent> p) { return order.stream().filter(p).toList(); }

        @Override
        public synchronized boolean addMember(Agent agent) {
            if (members.containsKey(agent.id())) return false;
            if (!lifecycle.canAcceptMembers()) violation("group is " + lifecycle + ", no members accepted");
            if (lifecycle == GroupLifecycle.ACTIVE && !policy.allowDynamicMembership()) violation("membership is fixed while active");
            if (!policy.canAddMember(members.size())) violation("at most " + policy.maxMembers() + " members");
            members.put(agent.id(), agent);
            order.add(agent);
            bus.publish(GroupEvent.memberJoined(id, agent));
            membershipListeners.forEach(l -> l.onMemberJoined(id, agent));
            return true;
        }

        @Override
        public synchronized boolean removeMember(String agentId) {
            Agent gone = members.remove(agentId);
            if (gone == null) return false;
            order.remove(gone);
            bus.publish(GroupEvent.memberLeft(id, agentId, "left"));
            membershipListeners.forEach(l -> l.onMemberLeft(id, agentId, "left"));
            if (leader == gone) {
                leader = null;
                membershipListeners.forEach(l -> l.onLeaderResigned(id, agentId));
            }
            return true;
        }

        @Override public GroupLifecycle getLifecycle() { return lifecycle; }

        @Override
        public synchronized void start() {
            if (lifecycle == GroupLifecycle.ACTIVE) return;
            if (!policy.hasMinimumMembers(members.size())) violation("needs at least " + policy.minMembers() + " members");
            if (lifecycle == GroupLifecycle.FORMING) moveTo(GroupLifecycle.FORMED);
            moveTo(GroupLifecycle.ACTIVE);
            startedAt = Instant.now();
            lifecycleListeners.forEach(l -> l.onGroupStarted(id));
        }

        @Override public synchronized void stop() { moveTo(GroupLifecycle.STOPPING); moveTo(GroupLifecycle.STOPPED); lifecycleListeners.forEach(l -> l.onGroupStopped(id)); }
        @Override public void stopNow() { stop(); }

        @Override
        public synchronized void dissolve() {
            moveTo(GroupLifecycle.DISSOLVING);
            List.copyOf(members.keySet()).forEach(this::removeMember);
            moveTo(GroupLifecycle.DISSOLVED);
            lifecycleListeners.forEach(l -> l.onGroupDissolved(id));
        }

        private void moveTo(GroupLifecycle target) {
            GroupLifecycle old = lifecycle;
            if (!old.canTransitionTo(target)) throw new IllegalStateException("Group " + id + " cannot go from " + old + " to " + target);
            lifecycle = target;
            bus.publish(GroupEvent.lifecycleChanged(id, old, target));
            lifecycleListeners.forEach(l -> l.onLifecycleChanged(id, old, target));
        }

        private void requireActive() {
            if (!lifecycle.canAcceptWork()) violation("group is " + lifecycle + ", not active");
        }

        private void violation(String what) { throw new GroupPolicyViolationException(id, what); }

        @Override public GroupEventBus getEventBus() { return bus; }

        @Override
        public void broadcast(AgentMessage message) {
            requireActive();
            for (Agent member : order) {
                if (member.id().equals(message.getSenderId())) continue;
                member.receiveMessage(message);
                messages.incrementAndGet();
            }
        }

        @Override public Map<String, String> scatter(String prompt) { return scatter(prompt, policy.scatterTimeout()); }

        @Override
        public Map<String, String> scatter(String prompt, Duration timeout) {
            requireActive();
            Map<String, CompletableFuture<String>> calls = new LinkedHashMap<>();
            // One virtual thread per member and no executor to close, so a slow member can't hold the call past the timeout.
            order.forEach(m -> calls.put(m.id(), CompletableFuture.supplyAsync(() -> m.chat(prompt), Thread::startVirtualThread)
                    .orTimeout(timeout.toMillis(), TimeUnit.MILLISECONDS)));
            Map<String, String> replies = new LinkedHashMap<>();
            calls.forEach((agentId, call) -> {
                messages.incrementAndGet();
                try { replies.put(agentId, call.join()); completed.incrementAndGet(); }
                catch (RuntimeException e) { failed.incrementAndGet(); }
            });
            return replies;
        }

        @Override public CompletableFuture<Map<String, String>> scatterAsync(String prompt) {
            requireActive();
            return CompletableFuture.supplyAsync(() -> scatter(prompt));
        }

        @Override public MembershipManager getMembershipManager() { throw new UnsupportedOperationException("not in the stand-in"); }
        @Override public Optional<Agent> electLeader() { return electLeader(policy.electionStrategy()); }

        @Override
        public Optional<Agent> electLeader(LeaderElectionStrategy strategy) {
            Optional<Agent> elected = strategy.electOptional(getMembers());
            elected.ifPresent(a -> {
                leader = a;
                elections.incrementAndGet();
                bus.publish(GroupEvent.leaderElected(id, a));
                membershipListeners.forEach(l -> l.onLeaderElected(id, a));
            });
            return elected;
        }

        @Override public Optional<Agent> getLeader() { return Optional.ofNullable(leader); }

        @Override
        public Optional<Agent> assignTask(GroupTask task) {
            requireActive();
            List<Agent> now = getMembers();
            if (now.isEmpty()) return Optional.empty();
            Agent chosen = switch (policy.selectionStrategy()) {
                case LEADER_ONLY -> getLeader().or(this::electLeader).orElse(null);
                case RANDOM -> now.get(java.util.concurrent.ThreadLocalRandom.current().nextInt(now.size()));
                default -> now.get(Math.floorMod(nextAssignee.getAndIncrement(), now.size()));
            };
            if (chosen != null) bus.publish(GroupEvent.taskAssigned(id, task.withAssignee(chosen.id()), chosen.id()));
            return Optional.ofNullable(chosen);
        }

        @Override
        public GroupMetrics getMetrics() {
            int healthy = (int) order.stream().filter(a -> !java.util.Set.of("STOPPING", "STOPPED", "FAILED").contains(a.getState().name())).count();
            return new GroupMetrics(id, members.size(), healthy, lifecycle, completed.get(), failed.get(), messages.get(),
                    Duration.ZERO, startedAt == null ? Duration.ZERO : Duration.between(startedAt, Instant.now()),
                    elections.get(), Instant.now());
        }

        @Override public void addLifecycleListener(GroupLifecycleListener l) { lifecycleListeners.add(l); }
        @Override public void removeLifecycleListener(GroupLifecycleListener l) { lifecycleListeners.remove(l); }
        @Override public void addMembershipListener(MembershipListener l) { membershipListeners.add(l); }
        @Override public void removeMembershipListener(MembershipListener l) { membershipListeners.remove(l); }
    }

    /** In-memory group event bus: keeps every event and calls matching subscribers synchronously. */
    private static final class Bus implements GroupEventBus {
        private final String groupId;
        private final List<GroupEvent> events = new CopyOnWriteArrayList<>();
        private final Map<String, Consumer<GroupEvent>> subscribers = new ConcurrentHashMap<>();

        private volatile boolean running = true;

        Bus(String groupId) { this.groupId = groupId; }

        @Override public String getGroupId() { return groupId; }
        @Override public void publish(GroupEvent event) { if (!running) return; events.add(event); subscribers.values().forEach(s -> s.accept(event)); }
        @Override public CompletableFuture<Void> publishAsync(GroupEvent event) { return CompletableFuture.runAsync(() -> publish(event)); }
        @Override public String subscribe(Consumer<GroupEvent> l) { return subscribe(e -> true, l); }
        @Override public String subscribe(GroupEvent.Type type, Consumer<GroupEvent> l) { return subscribe(e -> e.type() == type, l); }

        @Override
        public String subscribe(Predicate<GroupEvent> filter, Consumer<GroupEvent> l) {
            String sid = UUID.randomUUID().toString();
            subscribers.put(sid, e -> { if (filter.test(e)) l.accept(e); });
            return sid;
        }

        @Override public String subscribeFor(String agentId, Consumer<GroupEvent> l) { throw new UnsupportedOperationException("not in the stand-in"); }
        @Override public String subscribeFrom(String agentId, Consumer<GroupEvent> l) { throw new UnsupportedOperationException("not in the stand-in"); }
        @Override public boolean unsubscribe(String sid) { return subscribers.remove(sid) != null; }
        @Override public int unsubscribeAll(String agentId) { throw new UnsupportedOperationException("not in the stand-in"); }
        @Override public List<GroupEvent> getRecentEvents(int count) { return List.copyOf(events.subList(Math.max(0, events.size() - count), events.size())); }
        @Override public List<GroupEvent> getRecentEvents(GroupEvent.Type type, int count) {
            List<GroupEvent> typed = new ArrayList<>(events.stream().filter(e -> e.type() == type).toList());
            return List.copyOf(typed.subList(Math.max(0, typed.size() - count), typed.size()));
        }
        @Override public int getSubscriptionCount() { return subscribers.size(); }
        @Override public void start() { running = true; }
        @Override public void stop() { running = false; }
        @Override public boolean isRunning() { return running; }
        @Override public void clear() { events.clear(); subscribers.clear(); }
    }
}
