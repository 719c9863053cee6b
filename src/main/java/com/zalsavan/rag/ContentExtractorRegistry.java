package com.zalsavan.rag;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Resolves document formats to in-process extractor implementations.
 *
 * <p>Providers are discovered with Java {@link ServiceLoader}. Multiple
 * providers for the same specific format are rejected so that routing does
 * not depend on classpath ordering. Providers that declare themselves as
 * framework defaults can be overridden by application extractors.
 */
public final class ContentExtractorRegistry {
    private static final int MAX_PROVIDER_CAUSE_INSPECTIONS = 256;
    private static final int MAX_PROVIDER_VERSION_CHARS = 256;
    /**
     * AUTO is never a claimable format, so no more distinct providers than concrete formats can
     * register without a duplicate claim; with sixteen constants the cap is fifteen.
     */
    private static final int MAX_PROVIDERS = DocumentFormat.values().length - 1;

    /** Default time allowed for one synchronous extraction call. */
    public static final long DEFAULT_EXTRACT_TIMEOUT_MILLIS = 30_000L;

    /** Grace period for a cancelled provider to finish before it is quarantined. */
    static final long QUARANTINE_GRACE_MILLIS = 1_000L;

    /**
     * Optional context attribute overriding {@link #DEFAULT_EXTRACT_TIMEOUT_MILLIS}.
     * The value must be a positive number representing milliseconds; any other
     * value falls back to the default.
     */
    public static final String EXTRACT_TIMEOUT_ATTRIBUTE = "extractTimeoutMillis";

    private static final URI REGISTRY_SOURCE = URI.create("service:com.zalsavan.rag.ContentExtractor");
    /**
     * Shared across every registry and guarded by its own monitor; entries hold weak references so
     * a discarded provider's admission can be pruned.
     */
    private static final List<ProviderAdmission> PROVIDER_ADMISSIONS = new ArrayList<>();

    /**
     * Each extraction runs on a fresh virtual thread, so a stuck provider ties up no pooled
     * platform thread.
     */
    private static final ExecutorService EXTRACT_THREADS =
            Executors.newVirtualThreadPerTaskExecutor();

    private final Map<DocumentFormat, Registration> registrations;

    private ContentExtractorRegistry(Collection<? extends ContentExtractor> providers) {
        this.registrations = register(providers);
    }

    /** Discovers installed in-process providers from the library's class loader. */
    public static ContentExtractorRegistry discover() {
        ClassLoader loader = ContentExtractor.class.getClassLoader();
        return new ContentExtractorRegistry(discoverProviders(loader));
    }

    private static List<ContentExtractor> discoverProviders(ClassLoader loader) {
        List<ServiceLoader.Provider<ContentExtractor>> descriptors = new ArrayList<>();
        // Every ServiceLoader step goes through invokeProvider because iterating can load and link
        // provider classes, which may throw.
        Iterator<ServiceLoader.Provider<ContentExtractor>> discovered = invokeProvider(
                () -> ServiceLoader.load(ContentExtractor.class, loader).stream().iterator(),
                "could not discover installed providers");
        while (invokeProvider(discovered::hasNext, "could not discover installed providers")) {
            ServiceLoader.Provider<ContentExtractor> descriptor =
                    invokeProvider(discovered::next, "could not discover installed providers");
            // Stop before descriptor admission scales with a hostile service configuration.
            if (descriptors.size() >= MAX_PROVIDERS) {
                throw registryFailure(DocumentFormat.AUTO, "too many installed providers");
            }
            descriptors.add(descriptor);
        }
        // Descriptors are sorted by type name before instantiation, so constructor side effects
        // and failures happen in a stable order whatever the classpath order.
        List<ProviderDescriptor> ordered = new ArrayList<>();
        for (ServiceLoader.Provider<ContentExtractor> descriptor : descriptors) {
            // Read the type name once so ordering and diagnostics do not query it repeatedly.
            String typeName = invokeProvider(
                    () -> descriptor.type().getName(),
                    "could not inspect installed provider descriptor");
            ordered.add(new ProviderDescriptor(descriptor, typeName));
        }
        ordered.sort(Comparator.comparing(ProviderDescriptor::typeName));
        List<ContentExtractor> providers = new ArrayList<>();
        for (ProviderDescriptor descriptor : ordered) {
            // Only now are providers instantiated; the first constructor failure aborts discovery
            // as a registry failure.
            providers.add(invokeProvider(
                    descriptor.provider()::get,
                    "could not initialize " + descriptor.typeName()));
        }
        return providers;
    }

