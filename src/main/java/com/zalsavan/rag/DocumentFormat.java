/*
 * Maps file names to formats by their lowercase extension. Each constant carries a textual flag
 * and a fixed extension set, and AUTO has none, so no file name ever resolves to it. Both
 * matchesFileName and fromFileName rely on extensionOf, which yields nothing when there is no
 * usable extension.
 */
package com.zalsavan.rag;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Explicit routing format for rich-document extraction.
 */
public enum DocumentFormat {
    AUTO(false),
    TEXT(true, "txt"),
    MARKDOWN(true, "md", "markdown"),
    HTML(true, "html", "htm"),
    CSV(true, "csv"),
    TSV(true, "tsv"),
    JSON(true, "json"),
    JSONL(true, "jsonl", "ndjson"),
    YAML(true, "yaml", "yml"),
    XML(true, "xml"),
    PDF(false, "pdf"),
    DOCX(false, "docx"),
    XLSX(false, "xlsx"),
    PPTX(false, "pptx"),
    EPUB(false, "epub"),
    SOURCE_CODE(true,
            "java", "kt", "kts", "scala", "groovy",
            "js", "jsx", "ts", "tsx", "py", "rb", "php", "go", "rs",
            "c", "h", "cc", "cpp", "cxx", "hpp", "cs", "swift",
            "sh", "bash", "zsh", "sql", "css");

    private final boolean textual;
    private final Set<String> extensions;

    DocumentFormat(boolean textual, String... extensions) {
        this.textual = textual;
        // The set is immutable, and AUTO, given no extensions, gets an empty set.
        this.extensions = Set.copyOf(Arrays.asList(extensions));
    }

    /** Whether this format is text-based. */
    public boolean isTextual() {
        return textual;
    }

    public Set<String> extensions() {
        return extensions;
    }

    /** Whether a case-insensitive file name extension belongs to this format. */
    public boolean matchesFileName(String fileName) {
        // A name without a usable extension gives false.
        return extensionOf(fileName).map(extensions::contains).orElse(false);
    }

    public static Optional<DocumentFormat> fromFileName(String fileName) {
        Optional<String> extension = extensionOf(fileName);
        if (extension.isEmpty()) {
            return Optional.empty();
        }
        String resolvedExtension = extension.orElseThrow();
        // Constants are scanned in declaration order, and the first one whose set holds the
        // extension is returned.
        for (DocumentFormat format : values()) {
            if (format.extensions.contains(resolvedExtension)) {
                return Optional.of(format);
            }
        }
        return Optional.empty();
    }

    private static Optional<String> extensionOf(String fileName) {
        String checked = Objects.requireNonNull(fileName, "fileName");
        // Both slash kinds count as separators, so in "dir.v2/README" the dot at 3 is before the
        // separator at 6 and no extension is found.
        int separator = Math.max(checked.lastIndexOf('/'), checked.lastIndexOf('\\'));
        int dot = checked.lastIndexOf('.');
        // A trailing dot, as in "notes.", yields nothing. A bare ".md" has its dot at 0 after
        // separator -1, so it yields "md".
        if (dot <= separator || dot == checked.length() - 1) {
            return Optional.empty();
        }
        // Locale.ROOT keeps lowercasing independent of the default locale, so "REPORT.PDF" yields
        // "pdf".
        return Optional.of(checked.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
