/*
 * Makes a detached, unmodifiable copy of a metadata map under fixed limits, and measures such
 * copies. snapshot passes each entry to the recursive value method, which returns scalars and
 * java.time values as is, turns enums into strings, and rebuilds maps, sets, other collections and
 * arrays with Map.copyOf, Set.copyOf and List.copyOf; anything else is rejected. One Budget per
 * call counts entries and text characters over the whole tree, and an identity map of the
 * containers on the current path rejects cycles. usage walks a finished snapshot to total its
 * entries and characters, and Usage.plus adds such totals.
 */
package com.zalsavan.rag;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class DocumentMetadata {
    /**
     * Top-level values sit at depth 1 and each nested container adds one, so at most 16 levels are
     * accepted; a value at depth 17 throws.
     */
    private static final int MAX_DEPTH = 16;
    /**
     * Counts every key and every value, containers included, across the whole snapshot; {"a": "x"}
     * uses 2 entries.
     */
    private static final int MAX_ENTRIES = 4_096;
    /**
     * Per-String cap, checked separately from the running total below.
     */
    private static final int MAX_TEXT_CHARS = 1_048_576;
    /**
     * Running total over key lengths and the toString length of every scalar and normalized enum.
     */
    private static final int MAX_TOTAL_TEXT_CHARS = 4_194_304;

    private DocumentMetadata() {
    }

    static Map<String, Object> snapshot(Map<String, Object> metadata, String field) {
        Objects.requireNonNull(metadata, field);
        Budget budget = new Budget();
        IdentityHashMap<Object, Boolean> visiting = new IdentityHashMap<>();
        Map<String, Object> copy = new LinkedHashMap<>();
        metadata.forEach((key, value) -> {
            String checkedKey = Objects.requireNonNull(key, field + " key");
            budget.key(checkedKey, field);
            copy.put(
                    checkedKey,
                    value(value, field + "['" + checkedKey + "']", 1, budget, visiting));
        });
        // Map.copyOf makes the result unmodifiable but drops the LinkedHashMap insertion order.
        return Map.copyOf(copy);
    }

    /**
     * Returns the converted form of one value; path names it in every error, e.g.
     * "metadata['a'][2]" for the third array element under key a.
     */
    private static Object value(Object value,
                                String path,
                                int depth,
                                Budget budget,
                                IdentityHashMap<Object, Boolean> visiting) {
        // A null value anywhere fails with its path, e.g. "metadata['tags'] element".
        Object checked = Objects.requireNonNull(value, path);
        // The entry is charged before the depth check, so even a rejected value counts.
        budget.entry(path);
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException(
                    path + " exceeds metadata depth " + MAX_DEPTH);
        }
        // These scalars, and any class whose package is exactly java.time, are returned as is
        // rather than copied.
        if (checked instanceof String
                || checked instanceof Byte
                || checked instanceof Short
                || checked instanceof Integer
                || checked instanceof Long
                || checked instanceof Float
                || checked instanceof Double
                || checked instanceof BigInteger
                || checked instanceof BigDecimal
                || checked instanceof Boolean
                || checked instanceof Character
                || checked instanceof URI
                || checked.getClass().getPackageName().equals("java.time")) {
            if (checked instanceof CharSequence text
                    && text.length() > MAX_TEXT_CHARS) {
                throw new IllegalArgumentException(
                        path + " exceeds metadata text limit " + MAX_TEXT_CHARS);
            }
            // Every scalar is charged by its toString length, e.g. Integer 12345 adds 5 chars.
            budget.text(checked.toString().length(), path);
            return checked;
        }
        // Enums are stored as "declaring class#constant" strings, e.g. constant RED of com.x.Color
        // becomes "com.x.Color#RED" and charges 15 chars.
        if (checked instanceof Enum<?> enumeration) {
            String normalized =
                    enumeration.getDeclaringClass().getName()
                            + "#" + enumeration.name();
            budget.text(normalized.length(), path);
            return normalized;
        }
        // visiting holds only the containers on the current recursion path, keyed by identity, so
        // a container reached again inside itself throws, while one shared by two siblings is
        // copied twice; identity keys also avoid calling the container's own hashCode, which would
        // recurse on a cycle.
        if (visiting.put(checked, Boolean.TRUE) != null) {
            throw new IllegalArgumentException(path + " contains a metadata cycle");
        }
        try {
            if (checked instanceof Map<?, ?> map) {
                Map<Object, Object> copy = new LinkedHashMap<>();
                map.forEach((key, nested) -> {
                    // Only String keys are kept; a null or other key type aborts the whole
                    // snapshot, naming the key's class.
                    if (key instanceof String textKey) {
                        budget.key(textKey, path);
                        copy.put(
                                textKey,
                                value(nested, path + "['" + textKey + "']",
                                        depth + 1, budget, visiting));
                        return;
                    }
                    throw new IllegalArgumentException(
                            path + " has non-String metadata key "
                                    + (key == null ? "null" : key.getClass().getName()));
                });
                return Map.copyOf(copy);
            }
            if (checked instanceof Set<?> set) {
                List<Object> copy = new ArrayList<>();
                for (Object item : set) {
                    copy.add(value(item, path + " element", depth + 1, budget, visiting));
                }
                // Elements are converted first, then Set.copyOf keeps one of any that became
                // equal, e.g. two distinct int[]{1} arrays turn into equal lists and leave a
                // one-element set.
                return Set.copyOf(copy);
            }
            // Any other Collection, such as a List or Queue, becomes an unmodifiable List in
            // iteration order.
            if (checked instanceof Collection<?> collection) {
                List<Object> copy = new ArrayList<>();
                for (Object item : collection) {
                    copy.add(value(item, path + " element", depth + 1, budget, visiting));
                }
                return List.copyOf(copy);
            }
            if (!checked.getClass().isArray()) {
                throw new IllegalArgumentException(
                        path + " has unsupported mutable value type "
                                + checked.getClass().getName());
            }
            // Reflection covers primitive and object arrays alike; Array.get boxes primitives, so
            // int[]{7, 8} becomes the List [7, 8] with paths "[0]" and "[1]".
            int length = Array.getLength(checked);
            List<Object> copy = new ArrayList<>();
            for (int index = 0; index < length; index++) {
                copy.add(value(
                        Array.get(checked, index),
                        path + "[" + index + "]",
                        depth + 1,
                        budget,
                        visiting));
            }
            return List.copyOf(copy);
        } finally {
            // Removing in finally takes the container off the path once its copy is built, which
            // is what lets shared subtrees pass the cycle check.
            visiting.remove(checked);
        }
    }

    /**
     * Mutable counters for a single snapshot call; each call creates its own.
     */
    private static final class Budget {
        private int entries;
        private int textChars;

        private void entry(String path) {
            entries++;
            if (entries > MAX_ENTRIES) {
                throw new IllegalArgumentException(
                        path + " exceeds metadata entry limit " + MAX_ENTRIES);
            }
        }

        private void key(String key, String path) {
            // A key counts as one entry and its length counts as text.
            entry(path + " key");
            text(key.length(), path + " key");
        }

        private void text(int length, String path) {
            // addExact throws ArithmeticException on int overflow instead of wrapping to a value
            // below the limit.
            textChars = Math.addExact(textChars, length);
            if (textChars > MAX_TOTAL_TEXT_CHARS) {
                throw new IllegalArgumentException(
                        path + " exceeds metadata text budget "
                                + MAX_TOTAL_TEXT_CHARS);
            }
        }
    }

    /**
     * Sums a snapshot's size: each map key or collection element adds one entry, each scalar leaf
     * adds another, and key lengths plus leaf toString lengths add chars; {"a": "xy"} gives 2
     * entries and 3 chars. The cast at the key relies on String keys, which snapshot guarantees.
     */
    static Usage usage(Map<String, Object> metadata) {
        UsageAccumulator accumulator = new UsageAccumulator();
        measure(metadata, accumulator);
        return new Usage(accumulator.entries, accumulator.chars);
    }

    private static void measure(Object value, UsageAccumulator accumulator) {
        if (value instanceof Map<?, ?> map) {
            map.forEach((key, nested) -> {
                accumulator.entries++;
                accumulator.chars += ((String) key).length();
                measure(nested, accumulator);
            });
        } else if (value instanceof Collection<?> collection) {
            for (Object item : collection) {
                accumulator.entries++;
                measure(item, accumulator);
            }
        } else {
            accumulator.entries++;
            accumulator.chars += value.toString().length();
        }
    }

    record Usage(long entries, long chars) {
        /**
         * Combines two usages, throwing ArithmeticException if either long sum overflows.
         */
        Usage plus(Usage other) {
            return new Usage(
                    Math.addExact(entries, other.entries),
                    Math.addExact(chars, other.chars));
        }
    }

    private static final class UsageAccumulator {
        private long entries;
        private long chars;
    }
}
