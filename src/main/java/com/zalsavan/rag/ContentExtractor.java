package com.zalsavan.rag;

import java.util.Set;

/**
 * An in-process extractor for one or more concrete {@link DocumentFormat}s, discovered by
 * {@link ContentExtractorRegistry#discover()} through {@link java.util.ServiceLoader} or given
 * to {@link ContentExtractorRegistry#of}.
 *
 * <p>The registry runs one extraction per provider instance at a time, bounds it with the
 * {@link ExtractionContext} limits and a timeout, and interrupts it on timeout; an extractor
 * must respond to that interrupt. The result must keep the input's id, format and source.
 */
public interface ContentExtractor {

    /** The concrete formats this extractor handles; never {@link DocumentFormat#AUTO}. */
    Set<DocumentFormat> supportedFormats();

    /** A non-blank version of at most 256 characters; it takes part in ingestion fingerprints. */
    String version();

    /** Whether this is a framework default, which an application extractor for the same format overrides. */
    default boolean frameworkDefault() {
        // Unless overridden, an extractor is an application extractor and takes precedence over a
        // framework default for the same formats.
        return false;
    }

    /** Extracts text and blocks; any failure is wrapped by the registry. */
    ExtractedDocument extract(DocumentInput input, ExtractionContext context) throws Exception;
}
