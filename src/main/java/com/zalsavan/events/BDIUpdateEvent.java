/*
 * Describes a single change to the agent's beliefs, desires or intentions as a component, an
 * operation, an index and before/after values. Nine static factories, one per component and
 * operation pair, fill in the generated event id and timestamp, so callers supply only the index
 * and values.
 */
package com.zalsavan.events;

import java.time.Instant;

/**
 * Beliefs-Desires-Intentions state update event.
 *
 * @param component which BDI component was updated
 * @param operation operation performed (added, updated, removed)
 * @param index index of the item in its collection (-1 if not applicable)
 * @param oldValue previous value (for updates/removes)
 * @param newValue new value (for adds/updates)
 */
public record BDIUpdateEvent(
        String eventId,
        Instant timestamp,
        BDIComponent component,
        Operation operation,
        int index,
        Object oldValue,
        Object newValue
) implements ZalsaVanEvent {

    /** BDI architecture components. */
    public enum BDIComponent {
        /**
         * Each component has its own add, update and remove factory below.
         */
        BELIEF,    // World model / knowledge
        DESIRE,    // Goals and objectives
        INTENTION  // Current plans and actions
    }

    /** Types of state operations. */
    public enum Operation {
        ADD,       // New item added
        UPDATE,    // Existing item updated
        REMOVE     // Item removed
    }

    /**
     * An add takes no position: index is fixed at -1 and oldValue is null, so only newValue holds
     * the belief.
     */
    public static BDIUpdateEvent beliefAdded(Object belief) {
        return new BDIUpdateEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                BDIComponent.BELIEF,
                Operation.ADD,
                -1,
                null,
                belief
        );
    }

    /**
     * The caller's index is stored unchecked, and both the old and new belief are kept; for
     * example, index 2 going from "raining" to "sunny".
     */
    public static BDIUpdateEvent beliefUpdated(int index, Object oldBelief, Object newBelief) {
        return new BDIUpdateEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                BDIComponent.BELIEF,
                Operation.UPDATE,
                index,
                oldBelief,
                newBelief
        );
    }

    /**
     * A removal keeps the removed belief in oldValue and leaves newValue null, the mirror image of
     * an add.
     */
    public static BDIUpdateEvent beliefRemoved(int index, Object belief) {
        return new BDIUpdateEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                BDIComponent.BELIEF,
                Operation.REMOVE,
                index,
                belief,
                null
        );
    }

    /**
     * Same field layout as beliefAdded, tagged DESIRE: index -1 and oldValue null.
     */
    public static BDIUpdateEvent desireAdded(Object desire) {
        return new BDIUpdateEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                BDIComponent.DESIRE,
                Operation.ADD,
                -1,
                null,
                desire
        );
    }

    /**
     * Desire update. The index is not bounds-checked and either value may be null.
     */
    public static BDIUpdateEvent desireUpdated(int index, Object oldDesire, Object newDesire) {
        return new BDIUpdateEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                BDIComponent.DESIRE,
                Operation.UPDATE,
                index,
                oldDesire,
                newDesire
        );
    }

    /**
     * The removed desire goes to oldValue, with newValue null.
     */
    public static BDIUpdateEvent desireRemoved(int index, Object desire) {
        return new BDIUpdateEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                BDIComponent.DESIRE,
                Operation.REMOVE,
                index,
                desire,
                null
        );
    }

    /**
     * Intention add, with the same layout as the other adds: index -1 and only newValue set.
     */
    public static BDIUpdateEvent intentionAdded(Object intention) {
        return new BDIUpdateEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                BDIComponent.INTENTION,
                Operation.ADD,
                -1,
                null,
                intention
        );
    }

    /**
     * Intention update carrying the caller's index plus the old and new intention.
     */
    public static BDIUpdateEvent intentionUpdated(int index, Object oldIntention, Object newIntention) {
        return new BDIUpdateEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                BDIComponent.INTENTION,
                Operation.UPDATE,
                index,
                oldIntention,
                newIntention
        );
    }

    /**
     * Intention removal. Readers find the removed intention in oldValue, not newValue.
     */
    public static BDIUpdateEvent intentionRemoved(int index, Object intention) {
        return new BDIUpdateEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                BDIComponent.INTENTION,
                Operation.REMOVE,
                index,
                intention,
                null
        );
    }
}
