package com.zalsavan.agents.execution;

import com.zalsavan.llm.ChatResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Splits a tool-call batch into ordered sub-batches where each sub-batch executes
 * in parallel safely and consecutive sub-batches run in order.
 *
 * <p>Two categories of calls, as decided by the {@link ToolCallClassifier}:
 * <ul>
 *   <li><b>Parallelizable</b> — safe to run concurrently with sibling calls.</li>
 *   <li><b>Serial</b> — must run on their own (own sub-batch).</li>
 * </ul>
 *
 * <p>Calls that are parallel-safe but touch an overlapping path are still separated.
 */
public final class ToolCallBatchPartitioner {

    /**
     * The default path-bearing argument keys that influence path conflict detection.
     */
    public static final Set<String> DEFAULT_PATH_KEYS =
        Set.of("path", "file", "filePath", "filename", "url", "uri", "resource");

    private final ToolCallClassifier classifier;

    public ToolCallBatchPartitioner(ToolCallClassifier classifier) {
        this.classifier = Objects.requireNonNull(classifier, "classifier");
    }

    /**
     * Partition the given call list into ordered sub-batches.
     *
     * <p>Algorithm — single pass:
     * <ol>
     *   <li>Walk the input in order.</li>
     *   <li>Accumulate calls into the current sub-batch as long as every new call is
     *       <em>parallel-safe</em> AND its declared path does not collide with any path
     *       already in the current sub-batch.</li>
     *   <li>On any conflict — a call that is not parallel-safe, or a path collision — close
     *       the current sub-batch and add a new one containing exactly that call.</li>
     * </ol>
     */
    public List<List<ChatResponse.ToolCall>> partition(List<ChatResponse.ToolCall> calls) {
        // Null and empty input give an empty list of groups, never a list holding one empty group.
        if (calls == null || calls.isEmpty()) {
            return List.of();
        }

        List<List<ChatResponse.ToolCall>> groups = new ArrayList<>();
        List<ChatResponse.ToolCall> current = new ArrayList<>();
        Set<String> currentPaths = new HashSet<>();

        for (ChatResponse.ToolCall call : calls) {
            // Paths are worked out before the safety check. A serial call's paths are still never
            // added to currentPaths, because it goes into its own group.
            Set<String> paths = classifier.pathsFor(call);
            boolean parallelSafe = classifier.isParallelSafe(call);
            boolean pathConflict = overlaps(paths, currentPaths);

            // A call is added only if it is parallel-safe and shares no path with the current
            // group. Example: A and B are safe with paths {x} and {y}, then C is safe with path
            // {x}. The result is [[A,B],[C]].
            if (parallelSafe && !pathConflict) {
                current.add(call);
                currentPaths.addAll(paths);
            } else {
                // Closes the open group before the conflicting call, so the original order is kept
                // across groups.
                if (!current.isEmpty()) {
                    groups.add(List.copyOf(current));
                    current = new ArrayList<>();
                    // The reset means a path conflict only counts inside one group. After a break,
                    // the same path may come back in the next group.
                    currentPaths = new HashSet<>();
                }
                // A call that breaks the run always gets a group of its own. The next safe call
                // opens a new group instead of joining this one.
                groups.add(List.of(call));
            }
        }

        if (!current.isEmpty()) {
            groups.add(List.copyOf(current));
        }
        return List.copyOf(groups);
    }

    private static boolean overlaps(Set<String> a, Set<String> b) {
        // Calls with no path never conflict on paths.
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        // Loops over the smaller set and looks each item up in the larger one, so the cost grows
        // with the smaller set.
        Set<String> small = a.size() <= b.size() ? a : b;
        Set<String> large = small == a ? b : a;
        for (String s : small) {
            if (large.contains(s)) {
                return true;
            }
        }
        return false;
    }

    // ── Classifier — parallel safety + argument path introspection ────────────

    public interface ToolCallClassifier {
        /** Whether the call can run concurrently with sibling calls in the same sub-batch. */
        boolean isParallelSafe(ChatResponse.ToolCall call);

        /**
         * Path tokens that influence conflict detection. Two calls whose path sets overlap
         * MUST run in different sub-batches.
         */
        default Set<String> pathsFor(ChatResponse.ToolCall call) {
            if (call == null) {
                return Set.of();
            }
            Map<String, Object> args = call.getArguments();
            if (args == null || args.isEmpty()) {
                return Set.of();
            }
            Set<String> paths = new HashSet<>();
            // Only the keys in DEFAULT_PATH_KEYS are read. Empty strings and list items that are
            // not strings are skipped, and other values are ignored.
            for (String key : DEFAULT_PATH_KEYS) {
                Object v = args.get(key);
                if (v instanceof String s && !s.isEmpty()) {
                    paths.add(normalise(s));
                } else if (v instanceof List<?> list) {
                    for (Object item : list) {
                        if (item instanceof String s && !s.isEmpty()) {
                            paths.add(normalise(s));
                        }
                    }
                }
            }
            return paths;
        }

        static String normalise(String path) {
            // Lower-casing means "A.txt" and "a.txt" count as a conflict. Paths that only look
            // alike, such as "./a" and "a", do not.
            String lower = path.toLowerCase(Locale.ROOT);
            // The length check keeps "/" as it is. For example, "dir/" becomes "dir", but "/"
            // stays "/".
            if (lower.endsWith("/") && lower.length() > 1) {
                lower = lower.substring(0, lower.length() - 1);
            }
            return lower;
        }
    }
}
