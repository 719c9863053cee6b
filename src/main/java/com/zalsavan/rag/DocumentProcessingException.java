/*
 * Unchecked exception reporting which processing stage failed for a document, together with the
 * source name, source URI and format. The five-argument constructor delegates to the six-argument
 * one, which builds the message through message() before super runs. Invalid arguments therefore
 * throw IllegalArgumentException or NullPointerException instead of yielding this exception, and
 * the stored fields are then checked again the same way. The detail text lives in the message only
 * and has no accessor.
 */
package com.zalsavan.rag;

import java.net.URI;
import java.util.Locale;
import java.util.Objects;

/** Document failure with stage, source, and format context. */
public final class DocumentProcessingException extends RuntimeException {

    /**
     * Stage names appear lowercased in the message, e.g. UNSUPPORTED_FORMAT reads
     * "unsupported_format".
     */
    public enum Stage {
        DETECTION,
        UNSUPPORTED_FORMAT,
        VALIDATION,
        EXTRACTION,
        CHUNKING
    }

    private final Stage stage;
    private final String sourceName;
    private final URI source;
    private final DocumentFormat format;

    public DocumentProcessingException(Stage stage,
                                       String sourceName,
                                       URI source,
                                       DocumentFormat format,
                                       String detail) {
        // Delegates with a null cause.
        this(stage, sourceName, source, format, detail, null);
    }

    public DocumentProcessingException(Stage stage,
                                       String sourceName,
                                       URI source,
                                       DocumentFormat format,
                                       String detail,
                                       Throwable cause) {
        // Nothing may run before super, so message() does the validation here; a blank detail
        // fails at this point even though detail is not stored.
        super(message(stage, sourceName, source, format, detail), cause);
        this.stage = Objects.requireNonNull(stage, "stage");
        // Stored stripped, matching the name written in the message.
        this.sourceName = requireText(sourceName, "sourceName");
        this.source = Objects.requireNonNull(source, "source");
        this.format = Objects.requireNonNull(format, "format");
    }

    public Stage stage() {
        return stage;
    }

    public String sourceName() {
        return sourceName;
    }

    public URI source() {
        return source;
    }

    public DocumentFormat format() {
        return format;
    }

    private static String message(Stage stage,
                                  String sourceName,
                                  URI source,
                                  DocumentFormat format,
                                  String detail) {
        Stage checkedStage = Objects.requireNonNull(stage, "stage");
        String checkedName = requireText(sourceName, "sourceName");
        URI checkedSource = Objects.requireNonNull(source, "source");
        DocumentFormat checkedFormat = Objects.requireNonNull(format, "format");
        String checkedDetail = requireText(detail, "detail");
        // With stage EXTRACTION, name " report " and detail "no text" this yields "Document
        // extraction failed for source 'report' (<source>, format=<format>): no text".
        return "Document "
                + checkedStage.name().toLowerCase(Locale.ROOT)
                + " failed for source '" + checkedName + "'"
                + " (" + checkedSource + ", format=" + checkedFormat + ")"
                + ": " + checkedDetail;
    }

    private static String requireText(String value, String field) {
        String checked = Objects.requireNonNull(value, field).strip();
        if (checked.isEmpty()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return checked;
    }
}
