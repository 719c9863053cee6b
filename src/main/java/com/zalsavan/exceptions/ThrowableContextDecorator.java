package com.zalsavan.exceptions;

import com.zalsavan.observability.events.AgentContext;

/**
 * Single path that turns a {@link Throwable} into a subclass of
 * {@link RuntimeException} that carries the current {@link AgentContext}.
 *
 * <h2>Branch policy</h2>
 * <ul>
 *   <li>{@code null} → {@link IllegalArgumentException}. Nothing to capture.</li>
 *   <li>Already enriched (regardless of context) → returned unchanged;
 *       nesting is impossible.</li>
 *   <li>Empty context → returned raw (checked throwables are wrapped in a
 *       plain {@link RuntimeException}).</li>
 *   <li>Valid context → {@link ContextualWrapper}.</li>
 * </ul>
 *
 * The class is {@code public final} with a private constructor to prevent
 * subclassing or instantiation.
 */
public final class ThrowableContextDecorator {

  private ThrowableContextDecorator() {
    // utility class
  }

  /**
   * Enrich an arbitrary throwable with the current {@link AgentContext}
   * per the branch policy above. Never returns {@code null}.
   */
  public static RuntimeException enrich(Throwable t) {
    // The order matters: already-enriched checks precede the context lookup, so an existing
    // ZalsaVanException or wrapper is never wrapped twice, even under a new scope.
    if (t == null) {
      throw new IllegalArgumentException("Cannot enrich a null throwable");
    }
    if (t instanceof ZalsaVanException tex) {
      // Already captured its own context at construction time — leave alone.
      return tex;
    }
    if (t instanceof ContextualWrapper cw) {
      // Same — never re-wrap.
      return cw;
    }
    // Without an active scope there is nothing to add; unchecked throwables pass through unchanged
    // and checked ones get a plain wrapper.
    if (AgentContext.currentOptional().isEmpty()) {
      // Empty decorator semantics: return raw to keep cause chain slim.
      return t instanceof RuntimeException re ? re : new RuntimeException(t);
    }
    // Only reached with a non-empty context, so every ContextualWrapper returned here was built
    // inside a scope.
    return new ContextualWrapper(t);
  }
}