    /**
     * Builds a registry from the given providers instead of discovering
     * installed ones.
     */
    public static ContentExtractorRegistry of(Collection<? extends ContentExtractor> providers) {
        return new ContentExtractorRegistry(Objects.requireNonNull(providers, "providers"));
    }

    private Registration require(DocumentInput input, ExtractionContext context) {
        DocumentInput checkedInput = Objects.requireNonNull(input, "input");
        ExtractionContext checkedContext = Objects.requireNonNull(context, "context");
        Registration registration = registrations.get(checkedInput.format());
        if (registration == null) {
            throw failure(DocumentProcessingException.Stage.UNSUPPORTED_FORMAT,
                    checkedInput, checkedContext,
                    "no ContentExtractor provider is installed");
        }
        return registration;
    }

    /**
     * Routes extraction to the provider registered for the input's format.
     *
     * <p>If the caller is interrupted while waiting, its interrupted status is
     * restored. The call is bounded by {@link #DEFAULT_EXTRACT_TIMEOUT_MILLIS}
     * or an {@link #EXTRACT_TIMEOUT_ATTRIBUTE} context value; a timed-out
     * provider is cancelled, and one that does not finish within the grace
     * period is quarantined.
     */
    public ExtractedDocument extract(DocumentInput input, ExtractionContext context) {
        Registration registration = require(input, context);
        ContentExtractor extractor = registration.extractor();
        // The registry checks the input size itself instead of relying on each
        // provider to validate it.
        if (input.byteLength() > context.maxInputBytes()) {
            throw failure(DocumentProcessingException.Stage.VALIDATION, input, context,
                    "input exceeds maxInputBytes=" + context.maxInputBytes());
        }
        ProviderAdmission admission = registration.admission();
        // A quarantined provider is refused without touching the semaphore, whose permit was
        // deliberately never returned.
        if (admission.quarantined()) {
            throw failure(DocumentProcessingException.Stage.EXTRACTION, input, context,
                    providerName(extractor) + " is quarantined after ignoring a previous timeout");
        }
        if (!admission.tryAcquire()) {
            throw failure(DocumentProcessingException.Stage.EXTRACTION, input, context,
                    providerName(extractor) + " is already extracting another document");
        }
        // The semaphore is captured before submission so the worker releases exactly the permit
        // this call took.
        Semaphore acquired = admission.current();
        long timeoutMillis = extractTimeoutMillis(context);
        // Counted down only once the provider has returned or thrown, letting the caller tell a
        // timed-out but finished provider from one still running.
        CountDownLatch finished = new CountDownLatch(1);
        // Claimed by whichever runs first: the worker on starting, or an interrupted caller
        // releasing the permit for a worker that will never run.
        AtomicBoolean started = new AtomicBoolean();
        // Hold the permit until the provider actually returns or unwinds — not merely
        // until the caller times out.
        Future<ExtractedDocument> worker;
        try {
            worker = EXTRACT_THREADS.submit(() -> {
                if (!started.compareAndSet(false, true)) {
                    return null;
                }
                try {
                    return extractor.extract(input, context);
                } finally {
                    try {
                        // Quarantine intentionally abandons the permit so no later
                        // extraction can overlap with the stuck provider.
                        if (!admission.quarantined()) {
                            acquired.release();
                        }
                    } finally {
                        finished.countDown();
                    }
                }
            });
        } catch (RuntimeException rejected) {
            // Submission can be rejected before the worker exists; release the permit here.
            acquired.release();
            throw rejected;
        }
        ExtractedDocument result;
        try {
            // A zero or negative timeout never reaches here because extractTimeoutMillis falls
            // back to the default for non-positive values.
            result = worker.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException exception) {
            worker.cancel(true);
            // Cooperative code observes this interrupt; a provider that does not
            // finish within the grace period is quarantined.
            if (!awaitFinished(finished, QUARANTINE_GRACE_MILLIS)) {
                admission.quarantine();
            }
            throw failure(DocumentProcessingException.Stage.EXTRACTION, input, context,
                    providerName(extractor) + " timed out after " + timeoutMillis + "ms");
        } catch (InterruptedException exception) {
            worker.cancel(true);
            if (started.compareAndSet(false, true)) {
                // The worker never began, so its finally cannot return the permit.
                acquired.release();
            } else {
                // Give the cancelled provider a grace period before restoring the interrupt.
                awaitFinished(finished, QUARANTINE_GRACE_MILLIS);
            }
            Thread.currentThread().interrupt();
            throw failure(DocumentProcessingException.Stage.EXTRACTION, input, context,
                    providerName(extractor) + " was interrupted");
        } catch (CancellationException exception) {
            throw failure(DocumentProcessingException.Stage.EXTRACTION, input, context,
                    providerName(extractor) + " was interrupted");
        } catch (ExecutionException exception) {
            Throwable cause = exception.getCause();
            // Only VirtualMachineError causes are rethrown; other errors count as
            // provider failure.
            if (cause instanceof Error error) {
                // A non-fatal Error falls through to the generic provider failure below, hiding
                // its cause from the caller.
                rethrowFatal(error);
            }
            throw failure(DocumentProcessingException.Stage.EXTRACTION, input, context,
                    providerName(extractor) + " failed");
        }
        if (result == null) {
            throw failure(DocumentProcessingException.Stage.EXTRACTION, input, context,
                    providerName(extractor) + " returned null");
        }
        // The result must describe the same format, id and source as the input, so a provider
        // cannot reroute or relabel the document.
        if (result.format() != input.format()) {
            throw failure(DocumentProcessingException.Stage.VALIDATION, input, context,
                    providerName(extractor) + " returned format " + result.format());
        }
        if (!result.id().equals(input.id())) {
            throw failure(DocumentProcessingException.Stage.VALIDATION, input, context,
                    providerName(extractor) + " returned document id '" + result.id() + "'");
        }
        if (!result.source().equals(input.source())) {
            throw failure(DocumentProcessingException.Stage.VALIDATION, input, context,
                    providerName(extractor) + " returned a different source URI");
        }
        // Size limits run last, after identity checks, so the cheaper checks reject mismatched
        // output first.
        validateOutput(result, input, context, extractor);
        return result;
    }

