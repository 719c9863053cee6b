package com.zalsavan.events;

import java.time.Instant;
import java.util.Map;

/**
 * Emitted when an artifact should be created.
 * Artifacts represent rich UI elements that can be rendered inline.
 *
 * @param artifactId unique identifier for this artifact
 * @param type artifact type (code, chart, table, image, file, etc.)
 * @param title display title
 * @param content content string or structured object
 * @param metadata additional artifact-specific metadata
 */
public record ArtifactEvent(
        String eventId,
        Instant timestamp,
        String artifactId,
        ArtifactType type,
        String title,
        Object content,
        Map<String, Object> metadata
) implements ZalsaVanEvent {

    /**
     * Artifact type identifiers.
     */
    public enum ArtifactType {
        /**
         * Constant names are the type identifiers, so renaming one changes the identifier that
         * goes with it.
         */
        CODE,           // Source code
        CHART,          // Chart visualization
        TABLE,          // Data table
        IMAGE,          // Image
        FILE,           // File attachment
        MARKDOWN,       // Rich markdown content
        MERMAID,        // Mermaid diagram
        CUSTOM          // Custom artifact type
    }

    /**
     * Creates a code artifact event.
     *
     * @param filename file name
     * @param language programming language
     * @param content source code
     * @return artifact event
     */
    public static ArtifactEvent code(String filename, String language, String content) {
        // The filename is both the title and a metadata entry. Map.of throws NullPointerException
        // if language or filename is null.
        return new ArtifactEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                ZalsaVanEvent.generateEventId(),
                ArtifactType.CODE,
                filename,
                content,
                Map.of("language", language, "filename", filename)
        );
    }

    /**
     * Creates a chart artifact event.
     *
     * @param variant chart variant
     * @param data chart data
     * @param options chart configuration options
     * @return artifact event
     */
    public static ArtifactEvent chart(String variant, Object data, Map<String, Object> options) {
        // A null options becomes an empty map, since Map.of rejects null values; a null variant
        // still throws.
        return new ArtifactEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                ZalsaVanEvent.generateEventId(),
                ArtifactType.CHART,
                "Chart",
                data,
                Map.of("variant", variant, "options", options != null ? options : Map.of())
        );
    }

    /**
     * Creates a table artifact event.
     *
     * @param title table title
     * @param columns column definitions
     * @param rows row data
     * @return artifact event
     */
    public static ArtifactEvent table(String title, Object columns, Object rows) {
        // content is a two-entry map; a null columns or rows throws NullPointerException.
        return new ArtifactEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                ZalsaVanEvent.generateEventId(),
                ArtifactType.TABLE,
                title,
                Map.of("columns", columns, "rows", rows),
                Map.of()
        );
    }

    /**
     * Creates a markdown artifact event.
     *
     * @param title artifact title
     * @param content markdown content
     * @return artifact event
     */
    public static ArtifactEvent markdown(String title, String content) {
        return new ArtifactEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                ZalsaVanEvent.generateEventId(),
                ArtifactType.MARKDOWN,
                title,
                content,
                Map.of()
        );
    }

    /**
     * Creates a mermaid diagram artifact event.
     *
     * @param title artifact title
     * @param diagram mermaid diagram syntax
     * @return artifact event
     */
    public static ArtifactEvent mermaid(String title, String diagram) {
        return new ArtifactEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                ZalsaVanEvent.generateEventId(),
                ArtifactType.MERMAID,
                title,
                diagram,
                Map.of()
        );
    }

    /**
     * Creates a file artifact event.
     *
     * @param filename file name
     * @param mimeType MIME type
     * @param data file data
     * @return artifact event
     */
    public static ArtifactEvent file(String filename, String mimeType, Object data) {
        // Like code(), this throws on a null mimeType or filename because Map.of rejects nulls.
        return new ArtifactEvent(
                ZalsaVanEvent.generateEventId(),
                ZalsaVanEvent.now(),
                ZalsaVanEvent.generateEventId(),
                ArtifactType.FILE,
                filename,
                data,
                Map.of("mimeType", mimeType, "filename", filename)
        );
    }
}
