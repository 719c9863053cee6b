/*
 * Keeps an in-memory store of entries that agents post, indexes them by id, type and author,
 * records one vote per voter on entries, and pushes each new entry to subscribed callbacks. Every
 * posting path builds or accepts an Entry and goes through addEntry, which appends to the master
 * list, updates the three index maps and then calls notifyListeners in the posting thread. Queries
 * either copy an index list or scan the master list. Pending proposals and open questions are
 * found by matching other entries' parent ids. Votes live in a separate map keyed by entry id and
 * are accepted only for ids present in byId.
 */
package com.zalsavan.communication;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared Blackboard - Centralized knowledge store for multi-agent collaboration.
 *
 * The blackboard acts as a shared memory where agents can post discoveries,
 * opportunities, risks, proposals, and collaborative decisions.
 *
 * Key concepts:
 * - Entries: Typed knowledge items posted by agents
 * - Voting: Agents can vote on proposals
 * - Listeners: Agents can subscribe to entry types
 */
public class SharedBlackboard {

    private static final Logger logger = LoggerFactory.getLogger(SharedBlackboard.class);

    // Entry storage
    private final List<Entry> entries = new CopyOnWriteArrayList<>();
    /**
     * Per-type lists in posting order, each created on the first entry of its type; copy-on-write
     * lists let readers iterate while other threads post.
     */
    private final Map<EntryType, List<Entry>> byType = new ConcurrentHashMap<>();
    /**
     * Same layout as byType but keyed by authorId, so getByAuthor needs no scan.
     */
    private final Map<String, List<Entry>> byAuthor = new ConcurrentHashMap<>();
    /**
     * Id lookup used by getById and by vote's existence check; posting a second entry with an
     * existing id replaces the first here, while both remain in entries and in the type and author
     * lists.
     */
    private final Map<String, Entry> byId = new ConcurrentHashMap<>();

    // Voting
    private final Map<String, Map<String, VoteType>> votes = new ConcurrentHashMap<>(); // entryId -> (voterId -> vote)

    // Listeners
    private final List<Consumer<Entry>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Callbacks keyed by entry type; they run after the global listeners for every entry whose
     * type matches.
     */
    private final Map<EntryType, List<Consumer<Entry>>> typeListeners = new ConcurrentHashMap<>();

    /**
     * Posts a new entry to the blackboard.
     */
    public Entry post(String authorId, EntryType type, String title, Object content) {
        // build() throws IllegalStateException for a blank author or title or a null type, so
        // nothing is stored or announced for invalid input.
        Entry entry = Entry.builder()
                .authorId(authorId)
                .type(type)
                .title(title)
                .content(content)
                .build();

        return addEntry(entry);
    }

    /**
     * Posts a pre-built entry.
     */
    public Entry post(Entry entry) {
        return addEntry(entry);
    }

    /**
     * Posts a reply to an existing entry.
     */
    public Entry reply(String authorId, String parentId, EntryType type, String title, Object content) {
        // The parentId is not checked against byId, so a reply to an unknown id is stored and
        // later queries simply find no parent for it.
        Entry entry = Entry.builder()
                .authorId(authorId)
                .parentId(parentId)
                .type(type)
                .title(title)
                .content(content)
                .build();

        return addEntry(entry);
    }

    /**
     * Indexes are filled before listeners run, so a listener can already find the new entry
     * through getById, getByType or getByAuthor; listener errors never undo the stored entry.
     */
    private Entry addEntry(Entry entry) {
        // Store
        entries.add(entry);
        byId.put(entry.getId(), entry);
        byType.computeIfAbsent(entry.getType(), k -> new CopyOnWriteArrayList<>()).add(entry);
        byAuthor.computeIfAbsent(entry.getAuthorId(), k -> new CopyOnWriteArrayList<>()).add(entry);

        // Notify listeners
        notifyListeners(entry);

        logger.debug("Entry posted: {}", entry);
        return entry;
    }

    // === Voting ===

    /**
     * Casts a vote on an entry.
     */
    public void vote(String entryId, String voterId, VoteType voteType) {
        // Votes are only recorded for entries that exist; the check uses byId, so entries removed
        // by clear() can no longer be voted on.
        if (!byId.containsKey(entryId)) {
            throw new IllegalArgumentException("Entry not found: " + entryId);
        }
        // A voter's later vote replaces the earlier one, so each voter is counted once, with their
        // latest choice.
        votes.computeIfAbsent(entryId, k -> new ConcurrentHashMap<>()).put(voterId, voteType);
        logger.debug("Vote cast: {} voted {} on {}", voterId, voteType, entryId);
    }

