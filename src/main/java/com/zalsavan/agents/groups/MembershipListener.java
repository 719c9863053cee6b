package com.zalsavan.agents.groups;

import com.zalsavan.agents.Agent;

/**
 * Listener for membership change events.
 */
public interface MembershipListener {

    /**
     * Called when a member joins the group.
     */
    void onMemberJoined(String groupId, Agent member);

    /**
     * Called when a member leaves the group.
     */
    void onMemberLeft(String groupId, String agentId, String reason);

    /**
     * Called when a member fails.
     */
    default void onMemberFailed(String groupId, String agentId) {}

    /**
     * Called when leader is elected.
     */
    default void onLeaderElected(String groupId, Agent leader) {}

    /**
     * Called when leader resigns or is removed.
     */
    default void onLeaderResigned(String groupId, String leaderId) {}
}
