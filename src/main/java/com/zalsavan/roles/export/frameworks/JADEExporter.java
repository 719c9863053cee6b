/*
 * Registers a JADE entry under the RoleExporter interface. All three export methods (for an
 * instance, a class and ExportedRole metadata) throw UnsupportedOperationException instead of
 * producing text. The descriptor methods still return the java extension, a Java-source MIME type
 * and a display name.
 */
package com.zalsavan.roles.export.frameworks;

import com.zalsavan.roles.Role;
import com.zalsavan.roles.export.ExportedRole;
import com.zalsavan.roles.export.RoleExporter;

/**
 * Exports ZalsaVan roles to JADE (Java Agent DEvelopment Framework) format.
 *
 * <p><b>EXPERIMENTAL and UNIMPLEMENTED:</b> the exporter is a stub — every
 * export operation throws {@link UnsupportedOperationException}.
 */
public class JADEExporter implements RoleExporter {
    /**
     * One message is shared by all three export overloads, so each failure points callers to the
     * JSON and YAML exporters.
     */
    private static final String UNSUPPORTED_MESSAGE =
            "JADEExporter is experimental and not yet implemented. "
                    + "Use JsonRoleExporter or YamlRoleExporter instead.";

    public JADEExporter() {}

    public JADEExporter(String packageName) {}

    @Override
    public String export(Role role) {
        throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public String exportFromClass(Class<? extends Role> roleClass) {
        throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public String export(ExportedRole metadata) {
        throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public String getFileExtension() { return "java"; }

    @Override
    public String getMimeType() { return "text/x-java-source"; }

    @Override
    public String getFormatName() { return "JADE (experimental, unimplemented)"; }
}
