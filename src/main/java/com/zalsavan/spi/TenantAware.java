package com.zalsavan.spi;

/**
 * Marker interface for tool providers that can be scoped to a tenant.
 */
public interface TenantAware {
}
