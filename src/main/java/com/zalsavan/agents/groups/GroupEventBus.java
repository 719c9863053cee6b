package com.zalsavan.agents.groups;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Event bus for intra-group communication.
 *
 * <p>Publish/subscribe for group events. Supports listener-based consumption,
 * targeted messages and type-filtered subscriptions.</p>
 *
 * @see GroupEvent
 * @see GroupEvent.Type
 */
public interface GroupEventBus {

    /** The group this bus belongs to. */
    String getGroupId();

    // --- Publishing ---

    /** Publish an event synchronously. */
    void publish(GroupEvent event);

    /** Publish an event asynchronously. */
    CompletableFuture<Void> publishAsync(GroupEvent event);

    /**
     * Send a message to all group members.
     * Convenience wrapper that creates a MESSAGE event.
     */
    default void publishMessage(String sourceAgentId, String content) {
        // The message goes to the whole group, because GroupEvent.message sets no target.
        publish(GroupEvent.message(getGroupId(), sourceAgentId, content));
    }

    // --- Subscribing ---

    /**
     * Subscribe to all events in this group.
     *
     * @return subscription ID for unsubscribing
     */
    String subscribe(Consumer<GroupEvent> listener);

    /**
     * Subscribe to specific event types.
     */
    String subscribe(GroupEvent.Type type, Consumer<GroupEvent> listener);

    /**
     * Subscribe with a custom predicate filter.
     */
    String subscribe(Predicate<GroupEvent> filter, Consumer<GroupEvent> listener);

    /**
     * Subscribe only to events targeted to a specific agent.
     */
    String subscribeFor(String agentId, Consumer<GroupEvent> listener);

    /**
     * Subscribe only to events from a specific agent.
     */
    String subscribeFrom(String agentId, Consumer<GroupEvent> listener);

    /**
     * Remove a subscription.
     *
     * @return true if a subscription was removed
     */
    boolean unsubscribe(String subscriptionId);

    /**
     * Remove all subscriptions for an agent.
     *
     * @return number of subscriptions removed
     */
    int unsubscribeAll(String agentId);

    // --- Query ---

    /** Recent events (up to the last {@code count}). */
    List<GroupEvent> getRecentEvents(int count);

    /** Recent events filtered by type. */
    List<GroupEvent> getRecentEvents(GroupEvent.Type type, int count);

    /** Number of active subscriptions. */
    int getSubscriptionCount();

    // --- Lifecycle ---

    /** Start the event bus. */
    void start();

    /** Stop the event bus. */
    void stop();

    /** True if the bus is running. */
    boolean isRunning();

    /** Clear all events and subscriptions. */
    void clear();
}
