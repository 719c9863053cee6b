/*
 * Provides a SCOP entry behind the RoleExporter interface. All three export methods (for an
 * instance, a class and ExportedRole metadata) throw UnsupportedOperationException and produce no
 * text. The extension, MIME type and format name methods return fixed values that callers can read
 * without triggering an export.
 */
package com.zalsavan.roles.export.frameworks;

import com.zalsavan.roles.Role;
import com.zalsavan.roles.export.ExportedRole;
import com.zalsavan.roles.export.RoleExporter;

/**
 * Exports ZalsaVan roles to SCOP format.
 *
 * <p><b>EXPERIMENTAL and UNIMPLEMENTED:</b> the exporter is a stub — every
 * export operation throws {@link UnsupportedOperationException}.
 */
public class SCOPExporter implements RoleExporter {
    /**
     * Every export overload throws with this same text, which directs callers to the JSON and YAML
     * exporters.
     */
    private static final String UNSUPPORTED_MESSAGE =
            "SCOPExporter is experimental and not yet implemented. "
                    + "Use JsonRoleExporter or YamlRoleExporter instead.";

    public SCOPExporter() {}

    public SCOPExporter(String packageName) {}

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
    public String getFormatName() { return "SCOP (experimental, unimplemented)"; }
}
