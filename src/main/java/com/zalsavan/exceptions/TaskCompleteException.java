package com.zalsavan.exceptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 任务完成异常
 * <p>
 * 表示 LLM 已认为任务已完成，停止 ReAct Loop。
 * 这是一种特殊的"异常"，用于控制流程而不是表示错误。
 * 可以携带任务结果和元数据。
 *
 */
public class TaskCompleteException extends ZalsaVanException {

    private final String summary;
    private final Object result;
    private final boolean success;
    private final Map<String, Object> metadata;

    /**
     * 创建任务完成异常
     *
     * @param summary 完成摘要
     */
    public TaskCompleteException(String summary) {
        this(summary, null, true, Collections.emptyMap());
    }

    /**
     * 创建任务完成异常（带结果）
     *
     * @param summary 完成摘要
     * @param result 任务结果
     */
    public TaskCompleteException(String summary, Object result) {
        this(summary, result, true, Collections.emptyMap());
    }

    /**
     * 创建任务完成异常（完整参数）
     *
     * @param summary 完成摘要（null 视为空字符串）
     * @param result 任务结果（可以为 null）
     * @param success 是否成功
     * @param metadata 额外元数据（null 视为空映射）
     */
    public TaskCompleteException(String summary, Object result, boolean success, Map<String, Object> metadata) {
        // Not retryable: this signals completion of the ReAct loop, so retry logic must not repeat
        // it. The message gets the same null-to-empty rule as summary.
        super(summary != null ? summary : "", false);
        this.summary = summary != null ? summary : "";
        this.result = result;
        this.success = success;
        // Map.copyOf throws NullPointerException on any null key or value, so failed() leaves a null
        // reason out of the map.
        this.metadata = metadata != null ? Map.copyOf(metadata) : Collections.emptyMap();
    }

    /**
     * 创建成功的任务完成异常
     *
     * @param summary 完成摘要
     * @param result 任务结果
     * @return TaskCompleteException
     */
    public static TaskCompleteException withResult(String summary, Object result) {
        return new TaskCompleteException(summary, result, true, Collections.emptyMap());
    }

    /**
     * 创建失败的任务完成异常
     *
     * @param summary 完成摘要
     * @param reason 失败原因
     * @return TaskCompleteException
     */
    public static TaskCompleteException failed(String summary, String reason) {
        // Mutable map is fine here; the constructor copies it into an immutable one.
        Map<String, Object> metadata = new HashMap<>();
        if (reason != null) {
            metadata.put("failureReason", reason);
        }
        return new TaskCompleteException(summary, null, false, metadata);
    }

    /**
     * 创建带元数据的任务完成异常
     *
     * @param summary 完成摘要
     * @param metadata 额外元数据
     * @return TaskCompleteException
     */
    public static TaskCompleteException withMetadata(String summary, Map<String, Object> metadata) {
        return new TaskCompleteException(summary, null, true, metadata);
    }

    /**
     * @return 任务完成摘要
     */
    public String getSummary() {
        return summary;
    }

    /**
     * @return 任务结果，可能为 null
     */
    public Object getResult() {
        return result;
    }

    /**
     * 获取结果作为指定类型
     *
     * @param type 结果类型
     * @param <T> 结果类型
     * @return 类型化的结果
     * @throws ClassCastException 如果结果无法转换为指定类型
     */
    @SuppressWarnings("unchecked")
    public <T> T getResultAs(Class<T> type) {
        // A null result returns null for any type, even one it could never be.
        if (result == null) {
            return null;
        }
        // isInstance rather than a bare cast, so the mismatch throws here with a readable message
        // instead of at the caller's use site.
        if (type.isInstance(result)) {
            return (T) result;
        }

        throw new ClassCastException("Result is " + result.getClass() + ", not " + type);
    }

    /**
     * @return 任务是否成功完成
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * @return 元数据映射
     */
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    /**
     * 获取特定元数据值
     *
     * @param key 键
     * @return 元数据值，可能为 null
     */
    public Object getMetadataValue(String key) {
        return metadata.get(key);
    }

    /**
     * @return true 如果有结果
     */
    public boolean hasResult() {
        return result != null;
    }

    @Override
    public String toString() {
        // The result itself is left out to keep the string short; only its presence is shown.
        return String.format("TaskCompleteException{summary='%s', success=%s, hasResult=%s}",
                summary, success, hasResult());
    }

}
