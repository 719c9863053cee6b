package com.zalsavan.tools.spi;

import java.util.Map;

/**
 * The underlying upstream (external HTTP API, RPC, etc.) returned an
 * unexpected error.
 *
 * <p>Distinct from {@link ToolConfigurationException} (the tool is not
 * set up correctly locally).</p>
 *
 * <p>Always marked retryable, classified as
 * {@link ToolException.ErrorType#SERVER_ERROR}.</p>
 */
public class ToolExternalServiceException extends ToolException {

    private final String upstreamService;

    /**
     * @param toolName         Name of the tool that failed.
     * @param upstreamService  The logical name of the upstream
     *                         (e.g. {@code "filings"}, {@code "anthropic"}).
     *                         May be {@code null} when not known.
     * @param message          The error description.
     */
    public ToolExternalServiceException(String toolName,
                                        String upstreamService,
                                        String message) {
        // The short form defaults to 502 with no cause.
        this(toolName, upstreamService, message, 502, null);
    }

    /**
     * @param toolName         Name of the tool that failed.
     * @param upstreamService  The logical name of the upstream.
     * @param message          The error description.
     * @param httpStatusCode   The HTTP status from the upstream
     *                         (typically 502/503).
     * @param cause            The underlying cause, or {@code null}.
     */
    public ToolExternalServiceException(String toolName,
                                        String upstreamService,
                                        String message,
                                        int httpStatusCode,
                                        Throwable cause) {
        super(
            message != null ? message
                : "Tool '" + toolName + "' upstream "
                    + (upstreamService != null ? upstreamService + " " : "")
                    + "returned an error",
            cause,
            ErrorType.SERVER_ERROR,
            toolName,
            httpStatusCode,
            true,
            upstreamService != null ? Map.of("upstream", upstreamService) : Map.of());
        this.upstreamService = upstreamService;
    }

    /** Logical name of the upstream the tool was calling, if known. */
    public String getUpstreamService() { return upstreamService; }

    @Override
    public String getErrorCode() { return "ZALSAVAN-TOOL-UPSTREAM"; }
}
