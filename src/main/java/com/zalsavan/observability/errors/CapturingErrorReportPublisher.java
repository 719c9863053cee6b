package com.zalsavan.observability.errors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Publisher that keeps every non-null report in memory for later inspection.
 */
public final class CapturingErrorReportPublisher implements ErrorReportPublisher {

    /**
     * Copy-on-write list so reads and iteration never see a concurrent modification while
     * publishers add.
     */
    private final List<ErrorReport> captured = new CopyOnWriteArrayList<>();

    @Override
    public void publish(ErrorReport report) {
        // Null reports are dropped rather than stored, so size() counts real reports only.
        if (report == null) return;
        captured.add(report);
    }

    /** Snapshot copy of captured reports, in arrival order. */
    public List<ErrorReport> captured() { return Collections.unmodifiableList(new ArrayList<>(captured)); }

    /** Number of reports captured. */
    public int size() { return captured.size(); }

    /** The most recently captured report, or {@code null} if none. */
    public ErrorReport last() { return captured.isEmpty() ? null : captured.get(captured.size() - 1); }

    /** All reports matching {@code filter}. */
    public List<ErrorReport> matching(Predicate<ErrorReport> filter) {
        Objects.requireNonNull(filter, "filter cannot be null");
        List<ErrorReport> out = new ArrayList<>();
        // Iterates a snapshot of the copy-on-write list; reports added meanwhile are not included.
        for (ErrorReport r : captured) if (filter.test(r)) out.add(r);
        return out;
    }

    /** Drops all captured reports. */
    public void clear() { captured.clear(); }
}
