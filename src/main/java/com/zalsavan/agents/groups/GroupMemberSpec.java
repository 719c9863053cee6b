/*
 * Holds one agent's group membership settings as an immutable record, built from a GroupMember
 * annotation or from fixed defaults, with small queries for group presence and role.
 */
package com.zalsavan.agents.groups;

import com.zalsavan.annotations.GroupMember;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Specification for an agent's group membership configuration.
 * Parsed from @GroupMember annotations at runtime.
 */
public record GroupMemberSpec(
    List<String> groups,
    boolean autoJoin,
    boolean autoCreateGroups,
    String role,
    int priority,
    int maxConcurrentTasks
) {
    public static GroupMemberSpec from(GroupMember annotation) {
        // A null annotation is rejected here, before any accessor is called on it.
        if (annotation == null) {
            throw new IllegalArgumentException("GroupMember annotation cannot be null");
        }
        // The annotation's groups array is copied into an unmodifiable list, so the record does
        // not share that array.
        return new GroupMemberSpec(
            List.copyOf(Arrays.asList(annotation.groups())),
            annotation.autoJoin(),
            annotation.autoCreateGroups(),
            annotation.role(),
            annotation.priority(),
            annotation.maxConcurrentTasks()
        );
    }

    public static GroupMemberSpec empty() {
        return new GroupMemberSpec(
            Collections.emptyList(),
            true,  // autoJoin default
            false, // autoCreateGroups default
            "member",
            5,     // default priority
            1      // default max concurrent tasks
        );
    }

    /**
     * List.of throws NullPointerException for a null array or any null group name; all other
     * fields match empty().
     */
    public static GroupMemberSpec of(String... groups) {
        return new GroupMemberSpec(
            List.of(groups),
            true,
            false,
            "member",
            5,
            1
        );
    }

    public boolean hasGroups() {
        return groups != null && !groups.isEmpty();
    }

    public boolean isLeader() {
        // Matching ignores case, so "Leader" counts; a null role gives false because
        // equalsIgnoreCase(null) is false.
        return "leader".equalsIgnoreCase(role);
    }

    public boolean isObserver() {
        return "observer".equalsIgnoreCase(role);
    }
}
