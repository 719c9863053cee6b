package com.zalsavan.security;

import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.spi.SpiLoader;

import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SPI contract for the enforcement of {@code @Security} declarations around an action call.
 *
 * <p>Callers hold this handle and never the concrete enforcer; behaviour comes from the
 * {@link Factory} provider found on the classpath. Without a provider, {@link #discover()} returns
 * an enforcer that leaves parameters and results untouched and therefore refuses, through
 * {@link #requireHonored}, targets that declare {@code @Security}.
 */
public interface SecurityEnforcerHandle {

    /** Returns the parameters to execute with (possibly rewritten). */
    Map<String, Object> processParameters(ActionMetadata action, Object target, Map<String, Object> params);

    /** Returns the result to hand back (possibly redacted). */
    Object processResult(ActionMetadata action, Object target, Object result);

    /** Records one completed execution. */
    void audit(ActionMetadata action, Object target, String callerAgentId,
               Map<String, Object> params, Object result, long durationMs);

    /** Runs {@code body} under the enforcer's time limit, if any. */
    <T> T executeWithTimeout(ActionMetadata action, Object target, Callable<T> body) throws Exception;

    /**
     * Fails with a {@link SecurityException} when {@code target} declares protections this
     * enforcer cannot honour, so declared protections are never dropped silently.
     */
    void requireHonored(ActionMetadata action, Object target);

    /**
     * The enforcer of the first {@link Factory} provider on the classpath, or the built-in
     * {@link Unenforced} one when there is none.
     */
    static SecurityEnforcerHandle discover() {
        // Each call yields a fresh enforcer, from the provider's factory or a new Unenforced.
        // Callers that need one shared instance must keep it themselves.
        Factory factory = Factory.discover();
        return factory != null ? factory.create() : new Unenforced();
    }

    /** Factory SPI for {@link SecurityEnforcerHandle} instances. */
    interface Factory {

        /** Returns a new enforcer. */
        SecurityEnforcerHandle create();

        /**
         * Discovers the first {@link Factory} provider on the classpath.
         *
         * @return the factory, or null if no provider is found
         */
        static Factory discover() {
            // Only the first provider found is used; any further providers on the classpath are
            // ignored.
            return SpiLoader.findFirst(Factory.class).orElse(null);
        }
    }

    /**
     * Built-in enforcer used when no provider is installed: it applies no redaction or time limit,
     * logs audit lines at debug level and rejects targets whose {@code @Security} it cannot honour.
     */
    final class Unenforced implements SecurityEnforcerHandle {

        private static final Logger logger = LoggerFactory.getLogger(Unenforced.class);

        @Override
        public Map<String, Object> processParameters(ActionMetadata action, Object target,
                                                     Map<String, Object> params) {
            // The same map is handed back, not a copy.
            return params;
        }

        @Override
        public Object processResult(ActionMetadata action, Object target, Object result) {
            return result;
        }

        @Override
        public void audit(ActionMetadata action, Object target, String callerAgentId,
                          Map<String, Object> params, Object result, long durationMs) {
            // Parameter and result values are never logged, only their shape.
            logger.debug("audit action={} target={} caller={} params={} duration_ms={}",
                    action.getName(), target == null ? "-" : target.getClass().getSimpleName(),
                    callerAgentId, params == null ? 0 : params.size(), durationMs);
        }

        @Override
        public <T> T executeWithTimeout(ActionMetadata action, Object target, Callable<T> body)
                throws Exception {
            // Runs on the calling thread with no limit. A tool timeout has to be applied around
            // this call, as ToolMethodDispatcher does.
            return body.call();
        }

        @Override
        public void requireHonored(ActionMetadata action, Object target) {
            // Refuses whenever the resolved declaration carries a security part, because this
            // enforcer applies none of it. Without one the call proceeds unchanged.
            if (AccessDeclaration.resolve(target, action.getMethod(), null).security() != null) {
                throw new SecurityException(SecurityException.ViolationType.POLICY_VIOLATION,
                        "Action '" + action.getName() + "' declares @Security, but no security enforcer "
                                + "provider is installed to honour it");
            }
        }
    }
}
