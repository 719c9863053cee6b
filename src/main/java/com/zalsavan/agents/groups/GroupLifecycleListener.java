package com.zalsavan.agents.groups;

/**
 * Listener for group lifecycle events.
 */
public interface GroupLifecycleListener {

    /**
     * Called when group lifecycle state changes.
     */
    void onLifecycleChanged(String groupId, GroupLifecycle oldState, GroupLifecycle newState);

    /**
     * Called when group starts.
     */
    default void onGroupStarted(String groupId) {}

    /**
     * Called when group stops.
     */
    default void onGroupStopped(String groupId) {}

    /**
     * Called when group is dissolved.
     */
    default void onGroupDissolved(String groupId) {}
}
