package com.zalsavan.knowledge;

import java.util.Objects;

/**
 * Represents a search result with document and relevance score.
 *
 * <p>A search result contains:
 * <ul>
 *   <li><strong>Document</strong> - The matched document</li>
 *   <li><strong>Score</strong> - Relevance/similarity score (higher is better)</li>
 * </ul>
 *
 * <p>This class is immutable.
 *
 * <p>Example usage:
 * <pre>
 * List&lt;SearchResult&gt; results = kb.search("java programming", 10);
 * for (SearchResult result : results) {
 *     System.out.println("Score: " + result.getScore());
 *     System.out.println("Content: " + result.getDocument().getContent());
 * }
 * </pre>
 */
public final class SearchResult implements Comparable<SearchResult> {
    private final Document document;
    private final double score;

    /**
     * Creates a new SearchResult.
     *
     * @param document the matched document
     * @param score the relevance score
     * @throws NullPointerException if document is null
     */
    public SearchResult(Document document, double score) {
        this.document = Objects.requireNonNull(document, "Document cannot be null");
        this.score = score;
    }

    /**
     * Gets the matched document.
     *
     * @return the document
     */
    public Document getDocument() {
        return document;
    }

    /**
     * Gets the relevance score. Its scale depends on the search method.
     *
     * @return relevance score
     */
    public double getScore() {
        return score;
    }

    /**
     * Convenience method to get document content.
     *
     * @return document content
     */
    public String getContent() {
        return document.getContent();
    }

    /**
     * Convenience method to get document ID.
     *
     * @return document ID
     */
    public String getDocumentId() {
        return document.getId();
    }

    /**
     * The order is reversed so that sorting gives a descending score. Double.compare places NaN
     * above every other value, so NaN results sort last. Two results with equal scores compare as
     * 0 even when their documents differ, so this ordering is not consistent with equals.
     */
    @Override
    public int compareTo(SearchResult other) {
        // Higher scores first
        return Double.compare(other.score, this.score);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchResult that = (SearchResult) o;
        // Double.compare makes NaN equal to NaN and keeps 0.0 distinct from -0.0, matching the
        // Double-boxed hash used in hashCode.
        return Double.compare(that.score, score) == 0 &&
               Objects.equals(document, that.document);
    }

    @Override
    public int hashCode() {
        return Objects.hash(document, score);
    }

    @Override
    public String toString() {
        return String.format("SearchResult{score=%.4f, document=%s}", score, document);
    }
}
