/*
 * Holds the overrides a Search annotation or a Builder states, as an immutable, name-sorted map
 * from member name to one boxed value. A member is absent from the map when it was given no value.
 * The of method reads the annotation by reflection over SEARCH_MEMBERS and refuses any member
 * given more than one value. The layer method merges two instances so that the top one wins for
 * each member. The apply method then copies a single member's value into a
 * RetrievalConfig.Builder, casting to the same boxed types that the typed getters read.
 */
package com.zalsavan.rag;

import com.zalsavan.annotations.Search;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;

/**
 * The raw overrides a {@link com.zalsavan.annotations.Search @Search} declaration states —
 * the members a developer wrote, and nothing more.
 *
 * <p>Only members that carry exactly one value are present; a member left without a value is
 * read as <b>not set</b>. That is what lets overrides from several places be layered by
 * precedence per {@link #layer(SearchSettings) layer} and then be applied to a
 * {@link RetrievalConfig}.
 */
public final class SearchSettings {

    /**
     * Takes the annotation elements, which are the zero-argument instance methods, sorted by name
     * because getDeclaredMethods returns them in no fixed order. Both of and valueCounts pass each
     * result to Array.getLength, so every element must return an array; a non-array result would
     * throw IllegalArgumentException.
     */
    private static final List<Method> SEARCH_MEMBERS = Arrays.stream(Search.class.getDeclaredMethods())
            .filter(method -> method.getParameterCount() == 0
                    && !Modifier.isStatic(method.getModifiers()))
            .sorted(Comparator.comparing(Method::getName))
            .toList();

    /**
     * A shared empty instance that of and Builder.build return when nothing is set; equality still
     * goes by map contents, so other empty instances equal it.
     */
    private static final SearchSettings NONE = new SearchSettings(new TreeMap<>());

    /**
     * An unmodifiable view over a TreeMap, so members() and toString list keys alphabetically.
     * Each constructor caller passes a freshly built TreeMap, so nothing else holds the backing
     * map.
     */
    private final Map<String, Object> values;

