/*
 * Nests two strategies so that first wraps second: execute runs the operation inside second inside
 * first, which lets first see second's result or exception. The name joins both with ' -> ',
 * health requires both to be healthy, and reset resets first then second.
 */
package com.zalsavan.spi;

import java.util.concurrent.Callable;

class ComposedResilienceStrategy implements ResilienceStrategy {

    private final ResilienceStrategy first;

    private final ResilienceStrategy second;

    ComposedResilienceStrategy(ResilienceStrategy first, ResilienceStrategy second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public <T> T execute(Callable<T> operation) throws Exception {
        return first.execute(() -> second.execute(operation));
    }

    @Override
    public String name() {
        return first.name() + " -> " + second.name();
    }

    @Override
    public boolean isHealthy() {
        return first.isHealthy() && second.isHealthy();
    }

    @Override
    public void reset() {
        first.reset();
        second.reset();
    }
}
