package com.zalsavan.rag;

import com.zalsavan.annotations.Knowledge;

import java.util.Objects;

/**
 * The effective configuration of one {@link Knowledge.Use#SEQUENTIAL SEQUENTIAL} knowledge:
 * the source it reads, with no search settings.
 */
public record SequentialConfig(String source) {

    /**
     * The source is stripped before it is stored, so "  docs " becomes "docs". Blank or
     * whitespace-only sources are rejected.
     */
    public SequentialConfig {
        Objects.requireNonNull(source, "source");
        source = source.strip();
        if (source.isEmpty()) {
            throw new IllegalArgumentException("source must not be blank");
        }
    }

    /**
     * The configuration of a SEQUENTIAL entry, whose source is its name.
     */
    public static SequentialConfig from(KnowledgeEntry entry) {
        Objects.requireNonNull(entry, "entry");
        if (entry.use() != Knowledge.Use.SEQUENTIAL) {
            throw new IllegalArgumentException(
                    "Knowledge '" + entry.name() + "' uses " + entry.use() + ", not SEQUENTIAL");
        }
        // The source is the entry's name, and the compact constructor strips it.
        return new SequentialConfig(entry.name());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Starts blank, so build() without a source() call fails with the blank-source error
         * instead of making an empty config.
         */
        private String source = "";

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public SequentialConfig build() {
            return new SequentialConfig(source);
        }
    }
}
