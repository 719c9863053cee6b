package com.zalsavan.agents.groups;

import com.zalsavan.agents.Agent;

import java.util.List;
import java.util.Optional;
import java.util.Random;

/**
 * Strategy for electing a leader in a group.
 */
@FunctionalInterface
public interface LeaderElectionStrategy {

    /**
     * Elect a leader from the given members.
     *
     * @param members the group members
     * @return the elected leader, or null if none
     */
    Agent elect(List<Agent> members);

    /**
     * Elect a leader from members with an Optional return.
     */
    default Optional<Agent> electOptional(List<Agent> members) {
        return Optional.ofNullable(elect(members));
    }

    /**
     * Random leader election (default).
     */
    LeaderElectionStrategy RANDOM = members -> {
        if (members == null || members.isEmpty()) return null;
        // Creates a new Random on every call; a single member is always chosen.
        return members.get(new Random().nextInt(members.size()));
    };

    /**
     * First member becomes leader.
     */
    LeaderElectionStrategy FIRST_JOINED = members -> {
        if (members == null || members.isEmpty()) return null;
        return members.get(0);
    };

    /**
     * Last member becomes leader.
     */
    LeaderElectionStrategy LAST_JOINED = members -> {
        if (members == null || members.isEmpty()) return null;
        return members.get(members.size() - 1);
    };

    /**
     * Round-robin leader election (same as FIRST_JOINED).
     */
    LeaderElectionStrategy ROUND_ROBIN = FIRST_JOINED;

    /**
     * Role-based election: member with most roles becomes leader.
     */
    LeaderElectionStrategy ROLE_BASED = members -> {
        if (members == null || members.isEmpty()) return null;
        // Members with null roles count as having zero roles.
        Agent best = members.get(0);
        int bestCount = best.roles() != null ? best.roles().size() : 0;
        for (Agent agent : members) {
            int count = agent.roles() != null ? agent.roles().size() : 0;
            // Strict comparison, so ties keep the earliest member in the list.
            if (count > bestCount) {
                best = agent;
                bestCount = count;
            }
        }
        return best;
    };

    /**
     * No leader election (returns null).
     */
    LeaderElectionStrategy NONE = members -> null;
}
