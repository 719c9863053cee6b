package com.zalsavan.memory.advanced;

import com.zalsavan.memory.strategy.MemoryEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

/**
 * Thread-safe in-memory BM25 index for lexical retrieval.
 *
 * <p>Documents are tokenized using only {@link String#toLowerCase(java.util.Locale)}
 * and the Unicode-aware non-word regex {@code \W+}. Callers that need
 * stemming, stop words, or language-specific tokenization should
 * pre-process their query/documents before {@link #add(MemoryEntry)}/
 * {@link #search(String, int)}.</p>
 *
 * <p>Concurrency: a {@link ReadWriteLock} guards the index. {@link #search}
 * holds the read lock while collecting candidates and scoring them, so
 * concurrent searches can run in parallel while writes are excluded.</p>
 */
public final class BM25Index {

    private static final double K1 = 1.2;
    private static final double B = 0.75;
    private static final Pattern NON_WORD = Pattern.compile("\\W+", Pattern.UNICODE_CHARACTER_CLASS);

    /** Min-heap ordering: worst candidate has the lowest score; ties broken deterministically. */
    private static final Comparator<ScoredEntry> WORST_FIRST =
            Comparator.comparingDouble(ScoredEntry::score)
                    .thenComparing(e -> e.entry().id(), Comparator.reverseOrder());

    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /** id -> indexed document. */
    private final Map<String, Document> documents = new HashMap<>();

    /** term -> set of document ids containing the term. */
    private final Map<String, Set<String>> postings = new HashMap<>();

    /** Sum of document lengths, for computing average document length. */
    private long totalTokens;

