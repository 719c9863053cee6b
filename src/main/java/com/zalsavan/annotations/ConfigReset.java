package com.zalsavan.annotations;

/**
 * Service hook told when {@link ClassConfig} swaps to a new configuration generation, so that
 * caches derived from the old one can be dropped. Implementations are found through
 * {@link com.zalsavan.spi.SpiLoader}.
 */
public interface ConfigReset {

    /** Drops everything derived from the previous configuration generation. */
    void reset();
}
