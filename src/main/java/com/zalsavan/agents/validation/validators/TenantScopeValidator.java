package com.zalsavan.agents.validation.validators;

import com.zalsavan.agents.validation.Location;
import com.zalsavan.agents.validation.ValidationContext;
import com.zalsavan.agents.validation.ValidationIssue;
import com.zalsavan.agents.validation.Validator;
import com.zalsavan.memory.MemoryStore;
import com.zalsavan.spi.TenantAware;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Validator: {@code tenant-scope}.
 *
 * <p>Cross-checks the two tenant-isolation surfaces ({@link ValidationContext#tenantId()}
 * and {@link ValidationContext#memoryStore()}) and emits a single
 * warning when an agent was opted into tenant scoping
 * but the wired store can't actually enforce isolation.
 *
 * <p><b>Rule:</b> if {@code tenantId().isPresent()} and either
 * (a) the explicit MemoryStore is absent, or (b) the MemoryStore does not
 * implement {@link TenantAware}, the configuration is suspicious.
 * "Suspicious" here is a judgement call, not a guarantee, so it is reported
 * as a warning rather than a build-blocking error.
 *
 * <p>This validator never inspects whether the tenant-aware store has a
 * <em>real</em> isolation strategy wired (e.g. schema-per-tenant). That's
 * the store's implementation's concern, not something we can probe from a
 * static configuration intent.
 *
 * <p>Both issue messages are tailored so the operator can tell whether
 * they missed an explicit {@code memoryStore()} call or wired a store
 * that doesn't implement the cross-module contract.
 */
public final class TenantScopeValidator implements Validator {

    @Override
    public String id() {
        return "tenant-scope";
    }

    @Override
    public List<ValidationIssue> validate(ValidationContext ctx) {
        // With no tenant id the agent never opted into tenant scoping, so there is nothing to
        // cross-check and no warning is raised.
        if (ctx.tenantId().isEmpty()) {
            return List.of();
        }
        String tenantId = ctx.tenantId().get();

        // An absent store means the builder default will be used, which gets its own message so
        // the operator can see that the memoryStore() call was skipped.
        if (ctx.memoryStore().isEmpty()) {
            return List.of(missingStoreIssue(tenantId));
        }
        MemoryStore store = ctx.memoryStore().get();
        // Only the marker interface is checked; whether the store really isolates tenants is left
        // to the store itself.
        if (store instanceof TenantAware) {
            return List.of();
        }
        // A store was wired explicitly but lacks the cross-module contract, so the store's class
        // name is reported as well.
        return List.of(notTenantAwareIssue(tenantId, store));
    }

    /**
     * Builds the warning for a tenant id with no explicit store; the storeClass entry is a fixed
     * label because no store instance exists to name.
     */
    private static ValidationIssue missingStoreIssue(String tenantId) {
        // A LinkedHashMap keeps tenantId ahead of storeClass, so context output stays in a stable
        // order.
        Map<String, Object> context = new LinkedHashMap<>();
        context.put("tenantId", tenantId);
        context.put("storeClass", "(builder default — InMemoryStore)");
        // Both tenant warnings share the code AGENT-V012, so one relaxValidation entry silences
        // either case.
        return ValidationIssue.warning("AGENT-V012",
                        "Agent is configured with tenantId='" + tenantId
                                + "' but no MemoryStore was explicitly set. The build()-time default "
                                + "InMemoryStore does not implement TenantAware, so cross-tenant data "
                                + "isolation cannot be guaranteed.")
                .location(Location.agentWide())
                .fix("Wire a tenant-safe MemoryStore via AgentBuilder.memoryStore(...) (the store "
                        + "class must implement com.zalsavan.spi.TenantAware), drop the .tenantId(...) "
                        + "setter if isolation is handled out of band (e.g. one process per tenant), "
                        + "or suppress with .relaxValidation(\"AGENT-V012\").")
                .context(context)
                .build();
    }

    /**
     * Builds the warning for a wired store that does not implement TenantAware, naming the store
     * by its simple class name.
     */
    private static ValidationIssue notTenantAwareIssue(String tenantId, MemoryStore store) {
        Map<String, Object> context = new LinkedHashMap<>();
        context.put("tenantId", tenantId);
        context.put("storeClass", store.getClass().getSimpleName());
        return ValidationIssue.warning("AGENT-V012",
                        "Agent is configured with tenantId='" + tenantId
                                + "' but the wired MemoryStore '" + store.getClass().getSimpleName()
                                + "' does not implement com.zalsavan.spi.TenantAware. Cross-tenant data "
                                + "may leak through this store.")
                .location(Location.agentWide())
                .fix("Either make the store implement TenantAware (with a real isolation strategy "
                        + "— schema-per-tenant, row-level filter, etc.), swap to a tenant-safe "
                        + "store, drop .tenantId(...) if isolation is handled out of band, or "
                        + "suppress with .relaxValidation(\"AGENT-V012\").")
                .context(context)
                .build();
    }
}