    private SearchSettings(TreeMap<String, Object> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Reads every declared member of a real {@code @Search} declaration; a member given more
     * than one value is ambiguous and is refused.
     */
    public static SearchSettings of(Search search) {
        Objects.requireNonNull(search, "search");
        var values = new TreeMap<String, Object>();
        // Every member is checked before any value is read, so an ambiguous declaration throws
        // without building a partial map. For example, topK = {5, 10} has count 2 and fails with
        // "search.topK gives 2 values; give at most one".
        valueCounts(search).forEach((name, count) -> {
            if (count > 1) {
                throw new IllegalArgumentException(
                        "search." + name + " gives " + count + " values; give at most one");
            }
        });
        // A zero-length array means not set and is skipped. Array.get boxes a primitive element
        // (int to Integer, double to Double), which is the type that getInt, getDouble and apply
        // later cast to.
        for (Method member : SEARCH_MEMBERS) {
            Object given = invoke(member, search);
            if (Array.getLength(given) == 1) {
                values.put(member.getName(), Array.get(given, 0));
            }
        }
        // Returns NONE when no member was given a value.
        return values.isEmpty() ? NONE : new SearchSettings(values);
    }

    /** Every member that holds a value — the ones a document declared. */
    public Set<String> members() {
        // An unmodifiable view, ordered alphabetically because it comes from a TreeMap.
        return values.keySet();
    }

    /**
     * These settings with {@code over}'s members laid on top, per declared member: a member
     * set in {@code over} takes precedence, the rest are kept.
     */
    public SearchSettings layer(SearchSettings over) {
        Objects.requireNonNull(over, "over");
        // Works on a copy so that neither input changes. For example, {rerank=true, topK=5}
        // layered with {topK=10} gives {rerank=true, topK=10}. The result is always a new
        // instance, even when both inputs are empty.
        var layered = new TreeMap<>(values);
        layered.putAll(over.values);
        return new SearchSettings(layered);
    }

    public Optional<Search.Strategy> strategy() {
        return get("strategy", Search.Strategy.class);
    }

    public Optional<String> queryParam() {
        return get("queryParam", String.class);
    }

    public Optional<Boolean> rerank() {
        return get("rerank", Boolean.class);
    }

    public Optional<String> rerankerModel() {
        return get("rerankerModel", String.class);
    }

    public OptionalInt contextWindow() {
        return getInt("contextWindow");
    }

    public OptionalInt topK() {
        return getInt("topK");
    }

    public OptionalInt topN() {
        return getInt("topN");
    }

    public OptionalDouble minScore() {
        return getDouble("minScore");
    }

    public Optional<Boolean> deduplicate() {
        return get("deduplicate", Boolean.class);
    }

    public OptionalDouble dedupeThreshold() {
        return getDouble("dedupeThreshold");
    }

    public Optional<Search.QueryExpansion> queryExpansion() {
        return get("queryExpansion", Search.QueryExpansion.class);
    }

    public Optional<String> queryExpansionModel() {
        return get("queryExpansionModel", String.class);
    }

    public Optional<String> navigatorModel() {
        return get("navigatorModel", String.class);
    }

    public OptionalInt expandedQueries() {
        return getInt("expandedQueries");
    }

    public Optional<Boolean> includeSpec() {
        return get("includeSpec", Boolean.class);
    }

    public Optional<String> contextFormat() {
        return get("contextFormat", String.class);
    }

    public Optional<Boolean> cache() {
        return get("cache", Boolean.class);
    }

    public OptionalInt cacheTTL() {
        return getInt("cacheTTL");
    }

    public OptionalInt maxStaleness() {
        return getInt("maxStaleness");
    }

    public Optional<Search.FallbackAction> onFailure() {
        return get("onFailure", Search.FallbackAction.class);
    }

    /**
     * Exposes the raw name-to-value map to same-package code; its entries are shaped as apply
     * expects.
     */
    Map<String, Object> values() {
        return values;
    }

    /**
     * The one member-to-{@link RetrievalConfig} mapping. The {@code default} arm rejects a
     * member without a counterpart instead of letting its value silently drop.
     */
    static void apply(RetrievalConfig.Builder builder, String member, Object value) {
        // The case labels must match the Search element names and the keys the Builder writes.
        // Each cast relies on the boxing done by of and by Builder.set, so topK always arrives as
        // an Integer and minScore as a Double.
        switch (member) {
            case "strategy" -> builder.strategy((Search.Strategy) value);
            case "queryParam" -> builder.queryParam((String) value);
            case "rerank" -> builder.rerank((Boolean) value);
            case "rerankerModel" -> builder.rerankerModel((String) value);
            case "contextWindow" -> builder.contextWindow((Integer) value);
            case "topK" -> builder.topK((Integer) value);
            case "topN" -> builder.topN((Integer) value);
            case "minScore" -> builder.minScore((Double) value);
            case "deduplicate" -> builder.deduplicate((Boolean) value);
            case "dedupeThreshold" -> builder.dedupeThreshold((Double) value);
            case "queryExpansion" -> builder.queryExpansion((Search.QueryExpansion) value);
            case "queryExpansionModel" -> builder.queryExpansionModel((String) value);
            case "navigatorModel" -> builder.navigatorModel((String) value);
            case "expandedQueries" -> builder.expandedQueries((Integer) value);
            case "includeSpec" -> builder.includeSpec((Boolean) value);
            case "contextFormat" -> builder.contextFormat((String) value);
            case "cache" -> builder.cache((Boolean) value);
            case "cacheTTL" -> builder.cacheTTL((Integer) value);
            case "maxStaleness" -> builder.maxStaleness((Integer) value);
            case "onFailure" -> builder.onFailure((Search.FallbackAction) value);
            default -> throw new IllegalStateException(
                    "@Search member " + member + " has no RetrievalConfig counterpart");
        }
    }

    /** Member → number of values given for it. */
    static Map<String, Integer> valueCounts(Search search) {
        // A LinkedHashMap keeps SEARCH_MEMBERS' alphabetical order, so of reports the
        // alphabetically first ambiguous member. Members given no value appear here with count 0.
        var counts = new LinkedHashMap<String, Integer>();
        for (Method member : SEARCH_MEMBERS) {
            counts.put(member.getName(), Array.getLength(invoke(member, search)));
        }
        return counts;
    }

    private <T> Optional<T> get(String member, Class<T> type) {
        // A missing member gives an empty Optional; a stored value of another type makes
        // type::cast throw ClassCastException.
        return Optional.ofNullable(values.get(member)).map(type::cast);
    }

    private OptionalInt getInt(String member) {
        Object value = values.get(member);
        // Unboxes the stored Integer; getDouble below does the same for Double. An absent member
        // gives an empty optional.
        return value == null ? OptionalInt.empty() : OptionalInt.of((Integer) value);
    }

    private OptionalDouble getDouble(String member) {
        Object value = values.get(member);
        return value == null ? OptionalDouble.empty() : OptionalDouble.of((Double) value);
    }

    private static Object invoke(Method member, Search search) {
        try {
            // Both reflective failures are wrapped in an IllegalStateException that names the
            // member, so callers see one unchecked exception type.
            return member.invoke(search);
        } catch (IllegalAccessException | InvocationTargetException unreadable) {
            throw new IllegalStateException("Cannot read @Search." + member.getName(), unreadable);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hashing depend only on the member-to-value entries, so an instance read
        // from an annotation equals one built with the same values.
        return other instanceof SearchSettings settings && values.equals(settings.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "SearchSettings" + values;
    }

    public static final class Builder {
        /**
         * Setting the same member again overwrites its earlier value, so the last call wins.
         */
        private final TreeMap<String, Object> values = new TreeMap<>();

        private Builder() {
        }

        public Builder strategy(Search.Strategy strategy) {
            return set("strategy", strategy);
        }

        public Builder queryParam(String queryParam) {
            return set("queryParam", queryParam);
        }

        public Builder rerank(boolean rerank) {
            return set("rerank", rerank);
        }

        public Builder rerankerModel(String rerankerModel) {
            return set("rerankerModel", rerankerModel);
        }

        public Builder contextWindow(int contextWindow) {
            return set("contextWindow", contextWindow);
        }

        public Builder topK(int topK) {
            return set("topK", topK);
        }

        public Builder topN(int topN) {
            return set("topN", topN);
        }

        public Builder minScore(double minScore) {
            return set("minScore", minScore);
        }

        public Builder deduplicate(boolean deduplicate) {
            return set("deduplicate", deduplicate);
        }

        public Builder dedupeThreshold(double dedupeThreshold) {
            return set("dedupeThreshold", dedupeThreshold);
        }

        public Builder queryExpansion(Search.QueryExpansion queryExpansion) {
            return set("queryExpansion", queryExpansion);
        }

        public Builder queryExpansionModel(String queryExpansionModel) {
            return set("queryExpansionModel", queryExpansionModel);
        }

        public Builder navigatorModel(String navigatorModel) {
            return set("navigatorModel", navigatorModel);
        }

        public Builder expandedQueries(int expandedQueries) {
            return set("expandedQueries", expandedQueries);
        }

        public Builder includeSpec(boolean includeSpec) {
            return set("includeSpec", includeSpec);
        }

        public Builder contextFormat(String contextFormat) {
            return set("contextFormat", contextFormat);
        }

        public Builder cache(boolean cache) {
            return set("cache", cache);
        }

        public Builder cacheTTL(int cacheTTL) {
            return set("cacheTTL", cacheTTL);
        }

        public Builder maxStaleness(int maxStaleness) {
            return set("maxStaleness", maxStaleness);
        }

        public Builder onFailure(Search.FallbackAction onFailure) {
            return set("onFailure", onFailure);
        }

        public SearchSettings build() {
            // Copies the builder's map, so later setter calls leave an already built instance
            // unchanged.
            return values.isEmpty() ? NONE : new SearchSettings(new TreeMap<>(values));
        }

        private Builder set(String member, Object value) {
            // Rejects null for the object-typed setters, using the member name as the message.
            // Primitive arguments autobox to Integer, Double or Boolean, which match the casts in
            // apply and the getters.
            values.put(member, Objects.requireNonNull(value, member));
            return this;
        }
    }
}
