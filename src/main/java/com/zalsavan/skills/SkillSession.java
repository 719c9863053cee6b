/*
 * Tracks the skills activated in one session, keyed by lowercase name and kept in activation
 * order. activate renders the skill body through SkillSubstitution and wraps it with the
 * arguments, environment and a timestamp in an ActiveSkill, which it stores and returns. One
 * ReentrantLock guards every read and write of the map, and lookups by name are case-insensitive.
 */
package com.zalsavan.skills;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

public final class SkillSession {

    private final ReentrantLock lock = new ReentrantLock();
    private final Map<String, ActiveSkill> active = new LinkedHashMap<>();

    public ActiveSkill activate(
            Skill skill, List<String> arguments, Map<String, String> environment) {
        Objects.requireNonNull(skill, "skill");
        Objects.requireNonNull(arguments, "arguments");
        Objects.requireNonNull(environment, "environment");
        // Rendering runs before the lock is taken, so substitution work never holds it.
        String renderedBody = SkillSubstitution.apply(skill.body(), arguments, environment);
        ActiveSkill snapshot = new ActiveSkill(
                skill, renderedBody, arguments, environment, Instant.now());
        lock.lock();
        try {
            String key = skill.name().toLowerCase(java.util.Locale.ROOT);
            // Removing first moves a re-activated skill to the end; a plain put on an existing
            // LinkedHashMap key would keep its old position.
            active.remove(key);
            active.put(key, snapshot);
        } finally {
            lock.unlock();
        }
        return snapshot;
    }

    public Optional<ActiveSkill> deactivate(String name) {
        if (name == null) {
            return Optional.empty();
        }
        lock.lock();
        try {
            return Optional.ofNullable(active.remove(name.toLowerCase(java.util.Locale.ROOT)));
        } finally {
            lock.unlock();
        }
    }

    public List<ActiveSkill> activeSkills() {
        lock.lock();
        try {
            // Returns a copy so callers can iterate without holding the lock.
            return new ArrayList<>(active.values());
        } finally {
            lock.unlock();
        }
    }

    public boolean isActive(String name) {
        if (name == null) {
            return false;
        }
        lock.lock();
        try {
            return active.containsKey(name.toLowerCase(java.util.Locale.ROOT));
        } finally {
            lock.unlock();
        }
    }

    public void clear() {
        lock.lock();
        try {
            active.clear();
        } finally {
            lock.unlock();
        }
    }
}
