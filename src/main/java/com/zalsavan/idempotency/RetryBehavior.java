package com.zalsavan.idempotency;

/**
 * How a repeated request with a known key is answered.
 */
public enum RetryBehavior {

    /** Always return the cached response, success or failure */
    RETURN_CACHED,

    /** Return cached response only on success */
    RETURN_CACHED_IF_SUCCESS,

    /** Fail fast on a repeated request */
    FAIL_FAST
}
