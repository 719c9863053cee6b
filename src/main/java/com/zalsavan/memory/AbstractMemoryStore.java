package com.zalsavan.memory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 * Base for {@link MemoryStore} implementations: a lock-guarded conversation {@link #history},
 * the session binding of {@link #init}, and TF-IDF keyword search over message contents.
 *
 * <p>Subclasses guard every access to {@link #history} with {@link #lock}. Wrapping stores that
 * delegate elsewhere use the lock only to make compound operations atomic.
 */
public abstract class AbstractMemoryStore implements MemoryStore {

    /** Same word split as {@link NamespacedMemoryStore}: whitespace and punctuation, Unicode-aware. */
    private static final Pattern WORD_SPLITTER =
            Pattern.compile("[\\s\\p{Punct}]+", Pattern.UNICODE_CHARACTER_CLASS);

    /**
     * LinkedList is not thread-safe, so any access without this lock can corrupt it.
     */
    protected final ReentrantLock lock = new ReentrantLock();
    protected final LinkedList<Map<String, Object>> history = new LinkedList<>();

    /** Id passed to the last {@link #init}; null until then. */
    protected volatile String sessionId;

    @Override
    public void init(String sessionId) {
        this.sessionId = sessionId;
    }

    /** Number of messages held in {@link #history}. */
    public int size() {
        lock.lock();
        try {
            return history.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Ranks the string contents of the history by TF-IDF relevance to {@code query} and returns
     * at most {@code limit} of them, best first; contents sharing no term with the query are left
     * out.
     */
    @Override
    public List<String> search(String query, int limit) {
        // A null or blank query or a non-positive limit returns an empty immutable list without
        // taking the lock.
        if (query == null || query.isBlank() || limit <= 0) {
            return List.of();
        }
        // Contents are copied out under the lock and scored after release, so scoring never blocks
        // writers.
        List<String> documents = new ArrayList<>();
        lock.lock();
        try {
            for (Map<String, Object> message : history) {
                // Non-string or empty contents stay out of the corpus, so they never count toward
                // document frequency.
                if (message.get("content") instanceof String s && !s.isEmpty()) {
                    documents.add(s);
                }
            }
        } finally {
            lock.unlock();
        }
        double[] scores = tfIdfRelevanceScores(documents, query);
        // Boxed Integer indexes, since a Comparator cannot sort an int[].
        Integer[] order = new Integer[documents.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Descending score; equal scores keep history order.
        Arrays.sort(order, (a, b) -> Double.compare(scores[b], scores[a]));
        List<String> results = new ArrayList<>();
        for (Integer i : order) {
            // Scores are never negative and are sorted descending, so the first score of 0 means
            // every later one is 0 too.
            if (results.size() >= limit || scores[i] <= 0.0) {
                break;
            }
            results.add(documents.get(i));
        }
        return results;
    }

    /**
     * TF-IDF score of each document against {@code query}, aligned index for index with
     * {@code documents}: for every query term found in a document,
     * {@code (1 + ln tf) * (ln((N + 1) / (df + 1)) + 1)}. A document sharing no term scores 0.
     */
    protected static double[] tfIdfRelevanceScores(List<String> documents, String query) {
        double[] scores = new double[documents.size()];
        List<String> queryTerms = tokenize(query);
        // A query with no usable term, such as only one-letter words, leaves every score at 0.
        if (queryTerms.isEmpty()) {
            return scores;
        }
        int docCount = documents.size();
        Map<String, Integer> docFrequency = new HashMap<>();
        List<Map<String, Integer>> termFrequencies = new ArrayList<>(docCount);
        for (String doc : documents) {
            Map<String, Integer> tf = new HashMap<>();
            for (String term : tokenize(doc)) {
                tf.merge(term, 1, Integer::sum);
            }
            termFrequencies.add(tf);
            // Each distinct term counts once per document toward df, however often it repeats.
            for (String term : tf.keySet()) {
                docFrequency.merge(term, 1, Integer::sum);
            }
        }
        for (int i = 0; i < docCount; i++) {
            Map<String, Integer> tf = termFrequencies.get(i);
            double score = 0.0;
            // A repeated query term counts each time it appears, as in NamespacedMemoryStore.
            for (String term : queryTerms) {
                int count = tf.getOrDefault(term, 0);
                if (count == 0) {
                    continue;
                }
                // Never null here: count > 0 means the term was seen, so docFrequency holds it.
                int df = docFrequency.get(term);
                // Example with N=3: a term found once in 1 document gives (1+0)*(ln(4/2)+1) ≈
                // 1.69; found in all 3, the idf factor is ln(4/4)+1 = 1.0, never below 1.
                score += (1.0 + Math.log(count))
                        * (Math.log((double) (docCount + 1) / (df + 1)) + 1.0);
            }
            scores[i] = score;
        }
        return scores;
    }

    /** Lower-cased (ROOT) words of at least two characters. */
    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return tokens;
        }
        for (String token : WORD_SPLITTER.split(text.toLowerCase(Locale.ROOT))) {
            // Drops tokens shorter than two characters, including the empty leading token that
            // split returns when text starts with a separator.
            if (token.length() >= 2) {
                tokens.add(token);
            }
        }
        return tokens;
    }
}
