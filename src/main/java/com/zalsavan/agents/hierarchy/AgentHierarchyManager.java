package com.zalsavan.agents.hierarchy;

import com.zalsavan.agents.Agent;
import com.zalsavan.communication.AgentMessage;
import com.zalsavan.communication.TaskMessageType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages a specific agent's place in an agent hierarchy: its parent, its children, and
 * delegation down to a child or escalation up to the parent.
 *
 * <p>Both ends of a parent-child link are kept in step: the manager updates the other agent
 * through its {@link HierarchyContext} "direct" methods, which change only local state and so
 * never call back into a manager. Links that would make an agent its own ancestor are rejected.
 *
 * <p>Delegation and escalation send a {@link TaskMessageType#REQUEST} message carrying
 * {@code action} and {@code parameters}; the receiving agent executes the action and replies
 * through its communication manager.
 *
 * @see com.zalsavan.agents.groups.AgentGroupManager
 */
public final class AgentHierarchyManager {

    private static final Logger logger = LoggerFactory.getLogger(AgentHierarchyManager.class);

    private final HierarchyContext context;

    /**
     * Create a new hierarchy manager. The context is only stored here, so it may be an agent
     * that is still being constructed.
     *
     * @param context the context providing access to the owning agent
     */
    public AgentHierarchyManager(HierarchyContext context) {
        this.context = context;
    }

    /** @return the parent, or {@code null} for a top-level agent */
    public Agent getParent() {
        return context.getParentRef();
    }

    /**
     * Moves the owning agent under {@code parent}, leaving its current parent; {@code null}
     * makes it a top-level agent.
     *
     * @throws IllegalArgumentException if {@code parent} is the agent itself or one of its
     *         descendants
     */
    public void setParent(Agent parent) {
        Agent self = context.getAgentRef();
        Agent current = context.getParentRef();
        // The same parent, including null to null, is a no-op. Links are not removed and added
        // again.
        if (parent == current) {
            return;
        }
        if (parent != null) {
            // Checked before any change, so a rejected parent leaves both the old and new links as
            // they were.
            requireNotAncestor(self, parent);
        }
        if (current != null) {
            // Direct methods change only the other agent's local state. Calling its manager here
            // would recurse back into this one.
            current.removeChildDirect(self);
        }
        if (parent != null) {
            parent.addChildDirect(self);
        }
        context.setParentRef(parent);
        logger.debug("Agent {} parent set to {}", context.getAgentId(), parent != null ? parent.id() : null);
    }

    /** @return an immutable snapshot of the direct children */
    public List<Agent> getChildren() {
        return context.getChildrenSnapshot();
    }

    /**
     * Adds a child, taking it away from its previous parent.
     *
     * @throws IllegalArgumentException if {@code child} is null, the agent itself or one of
     *         its ancestors
     */
    public void addChild(Agent child) {
        if (child == null) {
            throw new IllegalArgumentException("Child agent cannot be null");
        }
        Agent self = context.getAgentRef();
        // Rejects a child that is this agent or one of its ancestors. With A the parent of B,
        // B.addChild(A) walks B, A and throws.
        requireNotAncestor(child, self);
        Agent previousParent = child.getParentRef();
        // Re-adding an existing child skips the removal. addChildDirect then returns false and the
        // parent ref is set to the same agent.
        if (previousParent != null && previousParent != self) {
            previousParent.removeChildDirect(child);
        }
        context.addChildDirect(child);
        child.setParentRef(self);
        logger.debug("Agent {} added child {}", context.getAgentId(), child.id());
    }

    /** Adds each child in order, as {@link #addChild(Agent)}. */
    public void addChildren(Agent... children) {
        // A failing child stops the loop. Children added before it stay added.
        for (Agent child : children) {
            addChild(child);
        }
    }

    /** Removes a child; an agent that is not a child is ignored. */
    public void removeChild(Agent child) {
        // An agent that is not a child is left untouched, including its own parent link.
        if (child != null && context.removeChildDirect(child)) {
            child.detachFromParent();
            logger.debug("Agent {} removed child {}", context.getAgentId(), child.id());
        }
    }

    /**
     * Asks a child to execute an action.
     *
     * @throws IllegalArgumentException if no child has the given id
     */
    public void delegateToChild(String childId, String actionName, Map<String, Object> parameters) {
        Agent child = context.findChildById(childId);
        if (child == null) {
            throw new IllegalArgumentException("Agent " + context.getAgentId() + " has no child " + childId);
        }
        sendTask(child, actionName, parameters);
    }

    /**
     * Asks the parent to execute an action.
     *
     * @throws IllegalStateException if the agent has no parent
     */
    public void escalateToParent(String actionName, Map<String, Object> parameters) {
        Agent parent = context.getParentRef();
        if (parent == null) {
            throw new IllegalStateException("Agent " + context.getAgentId() + " has no parent to escalate to");
        }
        sendTask(parent, actionName, parameters);
    }

    private void sendTask(Agent target, String actionName, Map<String, Object> parameters) {
        // Checked before the message is built, for both delegation and escalation.
        if (actionName == null || actionName.isBlank()) {
            throw new IllegalArgumentException("Action name cannot be null or blank");
        }
        // A LinkedHashMap (not Map.of) so null parameters reach the receiver as "no parameters".
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("action", actionName);
        content.put("parameters", parameters);
        target.receiveMessage(AgentMessage.create(
                context.getAgentId(), target.id(), TaskMessageType.REQUEST, content));
        logger.debug("Agent {} sent task '{}' to {}", context.getAgentId(), actionName, target.id());
    }

    /** Rejects the link when {@code candidateAncestor} is {@code start} or one of its ancestors. */
    private static void requireNotAncestor(Agent candidateAncestor, Agent start) {
        // Walks from start up through the parents. It ends because every link made here passed
        // this same check, so the chain has no cycle.
        for (Agent a = start; a != null; a = a.getParentRef()) {
            if (a == candidateAncestor) {
                throw new IllegalArgumentException("Agent " + candidateAncestor.id()
                        + " cannot be linked under " + start.id() + ": the hierarchy would contain a cycle");
            }
        }
    }

    /**
     * Context interface for the hierarchy manager: the owning agent's local hierarchy state.
     * The "direct" and "ref" methods change only that state and never call a manager.
     */
    public interface HierarchyContext {

        String getAgentId();

        Agent getAgentRef();

        Agent getParentRef();

        void setParentRef(Agent parent);

        /** @return an immutable copy of the children */
        List<Agent> getChildrenSnapshot();

        boolean hasChild(Agent child);

        /** @return false if the child was already present */
        boolean addChildDirect(Agent child);

        /** @return false if the agent was not a child */
        boolean removeChildDirect(Agent child);

        /** @return the child with the given id, or {@code null} */
        Agent findChildById(String childId);
    }
}
