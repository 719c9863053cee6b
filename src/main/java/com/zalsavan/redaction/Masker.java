package com.zalsavan.redaction;

import java.util.function.UnaryOperator;

/**
 * Masks secrets and personal data in text before it is indexed, parsed or logged. It never
 * returns null, and may turn one line into several.
 */
@FunctionalInterface
public interface Masker extends UnaryOperator<String> {

  /** Returns text unchanged. */
  static Masker noOp() {
    // Returns the very instance passed in, with nothing masked.
    return text -> text;
  }
}
