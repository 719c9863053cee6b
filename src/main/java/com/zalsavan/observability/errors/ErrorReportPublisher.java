package com.zalsavan.observability.errors;

/**
 * Sink for error reports; implementations here ignore null reports.
 */
public interface ErrorReportPublisher {

    /**
     * Publishes an error report.
     *
     * @param report the structured error report; callers using the {@link ErrorReports}
     *               facade short-circuit null reports.
     */
    void publish(ErrorReport report);
}
