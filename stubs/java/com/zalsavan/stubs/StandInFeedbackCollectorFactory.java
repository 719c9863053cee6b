package com.zalsavan.stubs;

import com.zalsavan.feedback.FeedbackCollector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the feedback module's {@link FeedbackCollector.Factory} (registered for SpiLoader in
 * META-INF/services): counts each tool's outcomes and learns a rule for every tool that failed, and a
 * preference for every tool that only succeeded.
 */
public class StandInFeedbackCollectorFactory implements FeedbackCollector.Factory {

    @Override
    public FeedbackCollector create(String agentId) {
        return new Collector();
    }

    static final class Collector implements FeedbackCollector {
        private final Map<String, int[]> counts = new LinkedHashMap<>(); // tool -> {ok, failed}
        private final Map<String, String> lastError = new LinkedHashMap<>();

        @Override
        public synchronized void recordToolOutcome(ToolOutcome o) {
            counts.computeIfAbsent(o.toolName(), k -> new int[2])[o.success() ? 0 : 1]++;
            if (!o.success()) lastError.put(o.toolName(), o.error());
        }

        @Override
        public synchronized int getFeedbackCount() {
            return counts.values().stream().mapToInt(c -> c[0] + c[1]).sum();
        }

        @Override
        public synchronized List<String> getPromptAdjustments() {
            List<String> rules = new ArrayList<>();
            counts.forEach((tool, c) -> {
                if (c[1] > 0) rules.add("Check the arguments before calling " + tool + ": it failed " + c[1]
                    + " of " + (c[0] + c[1]) + " calls (last error: " + lastError.get(tool) + ")");
            });
            return rules;
        }

        @Override
        public synchronized List<String> getLearnedPreferences() {
            List<String> prefs = new ArrayList<>();
            counts.forEach((tool, c) -> {
                if (c[1] == 0) prefs.add(tool + " has worked in all " + c[0] + " calls");
            });
            return prefs;
        }
    }
}
