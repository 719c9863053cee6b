package com.zalsavan.roles.export;

import com.zalsavan.roles.Role;

/**
 * Interface for exporting Role metadata in various formats.
 *
 * <p>
 * Implementations can export roles in formats such as JSON or YAML.
 *
 * <p>
 * Example usage:
 * 
 * <pre>{@code
 * // Static export from class
 * RoleExporter exporter = new JsonRoleExporter();
 * String json = exporter.exportFromClass(SupportAgent.class);
 *
 * // Instance export
 * String json = exporter.export(supportAgent);
 * }</pre>
 *
 * @see ExportedRole
 * @see JsonRoleExporter
 * @see YamlRoleExporter
 */
public interface RoleExporter {

    /**
     * Export a role instance as string.
     *
     * @param role The role to export
     * @return Exported representation
     */
    String export(Role role);

    /**
     * Export a role class (static metadata only).
     *
     * @param roleClass The role class to export
     * @return Exported representation
     */
    String exportFromClass(Class<? extends Role> roleClass);

    /**
     * Export from pre-extracted ExportedRole.
     *
     * @param metadata The extracted metadata
     * @return Exported representation
     */
    String export(ExportedRole metadata);

    /**
     * Get the file extension for this format.
     *
     * @return File extension (without dot)
     */
    String getFileExtension();

    /**
     * Get the MIME type for this format.
     *
     * @return MIME type
     */
    String getMimeType();

    /**
     * Get the format name.
     *
     * @return Format name (e.g., "JSON", "YAML")
     */
    String getFormatName();
}