    /**
     * Gets vote results for an entry.
     */
    public VoteResult getVoteResult(String entryId) {
        // An id with no votes, or one that was never posted, yields an empty map and so a result
        // of all zeros.
        Map<String, VoteType> entryVotes = votes.getOrDefault(entryId, Collections.emptyMap());

        int approvals = (int) entryVotes.values().stream().filter(v -> v == VoteType.APPROVE).count();
        int rejections = (int) entryVotes.values().stream().filter(v -> v == VoteType.REJECT).count();
        int abstentions = (int) entryVotes.values().stream().filter(v -> v == VoteType.ABSTAIN).count();

        // The voter ids are copied into a new set, so the returned result does not change when
        // votes are cast later.
        return new VoteResult(approvals, rejections, abstentions, new HashSet<>(entryVotes.keySet()));
    }

    /**
     * Checks if an entry has consensus (configurable threshold).
     */
    public boolean hasConsensus(String entryId, int minVotes, double approvalThreshold) {
        VoteResult result = getVoteResult(entryId);
        // minVotes counts abstentions too, but the ratio ignores them: 3 approve, 1 reject and 2
        // abstain gives total 6 and ratio 0.75, so minVotes 5 with threshold 0.7 returns true.
        if (result.total() < minVotes) {
            return false;
        }
        return result.approvalRatio() >= approvalThreshold;
    }

    // === Querying ===

    /**
     * Gets all entries.
     */
    public List<Entry> getAllEntries() {
        // Returns a copy, so callers may modify the list without touching the blackboard.
        return new ArrayList<>(entries);
    }

    /**
     * Gets an entry by ID.
     */
    public Optional<Entry> getById(String entryId) {
        return Optional.ofNullable(byId.get(entryId));
    }

    /**
     * Gets entries by type.
     */
    public List<Entry> getByType(EntryType type) {
        return new ArrayList<>(byType.getOrDefault(type, Collections.emptyList()));
    }

    /**
     * Gets entries by author.
     */
    public List<Entry> getByAuthor(String authorId) {
        return new ArrayList<>(byAuthor.getOrDefault(authorId, Collections.emptyList()));
    }

    /**
     * Gets replies to an entry.
     */
    public List<Entry> getReplies(String entryId) {
        // Scans every entry and matches direct children only. Sorting by timestamp can differ from
        // posting order when timestamps were set through the builder.
        return entries.stream()
                .filter(e -> entryId.equals(e.getParentId()))
                .sorted(Comparator.comparing(Entry::getTimestamp))
                .collect(Collectors.toList());
    }

    /**
     * Gets the most recent N entries.
     */
    public List<Entry> getRecent(int count) {
        // With 10 entries and count 3 the start is 7 and the last three posted are returned; a
        // count larger than the size gives start 0 and the whole list.
        int start = Math.max(0, entries.size() - count);
        return new ArrayList<>(entries.subList(start, entries.size()));
    }

    /**
     * Finds entries matching a predicate.
     */
    public List<Entry> find(Predicate<Entry> predicate) {
        return entries.stream()
                .filter(predicate)
                .collect(Collectors.toList());
    }

