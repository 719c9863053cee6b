/*
 * Immutable task record handed to a group, where each change returns a new copy. The Builder
 * supplies defaults and a fresh random ID, the compact constructor replaces null optional fields,
 * and withAssignee, withStatus and withResult move a task through ASSIGNED, RUNNING and a final
 * status while stamping start and completion times. isTerminal and withStatus both rely on the
 * four final statuses being declared last in Status.
 */
package com.zalsavan.agents.groups;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Represents a task to be executed by a group.
 * 
 * @param id task ID
 * @param name task name
 * @param description task description
 * @param priority task priority
 * @param timeout task timeout
 * @param requiredCapabilities required capabilities
 * @param parameters task parameters
 * @param status task status
 * @param assigneeId assigned agent ID
 * @param createdAt creation timestamp
 * @param startedAt start timestamp
 * @param completedAt completion timestamp
 * @param result task result
 */
public record GroupTask(
    String id,
    String name,
    String description,
    Priority priority,
    Duration timeout,
    List<String> requiredCapabilities,
    Map<String, Object> parameters,
    Status status,
    String assigneeId,
    Instant createdAt,
    Instant startedAt,
    Instant completedAt,
    Object result
) {
    
    public enum Priority {
        /**
         * Each level is given explicitly, so it stays fixed even if the constants are reordered.
         */
        LOW(0), NORMAL(1), HIGH(2), CRITICAL(3);
        
        private final int level;
        
        Priority(int level) {
            this.level = level;
        }
        
        public int getLevel() {
            return level;
        }
    }
    
    /**
     * Order matters: withStatus treats every constant from COMPLETED onward as final, so a new
     * non-final status must be declared before COMPLETED.
     */
    public enum Status {
        PENDING,
        ASSIGNED,
        RUNNING,
        COMPLETED,
        FAILED,
        CANCELLED,
        TIMEOUT
    }
    
    public GroupTask {
        // Only id and name are mandatory; other nulls get defaults, such as NORMAL priority and a
        // five-minute timeout, so hasRequirements needs no null check, while description,
        // assigneeId, startedAt, completedAt and result may stay null.
        Objects.requireNonNull(id, "id required");
        Objects.requireNonNull(name, "name required");
        if (priority == null) priority = Priority.NORMAL;
        if (timeout == null) timeout = Duration.ofMinutes(5);
        if (requiredCapabilities == null) requiredCapabilities = List.of();
        if (parameters == null) parameters = Map.of();
        if (status == null) status = Status.PENDING;
        if (createdAt == null) createdAt = Instant.now();
    }
    
    /**
     * Check if task is in terminal state.
     */
    public boolean isTerminal() {
        return status == Status.COMPLETED || 
               status == Status.FAILED || 
               status == Status.CANCELLED ||
               status == Status.TIMEOUT;
    }
    
    /**
     * Check if task is assigned.
     */
    public boolean isAssigned() {
        // Only assigneeId is consulted, not status, so a task built directly with an assignee and
        // PENDING status still counts as assigned.
        return assigneeId != null;
    }
    
    /**
     * Check if task has requirements.
     */
    public boolean hasRequirements() {
        return !requiredCapabilities.isEmpty();
    }
    
    /**
     * Create a copy with updated status.
     */
    public GroupTask withStatus(Status newStatus) {
        Instant started = startedAt;
        Instant completed = completedAt;
        
        // startedAt is stamped only the first time RUNNING is applied; PENDING to RUNNING sets it,
        // and a later RUNNING to RUNNING keeps the original instant.
        if (newStatus == Status.RUNNING && started == null) {
            started = Instant.now();
        }
        // COMPLETED, FAILED, CANCELLED and TIMEOUT all stamp completedAt once; newStatus must be
        // non-null because ordinal() is called on it.
        if (newStatus.ordinal() >= Status.COMPLETED.ordinal() && completed == null) {
            completed = Instant.now();
        }
        
        return new GroupTask(
            id, name, description, priority, timeout, requiredCapabilities,
            parameters, newStatus, assigneeId, createdAt, started, completed, result
        );
    }
    
    /**
     * Create a copy with assignee.
     */
    public GroupTask withAssignee(String agentId) {
        // Always resets status to ASSIGNED, whatever the current status, and keeps the existing
        // timestamps and result.
        return new GroupTask(
            id, name, description, priority, timeout, requiredCapabilities,
            parameters, Status.ASSIGNED, agentId, createdAt, startedAt, completedAt, result
        );
    }
    
    /**
     * Create a copy with result.
     */
    public GroupTask withResult(Object taskResult) {
        // Unlike withStatus, this forces COMPLETED and replaces completedAt with the current
        // instant on every call; startedAt stays null if RUNNING was never applied.
        return new GroupTask(
            id, name, description, priority, timeout, requiredCapabilities,
            parameters, Status.COMPLETED, assigneeId, createdAt, startedAt, Instant.now(), taskResult
        );
    }
    
    /**
     * Create a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Create a simple task with name.
     */
    public static GroupTask of(String name) {
        return builder().name(name).build();
    }
    
    /**
     * Create a task with name and description.
     */
    public static GroupTask of(String name, String description) {
        return builder().name(name).description(description).build();
    }
    
    /**
     * Builder for GroupTask.
     */
    public static final class Builder {
        /**
         * These two defaults are taken when the Builder is created, not at build(), so one builder
         * used for several build() calls yields tasks that share id and createdAt.
         */
        private String id = UUID.randomUUID().toString();
        private String name;
        private String description;
        private Priority priority = Priority.NORMAL;
        private Duration timeout = Duration.ofMinutes(5);
        private List<String> requiredCapabilities = List.of();
        private Map<String, Object> parameters = Map.of();
        /**
         * status, assigneeId, startedAt, completedAt and result have no setters, so every built
         * task starts PENDING and unassigned.
         */
        private Status status = Status.PENDING;
        private String assigneeId;
        private Instant createdAt = Instant.now();
        private Instant startedAt;
        private Instant completedAt;
        private Object result;
        
        private Builder() {}
        
        public Builder id(String id) {
            this.id = id;
            return this;
        }
        
        public Builder name(String name) {
            this.name = name;
            return this;
        }
        
        public Builder description(String description) {
            this.description = description;
            return this;
        }
        
        public Builder priority(Priority priority) {
            this.priority = priority;
            return this;
        }
        
        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }
        
        public Builder requiredCapabilities(List<String> requiredCapabilities) {
            this.requiredCapabilities = requiredCapabilities;
            return this;
        }
        
        public Builder parameters(Map<String, Object> parameters) {
            this.parameters = parameters;
            return this;
        }
        
        public GroupTask build() {
            // A missing name is caught here; a null id set through id(null) is caught only by the
            // constructor.
            Objects.requireNonNull(name, "name required");
            return new GroupTask(
                id, name, description, priority, timeout, requiredCapabilities,
                parameters, status, assigneeId, createdAt, startedAt, completedAt, result
            );
        }
    }
}
