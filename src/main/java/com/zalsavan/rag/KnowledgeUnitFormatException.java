package com.zalsavan.rag;

import java.util.Objects;

/** A {@link KnowledgeUnit} that does not apply to the source's {@link DocumentFormat}. */
public final class KnowledgeUnitFormatException extends IllegalArgumentException {

    private final KnowledgeUnit unit;
    private final DocumentFormat format;

    public KnowledgeUnitFormatException(KnowledgeUnit unit, DocumentFormat format) {
        // The null checks run inside the super() argument, since super() must come first; a null
        // never reaches the fields.
        super(message(Objects.requireNonNull(unit, "unit"), Objects.requireNonNull(format, "format")));
        this.unit = unit;
        this.format = format;
    }

    public KnowledgeUnit unit() {
        return unit;
    }

    public DocumentFormat format() {
        return format;
    }

    /** Names the rule the pair breaks, in the order {@link NormalizedDocumentChunker#validateUnit} checks them. */
    private static String message(KnowledgeUnit unit, DocumentFormat format) {
        String reason;
        // Record formats are tested first, so any unit on CSV, TSV or JSONL, LINE included, gets
        // this reason.
        if (format == DocumentFormat.CSV || format == DocumentFormat.TSV || format == DocumentFormat.JSONL) {
            reason = "a record format takes unit AUTO only";
        } else if (unit == KnowledgeUnit.LINE) {
            reason = "LINE needs a textual format";
        } else {
            // Every remaining pair is reported with the HEADING reason.
            reason = "HEADING needs MARKDOWN";
        }
        return "Knowledge unit " + unit + " does not apply to format " + format + ": " + reason;
    }
}
