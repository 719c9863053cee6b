package com.zalsavan.hooks.external;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.zalsavan.hooks.HookMatcher;
import com.zalsavan.hooks.HookResult;
import com.zalsavan.hooks.Severity;
import com.zalsavan.hooks.events.HookEvent;
import com.zalsavan.hooks.spi.Hook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trusted-tier hook backed by an external executable.
 *
 * <p>The harness:
 *
 * <ol>
 *   <li>Builds a zalsavan-compatibility-pinned request JSON envelope
 *   <li>Launches the executable via {@link ProcessBuilder}
 *   <li>Writes the request JSON to the process's stdin and closes it
 *   <li>Reads the response JSON from stdout within {@code timeout}
 *   <li>Translates the response into a {@link HookResult}
 * </ol>
 *
 * <h2>Failure handling</h2>
 *
 * Four distinct failure modes are recognized:
 *
 * <ul>
 *   <li><b>Timeout:</b> wall clock exceeds {@code timeout}; the process is
 *       destroyed forcibly; the failure policy applies.
 *   <li><b>Non-zero exit other than 2:</b> treated as a hook failure;
 *       failure policy applies.
 *   <li><b>JSON parse error:</b> the script wrote malformed JSON; failure
 *       policy applies (LOG_AND_ALLOW + WARN, by default).
 *   <li><b>Exit code 2:</b> script intentionally blocked the call. The
 *       reason in {@code stdout JSON.reason} (or the raw stdout) is used as
 *       the Block reason. This is the ONLY non-zero, non-timeout exit that
 *       produces a Block.
 * </ul>
 *
 * <h2>Transform support — not yet ready</h2>
 *
 * {@code modify} responses are treated as {@link HookResult.Allow} with a
 * WARN log; events are not reconstructed from the script's output.
 *
 * <h2>Concurrency</h2>
 *
 * Each {@link #apply} call is independent — spawns a fresh subprocess,
 * runs to completion (or timeout). No state shared between invocations.
 *
 * @see ScriptFailurePolicy
 */
public final class ExternalScriptHook implements Hook<HookEvent> {

    private static final Logger log = LoggerFactory.getLogger(ExternalScriptHook.class);

    /** Wire-protocol version string. */
    private static final String PROTOCOL_VERSION = "1";

    /** zalsavan-internal compatibility pin. */
    private static final String ZALSAVAN_VERSION = "0.5.0";

    /** Snake-case-aware Jackson instance for protocol envelopes. */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule())
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .setDefaultPropertyInclusion(JsonInclude.Include.NON_ABSENT)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    private final String name;
    private final Path executablePath;
    private final List<String> additionalArgs;
    private final Map<String, String> environment;
    private final Duration timeout;
    private final Class<? extends HookEvent> eventType;
    private final HookMatcher<HookEvent> matcher;
    private final int priority;
    private final ScriptFailurePolicy onFailure;

    private ExternalScriptHook(Builder b) {
        this.name = Objects.requireNonNull(b.name, "name cannot be null");
        this.executablePath = Objects.requireNonNull(b.executablePath, "executablePath cannot be null");
        // The copies make later changes to the Builder's list or map invisible to this hook.
        // List.copyOf and Map.copyOf throw on null elements, keys or values.
        this.additionalArgs = List.copyOf(b.additionalArgs);
        this.environment = Map.copyOf(b.environment);
        this.timeout = Objects.requireNonNull(b.timeout, "timeout cannot be null");
        this.eventType = Objects.requireNonNull(b.eventType, "eventType cannot be null");
        // A null matcher falls back to matching all events, so matcher is the one Builder setting
        // that may be left unset.
        this.matcher = b.matcher != null ? b.matcher : HookMatcher.all();
        this.priority = b.priority;
        this.onFailure = Objects.requireNonNull(b.onFailure, "onFailure cannot be null");
        if (name.isBlank()) {
            throw new IllegalArgumentException("name cannot be blank");
        }
        // Zero is rejected along with negative values because waitFor with 0 ms would report every
        // script as timed out immediately.
        if (timeout.isNegative() || timeout.isZero()) {
            throw new IllegalArgumentException("timeout must be positive: " + timeout);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<HookEvent> eventType() {
        // The field may hold a subtype of HookEvent; it is exposed as Class<HookEvent>.
        return (Class<HookEvent>) eventType;
    }

    @Override
    public HookMatcher<HookEvent> matcher() {
        return matcher;
    }

    @Override
    public int priority() {
        return priority;
    }

    @Override
    public String id() {
        return "ExternalScriptHook(" + name + ")";
    }

    /** Visible name (set at construction). */
    public String name() {
        return name;
    }

    /** Path to the script. */
    public Path executablePath() {
        return executablePath;
    }

    /** Wall-clock timeout. */
    public Duration timeout() {
        return timeout;
    }

    /** Failure policy applied on non-decision exits. */
    public ScriptFailurePolicy onFailure() {
        return onFailure;
    }

    @Override
    public HookResult<HookEvent> apply(HookEvent event) {
        byte[] requestJson;
        try {
            requestJson = buildRequestJson(event);
            return runProcess(event, requestJson);
        } catch (IOException | RuntimeException t) {
            // Request building or launching failed unexpectedly — treat as hook failure per policy.
            log.warn("ExternalScriptHook[{}] failed constructing request: {}", name, t.toString());
            return failure("request-build");
        }
    }

    /**
     * Build the request envelope JSON.
     *
     * <p>Package-private. The {@code payload} field is the event rendered
     * as a snake_case JSON object.
     */
    byte[] buildRequestJson(HookEvent event) throws IOException {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("zalsavan_version", ZALSAVAN_VERSION);
        envelope.put("hook_protocol_version", PROTOCOL_VERSION);
        envelope.put("event_type", event.eventType());
        envelope.put("event_id", event.eventId());
        envelope.put("timestamp", event.timestamp().toString());
        envelope.put("context", event.context());
        envelope.put("payload", extractPayload(event));
        return MAPPER.writeValueAsBytes(envelope);
    }

    /**
     * Extract the event-specific payload map. Records expose every field
     * via reflection accessors; non-record events get serialized directly
     * via Jackson.
     *
     * <p>The {@code eventId}, {@code timestamp}, and {@code context} record
     * components are pulled into the envelope's top level — they are NOT
     * duplicated in the payload. Everything else lands in the payload
     * under its snake-case name.
     */
    private Map<String, Object> extractPayload(HookEvent event) {
        Class<?> cls = event.getClass();
        // Non-record events are converted whole, so eventId, timestamp and context may appear in
        // both the payload and the envelope.
        if (!cls.isRecord()) {
            // Fallback: Jackson handles arbitrary objects with snake_case.
            @SuppressWarnings("unchecked")
            Map<String, Object> generic = MAPPER.convertValue(event, Map.class);
            return generic;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (RecordComponent component : cls.getRecordComponents()) {
            String javaName = component.getName();
            // These three components go at the envelope's top level, so they are left out of the
            // payload to avoid duplicating them.
            if (javaName.equals("eventId") || javaName.equals("timestamp") || javaName.equals("context")) {
                continue;
            }
            try {
                Object value = component.getAccessor().invoke(event);
                // Each value is converted through the shared mapper so nested objects follow the
                // same snake_case and NON_ABSENT rules as the envelope.
                Object rendered = MAPPER.convertValue(value, Object.class);
                out.put(toSnakeCase(javaName), rendered);
            } catch (ReflectiveOperationException e) {
                // Should never happen for a well-formed record accessor.
                log.warn("ExternalScriptHook[{}] could not read component {}: {}", name, javaName, e.toString());
            }
        }
        return out;
    }

    /**
     * Each uppercase letter becomes an underscore plus its lowercase form, except at index 0. For
     * example "toolName" becomes "tool_name" and "userID" becomes "user_i_d". Acronyms are split
     * letter by letter.
     */
    private static String toSnakeCase(String camel) {
        StringBuilder sb = new StringBuilder(camel.length() + 4);
        for (int i = 0; i < camel.length(); i++) {
            char c = camel.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0) {
                    sb.append('_');
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Spawn the process, write request, read response, translate result.
     * This is the core operational method.
     */
    private HookResult<HookEvent> runProcess(HookEvent event, byte[] requestJson) {
        List<String> cmd = new ArrayList<>();
        cmd.add(executablePath.toString());
        cmd.addAll(additionalArgs);

        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Merge with inherited env (so PATH, HOME, etc. are available) but
        // let user-supplied values override.
        pb.environment().putAll(environment);
        // Add structured ZALSAVAN metadata under namespaced env-var keys.
        pb.environment().put("ZALSAVAN_HOOK_EVENT_TYPE", event.eventType());
        pb.environment().put("ZALSAVAN_HOOK_EVENT_ID", event.eventId());
        pb.environment().put("ZALSAVAN_HOOK_PROTOCOL_VERSION", PROTOCOL_VERSION);

        // Keep stderr separate from stdout so only stdout is parsed as the response.
        pb.redirectErrorStream(false);
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);

        Process process;
        try {
            process = pb.start();
        } catch (IOException e) {
            log.warn("ExternalScriptHook[{}] could not start {}: {}", name, executablePath, e.toString());
            return failure("process-start");
        }

        // Write the request to stdin and close (so scripts reading until EOF terminate).
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(requestJson);
            stdin.flush();
        } catch (IOException e) {
            // Process may have already exited (broken pipe). That's fine
            // — we'll let the exit code drive.
            log.debug("ExternalScriptHook[{}] stdin write failed — process may have exited early: {}",
                    name, e.toString());
        }

        // Drain stdout in a background thread so a process that fills its
        // stdout buffer doesn't block. waitFor + the drain run in parallel.
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        // The drainer writes into stdout while this thread may later call toString on it;
        // ByteArrayOutputStream methods are synchronized, so a partial read is consistent but
        // possibly incomplete.
        Thread drainer = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                in.transferTo(stdout);
            } catch (IOException ignored) {
                // Process death mid-read; the exit-code / EOF logic below handles it.
            }
        }, "zalsavan-external-hook-stdout-" + name);
        // Daemon so a drainer stuck on a pipe held open by a grandchild process cannot keep the
        // JVM alive after a timeout or interrupt.
        drainer.setDaemon(true);
        drainer.start();

        boolean finished;
        try {
            // waitFor bounds only the process's own exit; the drainer join after it adds up to 500
            // ms more, so a call can take roughly timeout plus half a second before decoding.
            finished = process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see it, and the child is killed
            // so an interrupted hook does not leave it running.
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            return failure("interrupted");
        }

        if (!finished) {
            process.destroyForcibly();
            log.warn("ExternalScriptHook[{}] timed out after {}", name, timeout);
            return failure("timeout");
        }

        // Give the drainer a moment to finish copying the tail.
        try {
            // If stdout is still being copied after 500 ms, the output is read anyway and may be
            // cut short, which usually surfaces as bad-json. A child that inherited stdout and
            // keeps it open can hold the drainer past this wait.
            drainer.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        int exitCode = process.exitValue();
        // Trimming lets a script end its JSON with a newline, and makes whitespace-only output
        // count as empty.
        String output = stdout.toString(StandardCharsets.UTF_8).trim();
        return decodeResponse(exitCode, output);
    }

    /** Decode the wire response into a {@link HookResult}. */
    private HookResult<HookEvent> decodeResponse(int exitCode, String stdout) {
        // Exit code 2 is checked before any other outcome, so it blocks even when stdout is empty
        // or not JSON, and the failure policy never applies to it.
        if (exitCode == 2) {
            // Intentional block. Reason from stdout JSON if present.
            String reason = stdout.isEmpty()
                    ? "Script exited with code 2 (intentional block)"
                    : extractReason(stdout).orElse(stdout);
            return new HookResult.Block<>(reason, Severity.HIGH);
        }

        if (exitCode != 0) {
            log.warn("ExternalScriptHook[{}] exited {}: {}", name, exitCode,
                    stdout.isEmpty() ? "(no output)" : stdout);
            return failure("exit-" + exitCode);
        }

        // Exit 0 with no output is a failure, not an implicit allow, so FAIL_CLOSED blocks on it.
        if (stdout.isEmpty()) {
            log.warn("ExternalScriptHook[{}] exited 0 but produced no output", name);
            return failure("empty-stdout");
        }

        Map<String, Object> response;
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> parsed = MAPPER.readValue(stdout, Map.class);
            response = parsed;
        } catch (IOException e) {
            log.warn("ExternalScriptHook[{}] produced unparseable JSON: {} — output: {}",
                    name, e.toString(), stdout);
            return failure("bad-json");
        }

        Object decisionRaw = response.get("decision");
        // A decision that is present but not a string, such as a number or object, is treated the
        // same as a missing one.
        if (!(decisionRaw instanceof String decision)) {
            log.warn("ExternalScriptHook[{}] response missing 'decision' field: {}", name, response);
            return failure("missing-decision");
        }

        // Matching ignores case, so "ALLOW" and "Block" are accepted; "skip" is treated exactly
        // like "allow".
        return switch (decision.toLowerCase(Locale.ROOT)) {
            case "allow", "skip" -> HookResult.Allow.instance();

            case "block" -> {
                // A missing or non-string reason falls back to "blocked"; severity falls back to
                // MEDIUM, unlike exit-code-2 blocks, which are always HIGH.
                String reason = response.get("reason") instanceof String r ? r : "blocked";
                Severity sev = parseSeverity(response.get("severity"));
                yield new HookResult.Block<>(reason, sev);
            }

            case "modify" -> {
                log.warn("ExternalScriptHook[{}] returned 'modify' — NOT YET SUPPORTED in this release. " +
                         "Treating as allow. (Record-based event reconstruction lands in a follow-up.)", name);
                yield HookResult.Allow.instance();
            }

            default -> {
                log.warn("ExternalScriptHook[{}] returned unknown decision '{}'; treating per failure policy",
                        name, decision);
                yield failure("unknown-decision");
            }
        };
    }

    private static Optional<String> extractReason(String stdout) {
        try {
            Map<String, Object> map = MAPPER.readValue(stdout, Map.class);
            Object r = map.get("reason");
            return r instanceof String s ? Optional.of(s) : Optional.empty();
        } catch (IOException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Any value that is not a string naming a Severity constant, case-insensitive, including null
     * or a number, yields MEDIUM rather than a failure.
     */
    private static Severity parseSeverity(Object raw) {
        if (raw instanceof String s) {
            try {
                return Severity.valueOf(s.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return Severity.MEDIUM;
            }
        }
        return Severity.MEDIUM;
    }

    /**
     * Apply the configured failure policy.
     * <ul>
     *   <li>{@link ScriptFailurePolicy#FAIL_OPEN} and LOG_AND_ALLOW → Allow.
     *   <li>{@link ScriptFailurePolicy#FAIL_CLOSED} → Block(HIGH).
     * </ul>
     */
    private HookResult<HookEvent> failure(String reason) {
        // Every failure path funnels through here, so the cause string (for example "timeout",
        // "exit-3", "bad-json") appears only in the FAIL_CLOSED block reason; both allow policies
        // return the same Allow.
        return switch (onFailure) {
            case FAIL_OPEN, LOG_AND_ALLOW -> HookResult.Allow.instance();
            case FAIL_CLOSED             -> new HookResult.Block<>(
                    "external-script-" + "failure:" + reason, Severity.HIGH);
        };
    }

    public static final class Builder {
        private String name;
        private Path executablePath;
        private List<String> additionalArgs = List.of();
        private Map<String, String> environment = Map.of();
        /**
         * Defaults are a 5 s timeout, all HookEvent types, priority 0 and LOG_AND_ALLOW; name and
         * executablePath have no default and must be set.
         */
        private Duration timeout = Duration.ofSeconds(5);
        private Class<? extends HookEvent> eventType = HookEvent.class;
        private HookMatcher<HookEvent> matcher;
        private int priority = 0;
        private ScriptFailurePolicy onFailure = ScriptFailurePolicy.LOG_AND_ALLOW;

        private Builder() {}

        public Builder name(String v) { this.name = v; return this; }
        public Builder executablePath(Path v) { this.executablePath = v; return this; }
        public Builder additionalArgs(List<String> v) { this.additionalArgs = v; return this; }
        public Builder environment(Map<String, String> v) { this.environment = v; return this; }
        public Builder timeout(Duration v) { this.timeout = v; return this; }
        public Builder eventType(Class<? extends HookEvent> v) { this.eventType = v; return this; }
        public Builder matcher(HookMatcher<HookEvent> v) { this.matcher = v; return this; }
        public Builder priority(int v) { this.priority = v; return this; }
        public Builder onFailure(ScriptFailurePolicy v) { this.onFailure = v; return this; }

        public ExternalScriptHook build() {
            // Soft preflight — a non-executable script only produces a warning
            // here; the first invocation will fail if it is still not executable.
            if (!Files.isExecutable(executablePath)) {
                org.slf4j.LoggerFactory.getLogger(ExternalScriptHook.class).warn(
                        "ExternalScriptHook[{}] executable not currently executable: {}",
                        name, executablePath);
            }
            return new ExternalScriptHook(this);
        }
    }
}
