package com.zalsavan.rag;

import java.util.List;
import java.util.Objects;

/**
 * The DIRECT chat knowledge an agent gives every turn, built by
 * {@link RetrievalSpi#prepareChatKnowledge}.
 */
@FunctionalInterface
public interface ChatKnowledgeContext {

    /** The knowledge of one chat turn; called once per turn. */
    Turn next(ChatRetrievalContext context);

    /**
     * One source's text placed in the prompt as is.
     *
     * @param source the knowledge source name
     * @param content its text
     */
    record Block(String source, String content) {

        /**
         * Both are required, but empty text is allowed.
         */
        public Block {
            Objects.requireNonNull(source, "source");
            Objects.requireNonNull(content, "content");
        }
    }

    /**
     * One turn's knowledge: the blocks declared before and after the SEARCH sources, and the
     * usage rows, where SEARCH rows are placeholders the search fills in.
     */
    record Turn(List<Block> beforeSearch, List<Block> afterSearch, List<KnowledgeUsage> usage) {

        /**
         * No blocks and no usage rows, so isEmpty() is true.
         */
        public static final Turn EMPTY = new Turn(List.of(), List.of());

        public Turn {
            // List.copyOf detaches from the caller's lists and rejects null lists or elements.
            beforeSearch = List.copyOf(beforeSearch);
            afterSearch = List.copyOf(afterSearch);
            usage = List.copyOf(usage);
        }

        public Turn(List<Block> beforeSearch, List<Block> afterSearch) {
            this(beforeSearch, afterSearch, List.of());
        }

        /** True when the turn has no text to give; usage alone does not count. */
        public boolean isEmpty() {
            // A turn with only usage rows is still empty.
            return beforeSearch.isEmpty() && afterSearch.isEmpty();
        }
    }
}
