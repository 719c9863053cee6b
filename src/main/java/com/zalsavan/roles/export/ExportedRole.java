package com.zalsavan.roles.export;

import com.zalsavan.annotations.Communication;
import com.zalsavan.annotations.Coordination;
import com.zalsavan.annotations.Memory;
import com.zalsavan.annotations.Security;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.roles.Role;
import com.zalsavan.roles.metadata.RoleSpecExtractor;
import com.zalsavan.roles.metadata.RoleSpecExtractor.LLMExportSpec;
import com.zalsavan.roles.metadata.RoleSpecExtractor.ResponsibilityInfo;
import com.zalsavan.roles.metadata.RoleSpecExtractor.StateInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A portable representation of a ZalsaVan Role that can be exported.
 *
 * <p>
 * This record extracts all metadata from a {@link Role} class including:
 * <ul>
 * <li>Identity (name, goal, domain)</li>
 * <li>Auto-extracted responsibilities from {@code @Action} methods</li>
 * <li>Action metadata (for tooling/UI)</li>
 * <li>State specifications</li>
 * <li>Intentions extracted from actions</li>
 * <li>LLM configuration</li>
 * <li>Framework annotations</li>
 * </ul>
 *
 * <p>
 * Example usage:
 * 
 * <pre>{@code
 * // From instance
 * ExportedRole metadata = ExportedRole.from(supportAgent);
 *
 * // From class
 * ExportedRole metadata = ExportedRole.fromClass(SupportAgent.class);
 * }</pre>
 *
 * @param identity               The role identity (name, goal, domain)
 * @param autoResponsibilities   Auto-extracted responsibilities with raw
 *                               MustNever/MustAlways
 * @param actions                Action metadata for tooling
 * @param states                 State field specifications
 * @param intentions             Intentions extracted from actions
 * @param llmSpec                LLM configuration specification
 * @param annotations            Framework annotations (@Communication, @Memory,
 *                               etc.)
 * @param className              Original Java class name
 * @param version                Role version
 * @see RoleExporter
 */
