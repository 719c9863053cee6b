package com.zalsavan.stubs;

import com.zalsavan.eval.hooks.EvalContext;
import com.zalsavan.eval.hooks.EvalHandle;
import com.zalsavan.eval.hooks.EvalHook;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * STAND-IN for the eval module's {@link EvalHandle.Factory} (registered for SpiLoader in
 * META-INF/services): each handle keeps the agent's hooks in order and, while enabled, calls every
 * hook on each fired event.
 */
public class StandInEvalHandleFactory implements EvalHandle.Factory {

    @Override
    public EvalHandle create() {
        return new Handle();
    }

    static final class Handle implements EvalHandle {
        private final List<EvalHook> hooks = new CopyOnWriteArrayList<>();
        private volatile boolean enabled = true;

        private void fire(Consumer<EvalHook> call) {
            if (enabled) hooks.forEach(call);
        }

        @Override public void addHook(EvalHook hook) { hooks.add(hook); }
        @Override public boolean removeHook(EvalHook hook) { return hooks.remove(hook); }
        @Override public void clearHooks() { hooks.clear(); }
        @Override public int hookCount() { return hooks.size(); }
        @Override public void setEnabled(boolean enabled) { this.enabled = enabled; }
        @Override public boolean isEnabled() { return enabled; }
        @Override public void fireOnAgentStart(EvalContext c, String agentId, String sessionId) { fire(h -> h.onAgentStart(c, agentId, sessionId)); }
        @Override public void fireOnBeforeChat(EvalContext c, String message) { fire(h -> h.onBeforeChat(c, message)); }
        @Override public void fireOnAfterChat(EvalContext c, String response, long ms) { fire(h -> h.onAfterChat(c, response, ms)); }
        @Override public void fireOnBeforeToolCall(EvalContext c, String tool, Map<String, Object> args) { fire(h -> h.onBeforeToolCall(c, tool, args)); }
        @Override public void fireOnAfterToolCall(EvalContext c, String tool, Object result, boolean ok, long ms) { fire(h -> h.onAfterToolCall(c, tool, result, ok, ms)); }
        @Override public void fireOnGoalCompleted(EvalContext c, String goalId, boolean ok, Map<String, Object> details) { fire(h -> h.onGoalCompleted(c, goalId, ok, details)); }
        @Override public void fireOnAgentStop(EvalContext c, String reason) { fire(h -> h.onAgentStop(c, reason)); }
        @Override public void fireOnError(EvalContext c, Throwable error, String phase) { fire(h -> h.onError(c, error, phase)); }
        @Override public void fireOnMemoryAccess(EvalContext c, String op, String key, int n, long ms) { fire(h -> h.onMemoryAccess(c, op, key, n, ms)); }
        @Override public void fireOnAgentCommunication(EvalContext c, String from, String to, String type, long ms) { fire(h -> h.onAgentCommunication(c, from, to, type, ms)); }
    }
}
