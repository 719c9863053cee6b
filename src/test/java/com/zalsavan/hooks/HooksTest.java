/*
 * Exercises hooks in two forms. One is an in-process Hook, whose matcher picks events and whose
 * apply returns Allow, Block or Modify. The other is ExternalScriptHook, which runs an executable
 * script per event, passes the event as JSON on stdin and the event type in an environment
 * variable, and maps the script's stdout JSON and exit code to a HookResult. Scripts are bash
 * files written into a JUnit temp directory. The later tests pin down failure handling:
 * FAIL_CLOSED blocks with HIGH severity and a reason naming the cause, LOG_AND_ALLOW and FAIL_OPEN
 * allow, and exit code 2 blocks under any policy.
 */
package com.zalsavan.hooks;

import com.zalsavan.hooks.events.HookEvent;
import com.zalsavan.hooks.events.PreChat;
import com.zalsavan.hooks.external.ExternalScriptHook;
import com.zalsavan.hooks.external.ScriptFailurePolicy;
import com.zalsavan.hooks.spi.Hook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class HooksTest {

    @TempDir
    Path dir;

    /**
     * Only the message varies; ids, attachments and metadata are fixed or empty.
     */
    static PreChat preChat(String message) {
        return new PreChat("ev-1", Instant.now(), new HookContext("agent-1", "s-1", "t-1", null, Map.of()),
            message, List.of(), Map.of());
    }

    Path script(String name, String body) throws Exception {
        Path p = dir.resolve(name);
        Files.writeString(p, "#!/bin/bash\n" + body + "\n");
        // Owner-only read, write and execute, so the hook can launch the file; this call needs a
        // POSIX file system and throws UnsupportedOperationException elsewhere.
        Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rwx------"));
        return p;
    }

    ExternalScriptHook hook(Path script, ScriptFailurePolicy policy) {
        // The two-second timeout is what the five-second sleep in slow.sh exceeds.
        return ExternalScriptHook.builder().name(script.getFileName().toString()).executablePath(script)
            .eventType(PreChat.class).timeout(Duration.ofSeconds(2)).onFailure(policy).build();
    }

    /** A guard that redacts card numbers, a script that blocks destructive commands. */
    @Test
    void javaAndScriptHooksAllowBlockAndChangeChatEvents() throws Exception {
        Hook<PreChat> redact = new Hook<>() {
            public Class<PreChat> eventType() { return PreChat.class; }
            // Matches any message containing four digits, a dash and four digits.
            public HookMatcher<PreChat> matcher() { return e -> e.userMessage().matches(".*\\d{4}-\\d{4}.*"); }
            public HookResult<PreChat> apply(PreChat e) {
                // Modify carries the rewritten event, so "pay with 1234-5678" becomes "pay with
                // ****".
                return new HookResult.Modify<>(e.withUserMessage(e.userMessage().replaceAll("\\d{4}-\\d{4}", "****")));
            }
        };
        PreChat card = preChat("pay with 1234-5678");
        assertFalse(redact.matcher().matches(preChat("hello")));
        var changed = assertInstanceOf(HookResult.Modify.class, redact.apply(card));
        assertEquals("pay with ****", ((PreChat) changed.event()).userMessage());

        // The script exits 3 unless the event type variable is PreChat, so the Allow result below
        // also shows that the variable is set. It then greps the stdin JSON for a user_message
        // containing "rm -rf".
        Path guard = script("guard.sh", """
            req=$(cat)
            [ "$ZALSAVAN_HOOK_EVENT_TYPE" = PreChat ] || exit 3
            if echo "$req" | grep -q '"user_message":"[^"]*rm -rf'; then
              echo '{"decision":"block","reason":"destructive command","severity":"critical"}'
            else
              echo "{\\"decision\\":\\"allow\\"}"
            fi""");
        // Under FAIL_CLOSED any script error would turn the Allow case into a Block, so the Allow
        // assertion proves the script succeeded.
        ExternalScriptHook external = hook(guard, ScriptFailurePolicy.FAIL_CLOSED);
        assertInstanceOf(HookResult.Allow.class, external.apply(preChat("list the files")));
        var blocked = assertInstanceOf(HookResult.Block.class, external.apply(preChat("please rm -rf /")));
        assertEquals("destructive command", blocked.reason());
        // The script's "critical" maps to Severity.CRITICAL.
        assertEquals(Severity.CRITICAL, blocked.severity());
    }

    @Test
    void failingSlowAndGarbledScriptsFollowThePolicy() throws Exception {
        // Each key is the failure cause the hook is expected to report as the suffix of its block
        // reason.
        Map<String, Path> bad = Map.of(
            "exit-3", script("crash.sh", "cat >/dev/null; exit 3"),
            "timeout", script("slow.sh", "cat >/dev/null; sleep 5; echo '{\"decision\":\"allow\"}'"),
            "bad-json", script("garbled.sh", "cat >/dev/null; echo 'not json'"),
            "empty-stdout", script("silent.sh", "cat >/dev/null"),
            "unknown-decision", script("odd.sh", "cat >/dev/null; echo '{\"decision\":\"maybe\"}'"));
        bad.forEach((cause, p) -> {
            // The same script under two policies: FAIL_CLOSED blocks with
            // "external-script-failure:<cause>" and HIGH, while LOG_AND_ALLOW lets the event
            // through.
            var closed = assertInstanceOf(HookResult.Block.class, hook(p, ScriptFailurePolicy.FAIL_CLOSED).apply(preChat("x")), cause);
            assertEquals("external-script-failure:" + cause, closed.reason());
            assertEquals(Severity.HIGH, closed.severity());
            assertInstanceOf(HookResult.Allow.class, hook(p, ScriptFailurePolicy.LOG_AND_ALLOW).apply(preChat("x")), cause);
        });
        // A path with no file cannot start a process; FAIL_OPEN allows, and FAIL_CLOSED reports
        // cause "process-start".
        assertInstanceOf(HookResult.Allow.class,
            hook(dir.resolve("missing.sh"), ScriptFailurePolicy.FAIL_OPEN).apply(preChat("x")));
        assertEquals("external-script-failure:process-start", ((HookResult.Block<HookEvent>)
            hook(dir.resolve("missing.sh"), ScriptFailurePolicy.FAIL_CLOSED).apply(preChat("x"))).reason());
    }

    @Test
    void exitTwoBlocksWhateverThePolicyAndOddSeverityFallsBack() throws Exception {
        // Exit code 2 blocks even under FAIL_OPEN; the reason comes from stdout's reason field,
        // and severity defaults to HIGH.
        var veto = assertInstanceOf(HookResult.Block.class, hook(script("veto.sh",
            "cat >/dev/null; echo '{\"reason\":\"not today\"}'; exit 2"), ScriptFailurePolicy.FAIL_OPEN).apply(preChat("x")));
        assertEquals("not today", veto.reason());
        assertEquals(Severity.HIGH, veto.severity());
        // "BLOCK" in capitals still blocks; with no reason the text is "blocked", and the unknown
        // severity "urgent" falls back to MEDIUM.
        var soft = assertInstanceOf(HookResult.Block.class, hook(script("soft.sh",
            "cat >/dev/null; echo '{\"decision\":\"BLOCK\",\"severity\":\"urgent\"}'"), ScriptFailurePolicy.FAIL_OPEN).apply(preChat("x")));
        assertEquals("blocked", soft.reason());
        assertEquals(Severity.MEDIUM, soft.severity());
        // build() rejects this setup (a directory as the executable and a zero timeout) with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ExternalScriptHook.builder().name("z")
            .executablePath(dir).timeout(Duration.ZERO).build());
    }
}