public record ExportedRole(
                RoleIdentity identity,
                List<ResponsibilityInfo> autoResponsibilities,
                List<ActionMetadata> actions,
                List<StateInfo> states,
                List<String> intentions,
                LLMExportSpec llmSpec,
                Map<String, Object> annotations,
                String className,
                String version) {

        /**
         * Create an ExportedRole from a Role instance.
         *
         * @param role The role instance to export
         * @return ExportedRole with all metadata extracted
         */
        public static ExportedRole from(Role role) {
                // Uses the runtime class rather than the declared type, so a subclass instance
                // exports its own annotations and fields.
                Class<? extends Role> roleClass = role.getClass();
                return fromClass(roleClass, role);
        }

        /**
         * Create an ExportedRole from a Role class.
         *
         * @param roleClass The role class to export
         * @return ExportedRole with static metadata extracted
         */
        public static ExportedRole fromClass(Class<? extends Role> roleClass) {
                // A null instance means no action metadata is read, so the actions list is always
                // empty on this path.
                return fromClass(roleClass, null);
        }

        /**
         * Internal method to extract metadata from class and optional instance.
         */
        private static ExportedRole fromClass(Class<? extends Role> roleClass, Role instance) {
                // The instance's own identity when there is one; otherwise the class's, falling
                // back to a name derived from the class
                var identity = instance != null ? instance.identity() : RoleSpecExtractor.extractIdentity(roleClass)
                                .orElseGet(() -> {
                                        // Used only when the class carries no identity the
                                        // extractor accepts; the goal is a fixed placeholder and
                                        // the domain is empty.
                                        String name = RoleSpecExtractor.deriveRoleName(roleClass);
                                        return new RoleIdentity(name, "Perform role duties", "");
                                });

                // Auto-extract responsibilities from @Action methods
                List<ResponsibilityInfo> autoResponsibilities = RoleSpecExtractor
                                .extractResponsibilitiesFromActions(roleClass);

                // Extract action metadata from instance if available
                List<ActionMetadata> actions = List.of();
                // Action metadata needs a live role; class-only export leaves it empty, so
                // hasActions() is false and exporters omit the actions section.
                if (instance != null) {
                        actions = instance.getActions();
                }

                // Extract state specs
                List<StateInfo> states = RoleSpecExtractor.extractStateFromFields(roleClass);

                // Extract intentions from actions
                List<String> intentions = RoleSpecExtractor.extractIntentionsFromActions(roleClass);

                // Extract LLM spec
                LLMExportSpec llmSpec = RoleSpecExtractor.extractLLMSpec(roleClass)
                                .orElse(null);

                // Extract annotations
                Map<String, Object> annotations = extractAnnotations(roleClass);

                // Get role version
                String version = RoleSpecExtractor.getVersion(roleClass);

                // The class name is the fully qualified binary name, so nested classes appear with
                // a '$' separator.
                return new ExportedRole(
                                identity,
                                autoResponsibilities,
                                actions,
                                states,
                                intentions,
                                llmSpec,
                                annotations,
                                roleClass.getName(),
                                version);
        }

        /**
         * Extract framework annotations as a map.
         */
        private static Map<String, Object> extractAnnotations(Class<?> clazz) {
                // A LinkedHashMap keeps insertion order, so exporters always emit communication,
                // coordination, memory, then security.
                Map<String, Object> result = new LinkedHashMap<>();

                // @Communication
                if (clazz.isAnnotationPresent(Communication.class)) {
                        var comm = clazz.getAnnotation(Communication.class);
                        // Map.of and List.of reject null, so a null array or enum member here
                        // throws NullPointerException instead of exporting.
                        result.put("communication", Map.of(
                                        "languages", List.of(comm.languages()),
                                        "responseFormat", comm.responseFormat().name()));
                }

                // @Coordination
                if (clazz.isAnnotationPresent(Coordination.class)) {
                        var coord = clazz.getAnnotation(Coordination.class);
                        result.put("coordination", Map.of(
                                        "role", coord.role().name(),
                                        "workers", List.of(coord.workers()),
                                        "capabilities", List.of(coord.capabilities())));
                }

                // @Memory
                if (clazz.isAnnotationPresent(Memory.class)) {
                        var mem = clazz.getAnnotation(Memory.class);
                        // Boolean values are autoboxed; JSON output writes them unquoted, while
                        // YAML writes them through the string escaper.
                        result.put("memory", Map.of(
                                        "persistent", mem.persistent(),
                                        "shared", mem.shared()));
                }

                // @Security
                if (clazz.isAnnotationPresent(Security.class)) {
                        var sec = clazz.getAnnotation(Security.class);
                        result.put("security", Map.of(
                                        "approvalRequired", sec.approvalRequired(),
                                        "audit", sec.audit().name(),
                                        "sensitive", sec.sensitive()));
                }

                return result;
        }

        /**
         * Check if this role has an LLM specification.
         */
        public boolean hasLLMSpec() {
                // The LLM spec is null when the extractor finds none, so callers must check this
                // before reading llmSpec().
                return llmSpec != null;
        }

        /**
         * Check if this role has any actions defined.
         */
        public boolean hasActions() {
                // Null is treated like empty because the canonical constructor accepts any lists,
                // including null.
                return actions != null && !actions.isEmpty();
        }

        /**
         * Check if this role has state specifications.
         */
        public boolean hasState() {
                return states != null && !states.isEmpty();
        }

        /**
         * Check if this role has intentions.
         */
        public boolean hasIntentions() {
                return intentions != null && !intentions.isEmpty();
        }

        /**
         * Check if this role has auto-extracted responsibilities.
         */
        public boolean hasAutoResponsibilities() {
                return autoResponsibilities != null && !autoResponsibilities.isEmpty();
        }

        /**
         * Get the role name.
         */
        public String getName() {
                // Falls back to an empty string so exporters never receive a null name.
                return identity != null ? identity.getName() : "";
        }

        /**
         * Get the role goal.
         */
        public String getGoal() {
                return identity != null ? identity.getGoal() : "";
        }
}