    /**
     * Add a document to the index. Re-adding an entry with the same id
     * replaces the previous document.
     */
    public void add(MemoryEntry entry) {
        Objects.requireNonNull(entry, "entry");

        // Tokenizing and counting happen before the write lock is taken, so the expensive text
        // work never blocks concurrent searches.
        List<String> tokens = tokenize(entry.content());
        Map<String, Integer> termFrequencies = new HashMap<>();
        for (String token : tokens) {
            termFrequencies.merge(token, 1, Integer::sum);
        }
        // The frequency map is copied into an immutable map, so the stored document cannot change
        // after it is published under the lock.
        Document document = new Document(entry, Map.copyOf(termFrequencies), tokens.size());

        lock.writeLock().lock();
        try {
            // Putting first and then unindexing the replaced document keeps the posting sets and
            // totalTokens consistent when an id is re-added; the new terms are indexed afterwards,
            // so shared terms keep this id.
            Document replaced = documents.put(entry.id(), document);
            unindex(replaced);
            for (String term : document.termFrequencies().keySet()) {
                postings.computeIfAbsent(term, ignored -> new HashSet<>()).add(entry.id());
            }
            totalTokens += document.length();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Remove a document by id; a no-op if the id is unknown. Returns whether a document was removed. */
    public boolean remove(String id) {
        Objects.requireNonNull(id, "id");
        lock.writeLock().lock();
        try {
            Document removed = documents.remove(id);
            unindex(removed);
            return removed != null;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Score all documents against the query and return the top {@code topK} by BM25 score.
     *
     * @return scores descending; empty if the index is empty or no document matches any query term
     */
    public List<ScoredEntry> search(String query, int topK) {
        Objects.requireNonNull(query, "query");
        List<String> queryTokens = tokenize(query);
        if (queryTokens.isEmpty() || topK <= 0) {
            return List.of();
        }

        // The heap holds at most topK entries with the weakest on top, so choosing the best k of n
        // candidates costs O(n log k) rather than a full sort.
        PriorityQueue<ScoredEntry> topHeap = new PriorityQueue<>(WORST_FIRST);
        lock.readLock().lock();
        try {
            int documentCount = documents.size();
            if (documentCount == 0) {
                return List.of();
            }
            // Average length is computed under the read lock so it matches the documentCount and
            // postings used for scoring. Example: 30 tokens over 3 documents gives 10.0.
            double averageDocumentLength = (double) totalTokens / documentCount;

            Set<String> candidates = new HashSet<>();
            for (String term : queryTokens) {
                candidates.addAll(postings.getOrDefault(term, Set.of()));
            }

            for (String id : candidates) {
                Document document = documents.get(id);
                int documentLength = document.length();
                double score = 0.0;
                for (String term : queryTokens) {
                    Set<String> postingSet = postings.get(term);
                    if (postingSet == null) {
                        continue;
                    }
                    int documentFrequency = postingSet.size();
                    // Adding 1 inside the log keeps idf positive even for a term found in every
                    // document. Example: N=10, df=10 gives log(1 + 0.5/10.5), about 0.047.
                    double idf = Math.log(1.0 + (documentCount - documentFrequency + 0.5) / (documentFrequency + 0.5));
                    int termFrequency = document.termFrequencies().getOrDefault(term, 0);
                    // With K1=1.2 and B=0.75, a document of average length with tf=1 gets 2.2/2.2
                    // = 1.0; longer documents get a smaller value.
                    double normalizedTf = (termFrequency * (K1 + 1.0))
                            / (termFrequency + K1 * (1.0 - B + B * documentLength / averageDocumentLength));
                    score += idf * normalizedTf;
                }
                // A document whose tokens have all been dropped can still score 0, and such
                // documents are skipped so they never enter the results.
                if (score <= 0.0) {
                    continue;
                }

                ScoredEntry candidate = new ScoredEntry(document.entry(), score);
                if (topHeap.size() < topK) {
                    topHeap.offer(candidate);
                } else if (WORST_FIRST.compare(candidate, topHeap.peek()) > 0) {
                    topHeap.poll();
                    topHeap.offer(candidate);
                }
            }
        } finally {
            lock.readLock().unlock();
        }

        List<ScoredEntry> results = new ArrayList<>(topHeap);
        // Reversing the worst-first order gives score descending, with ties sorted by ascending
        // id.
        results.sort(WORST_FIRST.reversed());
        return Collections.unmodifiableList(results);
    }

    /** Number of indexed documents. Intended for tests and diagnostics. */
    public int size() {
        lock.readLock().lock();
        try {
            return documents.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Drop all indexed documents. */
    public void clear() {
        lock.writeLock().lock();
        try {
            documents.clear();
            postings.clear();
            totalTokens = 0;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * A null document is accepted, so add and remove can pass in whatever Map.remove or Map.put
     * returned. Empty posting sets are dropped so that postings.get returns null for unused terms.
     */
    private void unindex(Document document) {
        if (document == null) {
            return;
        }
        String id = document.entry().id();
        for (String term : document.termFrequencies().keySet()) {
            Set<String> postingSet = postings.get(term);
            if (postingSet != null && postingSet.remove(id) && postingSet.isEmpty()) {
                postings.remove(term);
            }
        }
        totalTokens -= document.length();
    }

    /** Lowercase + split on non-word characters, dropping the empty token produced by leading delimiters. */
    static List<String> tokenize(String text) {
        if (text == null || text.isEmpty()) {
            return List.of();
        }
        // Locale.ROOT keeps lowercasing independent of the default locale. Without it, a Turkish
        // locale would map "I" to a dotless i and index and query terms would not match.
        String[] parts = NON_WORD.split(text.toLowerCase(Locale.ROOT));
        List<String> tokens = new ArrayList<>(parts.length);
        for (String part : parts) {
            // A leading delimiter makes split produce an empty first element. For example, " a b"
            // splits into "", "a", "b", and the empty part is discarded here.
            if (!part.isEmpty()) {
                tokens.add(part);
            }
        }
        return Collections.unmodifiableList(tokens);
    }

    private record Document(MemoryEntry entry, Map<String, Integer> termFrequencies, int length) {}
}