    /** Gives a cooperative provider its grace period without consuming caller interruption. */
    private static boolean awaitFinished(CountDownLatch finished, long graceMillis) {
        try {
            return finished.await(graceMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            // The latch count still tells whether the provider finished before the interrupt
            // arrived.
            return finished.getCount() == 0;
        }
    }

    private static long extractTimeoutMillis(ExtractionContext context) {
        Object configured = context.attributes().get(EXTRACT_TIMEOUT_ATTRIBUTE);
        // Any Number is accepted, so a fractional 1500.9 is truncated to 1500 ms and 0.5 becomes
        // 0, which falls back to the default.
        if (configured instanceof Number number && number.longValue() > 0) {
            return number.longValue();
        }
        return DEFAULT_EXTRACT_TIMEOUT_MILLIS;
    }

    /** Returns the selected provider's version. */
    public String version(DocumentInput input, ExtractionContext context) {
        return require(input, context).version();
    }

    /** Returns the registered provider class name without requiring a document instance. */
    public String extractorId(DocumentFormat format) {
        return registration(format).extractor().getClass().getName();
    }

    /** Returns the registered provider version without requiring a document instance. */
    public String version(DocumentFormat format) {
        return registration(format).version();
    }

    private Registration registration(DocumentFormat format) {
        DocumentFormat checked = Objects.requireNonNull(format, "format");
        Registration registration = registrations.get(checked);
        if (registration == null) {
            throw registryFailure(checked, "no ContentExtractor provider is installed");
        }
        return registration;
    }

    public Set<DocumentFormat> registeredFormats() {
        // The key set of an immutable map copy, so callers cannot change routing through it.
        return registrations.keySet();
    }

    private static Map<DocumentFormat, Registration> register(
            Collection<? extends ContentExtractor> providers) {
        List<ContentExtractor> checkedProviders = new ArrayList<>();
        for (ContentExtractor provider : providers) {
            // The size check runs before the null check, so an overlong collection fails on count
            // before a null element inside it is found.
            if (checkedProviders.size() >= MAX_PROVIDERS) {
                throw registryFailure(DocumentFormat.AUTO, "too many ContentExtractor providers");
            }
            if (provider == null) {
                throw registryFailure(DocumentFormat.AUTO, "provider collection contains null");
            }
            checkedProviders.add(provider);
        }

        // Inspect each provider's contract exactly once, in deterministic
        // class-name order.
        List<InspectedProvider> ordered = checkedProviders.stream()
                .sorted(Comparator.comparing(ContentExtractorRegistry::providerName))
                .map(candidate -> new InspectedProvider(candidate, inspect(candidate)))
                .toList();

        Map<DocumentFormat, Registration> registered = new EnumMap<>(DocumentFormat.class);
        List<InspectedProvider> explicit = new ArrayList<>();
        List<InspectedProvider> defaults = new ArrayList<>();
        for (InspectedProvider provider : ordered) {
            if (provider.contract().frameworkDefault()) defaults.add(provider);
            else explicit.add(provider);
        }
        // Explicit claims are registered first, so duplicate explicit claims
        // always fail while an explicit provider overrides a framework default
        // regardless of ordering.
        registerClaims(registered, explicit, true);
        registerClaims(registered, defaults, false);
        // Map.copyOf makes the routing table immutable after construction, so concurrent extract
        // calls need no locking.
        return Map.copyOf(registered);
    }

    private static void registerClaims(Map<DocumentFormat, Registration> registered,
            List<InspectedProvider> providers, boolean failOnOccupiedFormat) {
        for (InspectedProvider inspected : providers) {
            ContentExtractor provider = inspected.provider();
            ProviderContract contract = inspected.contract();
            Registration registration = new Registration(
                    provider, contract.version(), contract.frameworkDefault(),
                    admissionFor(provider));
            for (DocumentFormat format : contract.formats()) {
                // putIfAbsent keeps the first claim, so an explicit provider stays in place when a
                // default claims the same format later.
                Registration previous = registered.putIfAbsent(format, registration);
                // Two defaults claiming one format also fail, since the previous entry is itself a
                // default; only a default losing to an explicit provider is skipped.
                if (previous != null && (failOnOccupiedFormat || previous.frameworkDefault())) {
                    List<String> duplicates = List.of(
                            providerName(previous.extractor()),
                            providerName(provider))
                            .stream().sorted().toList();
                    throw registryFailure(format,
                            "multiple providers claim " + format + ": " + duplicates);
                }
            }
        }
    }

    /** One defensive inspection of an untrusted provider's metadata. */
    private static ProviderContract inspect(ContentExtractor provider) {
        String name = providerName(provider);
        String detail = "could not inspect " + name;
        boolean frameworkDefault = invokeProvider(provider::frameworkDefault, detail);
        String declaredVersion = invokeProvider(
                () -> Objects.requireNonNull(provider.version(), name + " version"),
                detail);
        // Read the supported formats once.
        Set<DocumentFormat> declaredFormats = invokeProvider(
                () -> Objects.requireNonNull(provider.supportedFormats(), name + " supportedFormats"),
                detail);
        // The stripped version is stored, so trailing whitespace from a provider never appears in
        // reported versions.
        String version = declaredVersion.strip();
        if (version.isEmpty()) {
            throw registryFailure(DocumentFormat.AUTO, providerName(provider) + " returned a blank version");
        }
        if (version.length() > MAX_PROVIDER_VERSION_CHARS) {
            throw registryFailure(DocumentFormat.AUTO,
                    providerName(provider) + " returned a version longer than " + MAX_PROVIDER_VERSION_CHARS);
        }
        List<DocumentFormat> concrete = new ArrayList<>();
        // The declared set is walked through guarded calls because a provider-supplied Set may
        // throw, return null or iterate without end.
        Iterator<DocumentFormat> formats = providerIterator(declaredFormats, provider);
        while (providerHasNext(formats, provider)) {
            // A duplicate format in the iteration still counts toward this cap even though it adds
            // nothing new.
            if (concrete.size() >= MAX_PROVIDERS) {
                throw registryFailure(DocumentFormat.AUTO,
                        providerName(provider) + " returned too many formats");
            }
            DocumentFormat format = providerNext(formats, provider);
            // AUTO is only a routing sentinel, not a concrete format.
            if (format == null || format == DocumentFormat.AUTO) {
                throw registryFailure(DocumentFormat.AUTO,
                        providerName(provider) + " must claim concrete formats only");
            }
            concrete.add(format);
        }
        if (concrete.isEmpty()) {
            throw registryFailure(DocumentFormat.AUTO, providerName(provider) + " claims no formats");
        }
        concrete.sort(Comparator.naturalOrder());
        return new ProviderContract(version, List.copyOf(concrete), frameworkDefault);
    }

    private static Iterator<DocumentFormat> providerIterator(
            Set<DocumentFormat> formats, ContentExtractor provider) {
        String name = providerName(provider);
        return invokeProvider(
                () -> Objects.requireNonNull(formats.iterator(), name + " supportedFormats iterator"),
                "could not inspect " + name);
    }

    private static boolean providerHasNext(
            Iterator<DocumentFormat> formats, ContentExtractor provider) {
        return invokeProvider(formats::hasNext, "could not inspect " + providerName(provider));
    }

    private static DocumentFormat providerNext(
            Iterator<DocumentFormat> formats, ContentExtractor provider) {
        return invokeProvider(formats::next, "could not inspect " + providerName(provider));
    }

    private static void validateOutput(
            ExtractedDocument result, DocumentInput input,
            ExtractionContext context, ContentExtractor extractor) {
        if (result.content().length() > context.maxContentChars()) {
            throw failure(DocumentProcessingException.Stage.VALIDATION, input, context,
                    providerName(extractor) + " returned content exceeding maxContentChars="
                            + context.maxContentChars());
        }
        if (result.blocks().size() > context.maxBlocks()) {
            throw failure(DocumentProcessingException.Stage.VALIDATION, input, context,
                    providerName(extractor) + " returned more than maxBlocks="
                            + context.maxBlocks());
        }
        long totalBlockChars = 0L;
        // Block path bounds do not limit aggregate work or copy memory on their own.
        long totalStructuralPathChars = 0L;
        // Enforce aggregate output limits while walking the blocks, rejecting an
        // oversized document as soon as a limit is exceeded.
        DocumentMetadata.Usage metadataUsage = DocumentMetadata.usage(result.metadata());
        for (DocumentBlock block : result.blocks()) {
            if (block.content().length() > context.maxBlockChars()) {
                throw failure(DocumentProcessingException.Stage.VALIDATION, input, context,
                        providerName(extractor) + " returned a block exceeding maxBlockChars="
                                + context.maxBlockChars());
            }
            // A block may have short content and an arbitrarily long structural
            // path, so the provider-controlled path is bounded too.
            if (block.structuralPath().length() > context.maxStructuralPathChars()) {
                throw failure(DocumentProcessingException.Stage.VALIDATION, input, context,
                        providerName(extractor) + " returned a structural path exceeding maxStructuralPathChars="
                                + context.maxStructuralPathChars());
            }
            totalBlockChars += block.content().length();
            if (totalBlockChars > context.maxTotalBlockChars()) {
                throw failure(DocumentProcessingException.Stage.VALIDATION, input, context,
                        providerName(extractor) + " returned blocks exceeding maxTotalBlockChars="
                                + context.maxTotalBlockChars());
            }
            totalStructuralPathChars += block.structuralPath().length();
            if (totalStructuralPathChars > context.maxTotalStructuralPathChars()) {
                throw failure(DocumentProcessingException.Stage.VALIDATION, input, context,
                        providerName(extractor) + " returned block paths exceeding maxTotalStructuralPathChars="
                                + context.maxTotalStructuralPathChars());
            }
            metadataUsage = metadataUsage.plus(DocumentMetadata.usage(block.metadata()));
            if (metadataUsage.entries() > context.maxTotalMetadataEntries()) {
                throw failure(DocumentProcessingException.Stage.VALIDATION, input, context,
                        providerName(extractor) + " returned metadata exceeding maxTotalMetadataEntries="
                                + context.maxTotalMetadataEntries());
            }
            if (metadataUsage.chars() > context.maxTotalMetadataChars()) {
                throw failure(DocumentProcessingException.Stage.VALIDATION, input, context,
                        providerName(extractor) + " returned metadata exceeding maxTotalMetadataChars="
                                + context.maxTotalMetadataChars());
            }
        }
        // Repeats the check after the loop because with no blocks the document-level metadata
        // usage is never compared inside it.
        if (metadataUsage.entries() > context.maxTotalMetadataEntries()
                || metadataUsage.chars() > context.maxTotalMetadataChars()) {
            throw failure(DocumentProcessingException.Stage.VALIDATION, input, context,
                    providerName(extractor) + " returned oversized document metadata");
        }
    }

    private static void rethrowFatal(Error failure) {
        if (failure instanceof VirtualMachineError fatal) throw fatal;
    }

    private static void rethrowFatalCause(Throwable failure) {
        // Bounded, identity-based traversal so cyclic cause chains terminate.
        Map<Throwable, Boolean> visited = new IdentityHashMap<>();
        Throwable current = failure;
        int remaining = MAX_PROVIDER_CAUSE_INSPECTIONS;
        // Stops at the first repeated throwable or after 256 steps, whichever comes first, so a
        // self-referencing or very deep chain cannot loop forever.
        while (current != null && remaining-- > 0 && visited.put(current, Boolean.TRUE) == null) {
            if (current instanceof Error error) {
                rethrowFatal(error);
            }
            try {
                // getCause can be overridden to throw; the thrown value then becomes the next link
                // so it is inspected as well.
                current = current.getCause();
            } catch (Throwable accessorFailure) {
                if (accessorFailure instanceof Error error) {
                    rethrowFatal(error);
                }
                // A throwing accessor is followed rather than dropped, so a fatal error hidden
                // behind one still propagates.
                current = accessorFailure;
            }
        }
    }

    private static <T> T invokeProvider(
            ProviderInvocation<T> invocation, String failureDetail) {
        try {
            return invocation.invoke();
        } catch (Throwable failure) {
            // A VirtualMachineError anywhere in the cause chain propagates;
            // everything else becomes a registry failure.
            rethrowFatalCause(failure);
            // The original throwable is kept as the cause for diagnostics; any fatal error in its
            // chain has already been rethrown.
            throw registryFailure(DocumentFormat.AUTO, failureDetail, failure);
        }
    }

    @FunctionalInterface
    private interface ProviderInvocation<T> {
        T invoke() throws Throwable;
    }

    private static ProviderAdmission admissionFor(ContentExtractor provider) {
        synchronized (PROVIDER_ADMISSIONS) {
            // Entries whose provider has been collected are pruned on each lookup, so the list
            // grows only with live providers.
            PROVIDER_ADMISSIONS.removeIf(
                    candidate -> candidate.extractor().get() == null);
            for (ProviderAdmission admission : PROVIDER_ADMISSIONS) {
                // Identity comparison, not equals, so two equal but distinct provider instances
                // get separate admissions.
                if (admission.extractor().get() == provider) {
                    return admission;
                }
            }
            ProviderAdmission created = new ProviderAdmission(provider);
            PROVIDER_ADMISSIONS.add(created);
            return created;
        }
    }

    private static String providerName(ContentExtractor extractor) {
        return extractor.getClass().getName();
    }

    /** Failure of the registry itself rather than of a particular input. */
    private static DocumentProcessingException registryFailure(
            DocumentFormat format, String detail) {
        return registryFailure(format, detail, null);
    }

    private static DocumentProcessingException registryFailure(
            DocumentFormat format, String detail, Throwable cause) {
        // Registry failures always use the VALIDATION stage and the fixed service URI, since no
        // input exists to report.
        return new DocumentProcessingException(
                DocumentProcessingException.Stage.VALIDATION,
                "ContentExtractor registry", REGISTRY_SOURCE, format, detail, cause);
    }

    /** A failed per-input operation retains that operation's real source/format. */
    private static DocumentProcessingException failure(
            DocumentProcessingException.Stage stage, DocumentInput input,
            ExtractionContext context, String detail) {
        return new DocumentProcessingException(
                stage, context.sourceName(), input.source(), input.format(), detail);
    }

    private record ProviderDescriptor(
            ServiceLoader.Provider<ContentExtractor> provider, String typeName) {
    }

    private record ProviderContract(
            String version, List<DocumentFormat> formats, boolean frameworkDefault) {
    }

    private record InspectedProvider(
            ContentExtractor provider, ProviderContract contract) {
    }

    private record Registration(
            ContentExtractor extractor, String version,
            boolean frameworkDefault, ProviderAdmission admission) {
    }

    /**
     * Admission shared by every registry for one provider instance. A provider
     * that outlives the grace period after a timeout is quarantined permanently.
     */
    private static final class ProviderAdmission {
        private final WeakReference<ContentExtractor> extractor;
        private final AtomicBoolean quarantined = new AtomicBoolean();
        private final Semaphore semaphore = new Semaphore(1);

        private ProviderAdmission(ContentExtractor extractor) {
            this.extractor = new WeakReference<>(Objects.requireNonNull(extractor, "extractor"));
        }

        private WeakReference<ContentExtractor> extractor() {
            return extractor;
        }

        private boolean quarantined() {
            return quarantined.get();
        }

        private Semaphore current() {
            return semaphore;
        }

        private boolean tryAcquire() {
            return semaphore.tryAcquire();
        }

        private void quarantine() {
            quarantined.set(true);
        }
    }
}
