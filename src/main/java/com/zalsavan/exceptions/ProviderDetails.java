package com.zalsavan.exceptions;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Typed carrier of LLM-provider error details.
 *
 * <p>Fields:
 * <ul>
 *   <li>{@code provider} — LLM-provider identifier. Required and never blank.</li>
 *   <li>{@code providerCode} — provider-specific error code. Empty when unknown.</li>
 *   <li>{@code providerType} — provider's own error category. Empty when unknown.</li>
 *   <li>{@code providerParam} — name of the offending parameter when
 *       the provider rejects on a specific field. Empty otherwise.</li>
 *   <li>{@code httpStatus} — HTTP status from the provider response.
 *       Empty when not available.</li>
 *   <li>{@code relevantHeaders} — selected provider-response headers.
 *       Stored as {@link Map#copyOf} so callers cannot mutate.</li>
 *   <li>{@code rawBody} — original response body. Empty when not captured.</li>
 * </ul>
 */
public record ProviderDetails(
    String provider,
    Optional<String> providerCode,
    Optional<String> providerType,
    Optional<String> providerParam,
    Optional<Integer> httpStatus,
    Map<String, String> relevantHeaders,
    String rawBody) {

  /**
   * Compact constructor: runs before field assignment, so the reassignments below replace the
   * caller's arguments.
   */
  public ProviderDetails {
    // A null provider fails with NullPointerException, a blank one with IllegalArgumentException.
    Objects.requireNonNull(provider, "provider cannot be null");
    if (provider.isBlank()) {
      throw new IllegalArgumentException("provider cannot be blank");
    }
    // Null Optionals are normalised to empty so accessors never return null.
    providerCode = Objects.requireNonNullElse(providerCode, Optional.empty());
    providerType = Objects.requireNonNullElse(providerType, Optional.empty());
    providerParam = Objects.requireNonNullElse(providerParam, Optional.empty());
    httpStatus = Objects.requireNonNullElse(httpStatus, Optional.empty());
    // Defensive copy — caller mutations after construction must not reach
    // the immutable carrier.
    relevantHeaders = relevantHeaders != null ? Map.copyOf(relevantHeaders) : Map.of();
    // Null body becomes the empty string; callers cannot tell "not captured" from an empty body.
    rawBody = rawBody != null ? rawBody : "";
  }

  /** Minimal factory — provider only, everything else empty. */
  public static ProviderDetails of(String provider) {
    // Passes non-null empties directly, so the normalisation above is a no-op here.
    return new ProviderDetails(
        provider, Optional.empty(), Optional.empty(), Optional.empty(),
        Optional.empty(), Map.of(), "");
  }

  /** Builder-style convenience for callers that compose the carrier incrementally. */
  public static Builder builder(String provider) {
    return new Builder(provider);
  }

  /** Builder for {@link ProviderDetails}; unset optional fields become empty on {@link #build()}. */
  public static final class Builder {
    private final String provider;
    private String providerCode;
    private String providerType;
    private String providerParam;
    private Integer httpStatus;
    private Map<String, String> relevantHeaders = Map.of();
    private String rawBody = "";

    /**
     * Provider is not validated until build(), so a null or blank provider fails only then.
     */
    private Builder(String provider) {
      this.provider = provider;
    }

    public Builder providerCode(String v) { this.providerCode = v; return this; }
    public Builder providerType(String v) { this.providerType = v; return this; }
    public Builder providerParam(String v) { this.providerParam = v; return this; }
    public Builder httpStatus(Integer v) { this.httpStatus = v; return this; }
    /**
     * A null map is accepted here and becomes Map.of() in the record constructor.
     */
    public Builder relevantHeaders(Map<String, String> v) { this.relevantHeaders = v; return this; }
    public Builder rawBody(String v) { this.rawBody = v; return this; }

    /**
     * Each call builds a new record; relevantHeaders is copied there, so later builder or map
     * changes do not leak in.
     */
    public ProviderDetails build() {
      return new ProviderDetails(
          provider,
          Optional.ofNullable(providerCode),
          Optional.ofNullable(providerType),
          Optional.ofNullable(providerParam),
          Optional.ofNullable(httpStatus),
          relevantHeaders,
          rawBody);
    }
  }
}
