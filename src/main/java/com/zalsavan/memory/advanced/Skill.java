package com.zalsavan.memory.advanced;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * A named skill entry holding procedural knowledge, with tags and the time
 * it was last used.
 */
public record Skill(
        String name,
        String content,
        List<String> tags,
        Instant lastUsed
) {

    public Skill {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(content, "content");
        // Tags are copied into an immutable list and a null becomes an empty list, so later
        // changes to the caller's list do not affect the skill.
        tags = tags != null ? List.copyOf(tags) : List.of();
        // A missing lastUsed defaults to the construction time.
        if (lastUsed == null) lastUsed = Instant.now();
    }

    /** Return a copy with {@link #lastUsed} set to now. */
    public Skill touch() {
        return new Skill(name, content, tags, Instant.now());
    }
}
