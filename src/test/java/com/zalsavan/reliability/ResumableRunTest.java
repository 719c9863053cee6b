/*
 * Tests a run of named steps that saves a checkpoint after each completed step and can be resumed
 * by run id from the latest one. One shared scenario covers the whole cycle: a failing first
 * execute, a resume that an operator aborts through the progress sink, and a final resume that
 * completes. It is repeated against in-memory, filesystem, SQLite, Redis and S3 checkpoint stores.
 * Two further tests cover in-run retries, the cost ceiling, resuming a run with nothing to resume,
 * and keeping a run's config when a new runner resumes it. The Redis and S3 tests read their
 * endpoints from environment variables with local fallbacks.
 */
package com.zalsavan.reliability;

import com.zalsavan.idempotency.InMemoryIdempotencyStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import redis.clients.jedis.RedisClient;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Configuration;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class ResumableRunTest {

    /**
     * An unset variable and a blank one both give the fallback, so an empty value in the
     * environment never reaches the client builders.
     */
    private static String env(String name, String fallback) {
        String v = System.getenv(name);
        return v == null || v.isBlank() ? fallback : v;
    }

    /**
     * The run state is a String and is stored in checkpoints as UTF-8 bytes; decode reverses
     * encode, so a resumed run continues from exactly the text that was saved.
     */
    private static final DefaultResumableRun.StateCodec<String> UTF8 = new DefaultResumableRun.StateCodec<>() {
        public byte[] encode(String s) { return s.getBytes(StandardCharsets.UTF_8); }
        public String decode(byte[] b) { return new String(b, StandardCharsets.UTF_8); }
    };

    /** A four-step run: the third step fails on its first call only; step calls are counted. */
    private final Map<String, AtomicInteger> calls = new ConcurrentHashMap<>();

    /**
     * Each call of the step body increments the counter for its name in `calls`; with failOnce the
     * first call throws and later calls succeed. A successful call appends the name's first
     * letter, so state ">" through "alpha" becomes ">a".
     */
    private DefaultResumableRun.Step<String> step(String name, boolean sideEffect, boolean failOnce) {
        return new DefaultResumableRun.Step<>(name, s -> {
            int n = calls.computeIfAbsent(name, k -> new AtomicInteger()).incrementAndGet();
            if (failOnce && n == 1) throw new IllegalStateException(name + " is down");
            return s + name.charAt(0);
        }, sideEffect);
    }

    /**
     * Steps are alpha(0), bill(1), call(2) and done(3), with only "call" failing, and only on its
     * first call. All three runs share one runner and one sink.
     */
    private void stopsAndResumesWithoutRedoingSteps(CheckpointStore store) {
        InMemoryProgressSink sink = new InMemoryProgressSink();
        DefaultResumableRun<String> run = DefaultResumableRun.<String>builder()
            .step(step("alpha", false, false)).step(step("bill", true, false))
            .step(step("call", false, true)).step(step("done", false, false))
            .codec(UTF8)
            .checkpointStore(store).idempotencyStore(new InMemoryIdempotencyStore()).progressSink(sink)
            .build();

        // With no retries, the first failure of "call" ends this run as Failed instead of being
        // retried within it.
        Outcome<String> first = run.execute(">", RunConfig.builder().maxRetries(0).build());
        Outcome.Failed<String> failed = assertInstanceOf(Outcome.Failed.class, first);
        String runId = failed.runId();
        // Index 1 is "bill", the last step that completed before "call" failed.
        assertEquals(1, store.latest(runId).orElseThrow().stepIndex());

        // An operator watching the resumed run aborts it once step 2 is done.
        List<Progress> events = new CopyOnWriteArrayList<>();
        // The listener is added only after the first run, so `events` holds the two resumed runs
        // alone. It aborts once step 2 completes, and the checkpoint for step 2 is still expected
        // to be saved.
        sink.subscribe(runId, e -> {
            events.add(e);
            if (e instanceof Progress.StepCompleted done && done.stepIndex() == 2) run.abort(runId, AbortReason.USER_REQUESTED);
        });
        Outcome.Aborted<String> aborted = assertInstanceOf(Outcome.Aborted.class, run.resume(runId));
        assertEquals(AbortReason.USER_REQUESTED, aborted.reason());
        assertEquals(2, store.latest(runId).orElseThrow().stepIndex());

        // The second resume starts at step 3. Every call count except "call" is 1, which shows
        // that no completed step ran again; "call" is 2 because of its failed first call.
        Outcome.Completed<String> done = assertInstanceOf(Outcome.Completed.class, run.resume(runId));
        assertEquals(">abcd", done.result());
        assertEquals("{alpha=1, bill=1, call=2, done=1}", new java.util.TreeMap<>(calls).toString());
        // Three runs left one checkpoint per step index, in order, with no duplicates.
        assertEquals(List.of(0, 1, 2, 3), store.history(runId).stream().map(Checkpoint::stepIndex).toList());
        // StepStarted for 2 and 3 alone confirms where each resume began: the first at 2, the
        // second at 3.
        assertEquals(List.of(2, 3), events.stream().filter(Progress.StepStarted.class::isInstance)
            .map(e -> ((Progress.StepStarted) e).stepIndex()).toList());
        // The first event other than a checkpoint or step event must be the abort, which places
        // RunAborted before the second resume's RunCompleted.
        assertInstanceOf(Progress.RunAborted.class, events.stream().filter(e -> !(e instanceof Progress.CheckpointSaved)
            && !(e instanceof Progress.StepStarted) && !(e instanceof Progress.StepCompleted)).findFirst().orElseThrow());
        assertInstanceOf(Progress.RunCompleted.class, events.get(events.size() - 1));

        // Truncation keeps the latest checkpoint so a resume target is never lost.
        store.truncate(runId, Instant.now().plusSeconds(60));
        assertEquals(List.of(3), store.history(runId).stream().map(Checkpoint::stepIndex).toList());
        // An unknown run id produces a Failed outcome rather than an exception.
        assertInstanceOf(Outcome.Failed.class, run.resume("never-ran-" + UUID.randomUUID()));
    }

    /**
     * Both runners come from one builder, so they share the same steps and store. The second also
     * carries a cost monitor that always reports 10.
     */
    @Test
    void retriesBudgetAndMissingCheckpoint() {
        InMemoryCheckpointStore store = new InMemoryCheckpointStore();
        var builder = DefaultResumableRun.<String>builder()
            .step(step("alpha", false, false)).step(step("call", false, true))
            .codec(UTF8)
            .checkpointStore(store);
        // One retry carries the flaky step within the same run.
        assertEquals(">ac", assertInstanceOf(Outcome.Completed.class,
            builder.build().execute(">", RunConfig.builder().maxRetries(1).build())).result());

        // Over budget before any step: the run stops with nothing to resume, never skipping step 0.
        var broke = builder.costMonitor(() -> java.util.Optional.of(java.math.BigDecimal.TEN)).build();
        // The ceiling of 1 is already exceeded when the run starts, so it aborts before step 0 and
        // saves no checkpoint; resuming it then fails.
        Outcome<String> aborted = broke.execute(">", RunConfig.builder().costCeilingUSD(java.math.BigDecimal.ONE).build());
        assertEquals(AbortReason.BUDGET_EXHAUSTED, assertInstanceOf(Outcome.Aborted.class, aborted).reason());
        assertTrue(store.latest(aborted.runId()).isEmpty());
        assertInstanceOf(Outcome.Failed.class, broke.resume(aborted.runId()));
    }

    @Test
    void resumedRunKeepsItsRunConfigOnANewRunner() {
        InMemoryCheckpointStore store = new InMemoryCheckpointStore();
        AtomicInteger flakyCalls = new AtomicInteger();
        // "flaky" throws on its first two calls. Each runner is built fresh from the same builder,
        // so only the stored run config can carry maxRetries(0) over to the resume.
        var flaky = DefaultResumableRun.<String>builder().step(step("alpha", false, false))
            .step(DefaultResumableRun.Step.pure("flaky", s -> {
                if (flakyCalls.incrementAndGet() <= 2) throw new IllegalStateException("down");
                return s + "f";
            }))
            .codec(UTF8).checkpointStore(store);
        Outcome<String> failed = flaky.build().execute(">", RunConfig.builder().maxRetries(0).build());
        assertInstanceOf(Outcome.Failed.class, flaky.build().resume(failed.runId()));
        // One call in execute plus one in resume: the resume also made no retries, even though its
        // runner was given no config.
        assertEquals(2, flakyCalls.get(), "no retries after resume either");

        // The first cost query returns 1, under the ceiling of 5, and every later query returns
        // 12. The run therefore aborts for budget, and a resume on a fresh runner aborts for the
        // same reason, because the stored ceiling still applies.
        AtomicInteger costChecks = new AtomicInteger();
        var metered = DefaultResumableRun.<String>builder().step(step("alpha", false, false)).step(step("bill", false, false))
            .codec(UTF8).checkpointStore(store)
            .costMonitor(() -> java.util.Optional.of(java.math.BigDecimal.valueOf(costChecks.getAndIncrement() == 0 ? 1 : 12)));
        Outcome<String> over = metered.build().execute(">", RunConfig.builder().costCeilingUSD(java.math.BigDecimal.valueOf(5)).build());
        assertEquals(AbortReason.BUDGET_EXHAUSTED, assertInstanceOf(Outcome.Aborted.class, over).reason());
        assertEquals(AbortReason.BUDGET_EXHAUSTED,
            assertInstanceOf(Outcome.Aborted.class, metered.build().resume(over.runId())).reason());
    }

    @Test
    void inMemoryStore() {
        stopsAndResumesWithoutRedoingSteps(new InMemoryCheckpointStore());
    }

    @Test
    void filesystemStore(@TempDir Path dir) {
        stopsAndResumesWithoutRedoingSteps(new FilesystemCheckpointStore(dir));
        // A run id containing "../" is rejected with IllegalArgumentException rather than being
        // resolved as a path.
        assertThrows(IllegalArgumentException.class, () -> new FilesystemCheckpointStore(dir).latest("../escape"));
    }

    @Test
    void sqliteStore(@TempDir Path dir) {
        // The database file sits in a "db" subdirectory that the fresh temporary directory does
        // not yet contain.
        stopsAndResumesWithoutRedoingSteps(new SqliteCheckpointStore(dir.resolve("db/checkpoints.sqlite")));
    }

    @Test
    void redisStore() {
        // The random key prefix keeps each test run's keys apart from those of earlier runs on the
        // same server.
        try (RedisClient redis = RedisClient.create(env("ZV_REDIS_HOST", "127.0.0.1"),
                Integer.parseInt(env("ZV_REDIS_PORT", "6379")))) {
            stopsAndResumesWithoutRedoingSteps(new RedisCheckpointStore(redis, "zv-test:" + UUID.randomUUID() + ":"));
        }
    }

    @Test
    void s3Store() {
        // Uses a local s3rver-style endpoint with path-style addressing and fixed credentials; the
        // region is set only because the SDK client requires one.
        try (S3Client s3 = S3Client.builder()
                .endpointOverride(URI.create(env("ZV_S3_ENDPOINT", "http://127.0.0.1:4568")))
                .forcePathStyle(true).region(Region.US_EAST_1)
                // s3rver stores aws-chunked bodies (the SDK default over plain http) verbatim
                .serviceConfiguration(S3Configuration.builder().chunkedEncodingEnabled(false).build())
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("S3RVER", "S3RVER")))
                .build()) {
            // An 8-character random suffix gives each test run its own bucket.
            String bucket = "zv-checkpoints-" + UUID.randomUUID().toString().substring(0, 8);
            s3.createBucket(b -> b.bucket(bucket));
            stopsAndResumesWithoutRedoingSteps(new S3CheckpointStore(s3, bucket));
        }
    }
}