    /**
     * Gets pending proposals (proposals without decisions).
     */
    public List<Entry> getPendingProposals() {
        // A proposal counts as decided once any DECISION or APPROVAL entry names it as parent;
        // votes cast through vote() do not affect this list.
        Set<String> decidedIds = entries.stream()
                .filter(e -> e.getType() == EntryType.DECISION || e.getType() == EntryType.APPROVAL)
                .map(Entry::getParentId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        return entries.stream()
                .filter(e -> e.getType() == EntryType.DESIGN_PROPOSAL ||
                           e.getType() == EntryType.CODE_PROPOSAL ||
                           e.getType() == EntryType.TEST_PROPOSAL)
                .filter(e -> !decidedIds.contains(e.getId()))
                .collect(Collectors.toList());
    }

    /**
     * Gets unanswered questions.
     */
    public List<Entry> getOpenQuestions() {
        // One ANSWER whose parent is the question's id is enough to close it; answers to other
        // entry types are ignored.
        Set<String> answeredIds = entries.stream()
                .filter(e -> e.getType() == EntryType.ANSWER)
                .map(Entry::getParentId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        return getByType(EntryType.QUESTION).stream()
                .filter(q -> !answeredIds.contains(q.getId()))
                .collect(Collectors.toList());
    }

    /**
     * Gets concerns related to a proposal.
     */
    public List<Entry> getConcerns(String proposalId) {
        // Only concerns posted directly as replies to the proposal are returned, not concerns
        // replying to other replies.
        return entries.stream()
                .filter(e -> e.getType() == EntryType.CONCERN)
                .filter(e -> proposalId.equals(e.getParentId()))
                .collect(Collectors.toList());
    }

    // === Listeners ===

    /**
     * Adds a listener for all entry types.
     */
    public void addListener(Consumer<Entry> listener) {
        listeners.add(listener);
    }

    /**
     * Removes a listener.
     */
    public void removeListener(Consumer<Entry> listener) {
        // Removal matches by equals, which for lambdas is identity, so the same instance that was
        // registered must be passed.
        listeners.remove(listener);
    }

    /**
     * Adds a listener for specific entry types.
     */
    public void addTypeListener(EntryType type, Consumer<Entry> listener) {
        typeListeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Removes a type-specific listener.
     */
    public void removeTypeListener(EntryType type, Consumer<Entry> listener) {
        List<Consumer<Entry>> typeList = typeListeners.get(type);
        if (typeList != null) {
            typeList.remove(listener);
        }
    }

    /**
     * Listeners run synchronously in the poster's thread, global ones first, then type ones. An
     * exception from one is logged and the rest still run, and post() still returns the entry.
     */
    private void notifyListeners(Entry entry) {
        // Global listeners
        for (Consumer<Entry> listener : listeners) {
            try {
                listener.accept(entry);
            } catch (Exception e) {
                logger.error("Error in blackboard listener", e);
            }
        }

        // Type-specific listeners
        List<Consumer<Entry>> typeList = typeListeners.get(entry.getType());
        if (typeList != null) {
            for (Consumer<Entry> listener : typeList) {
                try {
                    listener.accept(entry);
                } catch (Exception e) {
                    logger.error("Error in blackboard type listener", e);
                }
            }
        }
    }

    // === Statistics ===

    /**
     * Gets summary of blackboard contents.
     */
    public String getSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("Blackboard Summary\n");
        sb.append("==================\n");
        sb.append("Total entries: ").append(entries.size()).append("\n");
        sb.append("\nBy type:\n");

        // Types are listed in enum declaration order, and types with no entries are left out.
        for (EntryType type : EntryType.values()) {
            int count = byType.getOrDefault(type, Collections.emptyList()).size();
            if (count > 0) {
                sb.append("  ").append(type).append(": ").append(count).append("\n");
            }
        }

        // Each of these calls rescans the whole entry list.
        sb.append("\nPending proposals: ").append(getPendingProposals().size()).append("\n");
        sb.append("Open questions: ").append(getOpenQuestions().size()).append("\n");

        return sb.toString();
    }

    /**
     * Gets the number of entries.
     */
    public int size() {
        return entries.size();
    }

    /**
     * Checks if blackboard is empty.
     */
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * Clears all entries (use with caution).
     */
    public void clear() {
        // Registered listeners are kept, so they keep receiving entries posted after the clear.
        entries.clear();
        byType.clear();
        byAuthor.clear();
        byId.clear();
        votes.clear();
        logger.info("Blackboard cleared");
    }

    // === Nested Types ===

    /**
     * Entry types for different kinds of blackboard content.
     */
    public enum EntryType {
        // Discovery
        ISSUE_FOUND,
        OPPORTUNITY,
        RESEARCH_FINDING,

        // Proposals
        DESIGN_PROPOSAL,
        CODE_PROPOSAL,
        TEST_PROPOSAL,

        // Work coordination
        WORK_IN_PROGRESS,
        WORK_COMPLETED,
        WORK_BLOCKED,

        // Collaboration
        CONCERN,
        APPROVAL,
        QUESTION,
        ANSWER,

        // Knowledge
        FACT,
        ASSUMPTION,

        // Decisions
        DECISION,
        CONSENSUS,
        ACTION_ITEM
    }

    /**
     * Vote types.
     */
    public enum VoteType {
        APPROVE,
        REJECT,
        ABSTAIN
    }

    /**
     * Result of voting on an entry.
     */
    public record VoteResult(int approvals, int rejections, int abstentions, Set<String> voters) {
        /**
         * Abstentions count toward total, which hasConsensus compares with minVotes.
         */
        public int total() { return approvals + rejections + abstentions; }
        /**
         * The ratio uses only approvals and rejections: 2 approve and 1 reject give 0.667. With no
         * decided votes it is 0.0, so any positive threshold fails.
         */
        public double approvalRatio() {
            int decided = approvals + rejections;
            return decided > 0 ? (double) approvals / decided : 0.0;
        }
        public boolean isPassing(double threshold) { return approvalRatio() >= threshold; }

        @Override
        public String toString() {
            // The percentage is rounded to whole numbers, so 2 of 3 approvals shows as 67%.
            return String.format("Approve: %d, Reject: %d, Abstain: %d (%.0f%% approval)",
                    approvals, rejections, abstentions, approvalRatio() * 100);
        }
    }

    /**
     * Blackboard entry.
     */
    public static class Entry {
        private final String id;
        private final String authorId;
        private final EntryType type;
        private final String title;
        private final Object content;
        private final Instant timestamp;
        private final String parentId;
        private final Map<String, Object> metadata;
        private final int priority;

        private Entry(Builder builder) {
            // Builder-supplied ids are kept as given; otherwise a random UUID string makes each
            // entry's id distinct.
            this.id = builder.id != null ? builder.id : UUID.randomUUID().toString();
            this.authorId = builder.authorId;
            this.type = builder.type;
            this.title = builder.title;
            this.content = builder.content;
            this.timestamp = builder.timestamp != null ? builder.timestamp : Instant.now();
            this.parentId = builder.parentId;
            // Map.copyOf makes an unmodifiable copy and throws NullPointerException on a null key
            // or value; later changes to the builder's map do not reach the entry.
            this.metadata = builder.metadata != null ? Map.copyOf(builder.metadata) : Collections.emptyMap();
            // Keeps priority within 1 to 10: 0 becomes 1, 15 becomes 10, and the builder default
            // of 5 is unchanged.
            this.priority = Math.max(1, Math.min(10, builder.priority)); // Clamp 1-10
        }

        public String getId() { return id; }
        public String getAuthorId() { return authorId; }
        public EntryType getType() { return type; }
        public String getTitle() { return title; }
        public Object getContent() { return content; }
        public Instant getTimestamp() { return timestamp; }
        public String getParentId() { return parentId; }
        /**
         * Returns the unmodifiable metadata map built in the constructor, or an empty map when
         * none was given.
         */
        public Map<String, Object> getSpec() { return metadata; }
        public int getPriority() { return priority; }
        /**
         * An empty parentId is not a reply here, while getReplies and the proposal and question
         * queries compare parentId by equals only.
         */
        public boolean isReply() { return parentId != null && !parentId.isEmpty(); }

        /**
         * Get content as a specific type.
         */
        @SuppressWarnings("unchecked")
        public <T> T getContentAs(Class<T> clazz) {
            // The cast is unchecked, so a wrong class does not fail here; a ClassCastException
            // appears where the caller uses the result as T.
            return (T) content;
        }

        /**
         * Get a metadata value.
         */
        @SuppressWarnings("unchecked")
        public <T> T getSpecValue(String key) {
            // Unchecked like getContentAs; a missing key returns null.
            return (T) metadata.get(key);
        }

        @Override
        public String toString() {
            // Shows only the first eight characters of the id, or the whole id if it is shorter.
            return String.format("[%s] %s by %s: %s", type, title, authorId, id.substring(0, Math.min(8, id.length())));
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private String id;
            private String authorId;
            private EntryType type;
            private String title;
            private Object content;
            private Instant timestamp;
            private String parentId;
            private Map<String, Object> metadata;
            /**
             * The default priority 5 is used when the caller never sets one.
             */
            private int priority = 5;

            public Builder id(String id) { this.id = id; return this; }
            public Builder authorId(String authorId) { this.authorId = authorId; return this; }
            public Builder type(EntryType type) { this.type = type; return this; }
            public Builder title(String title) { this.title = title; return this; }
            public Builder content(Object content) { this.content = content; return this; }
            public Builder timestamp(Instant timestamp) { this.timestamp = timestamp; return this; }
            public Builder parentId(String parentId) { this.parentId = parentId; return this; }
            public Builder metadata(Map<String, Object> metadata) { this.metadata = metadata; return this; }
            public Builder priority(int priority) { this.priority = priority; return this; }

            /**
             * Creates a HashMap on first use and adds to the map held by the builder; build copies
             * it, so the Entry does not share it.
             */
            public Builder addSpec(String key, Object value) {
                if (this.metadata == null) {
                    this.metadata = new HashMap<>();
                }
                this.metadata.put(key, value);
                return this;
            }

            /**
             * Only author, type and title are required; content, parent, timestamp and metadata
             * may stay null and get defaults in the constructor.
             */
            public Entry build() {
                if (authorId == null || authorId.isBlank()) {
                    throw new IllegalStateException("Author ID is required");
                }
                if (type == null) {
                    throw new IllegalStateException("Entry type is required");
                }
                if (title == null || title.isBlank()) {
                    throw new IllegalStateException("Title is required");
                }
                return new Entry(this);
            }
        }
    }
}
