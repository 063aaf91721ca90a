/*
 * Replaces the maker's library (com.obvavik.common.util): string helpers the project calls.
 */
package com.obvavik.common.util;

import org.jspecify.annotations.Nullable;

public final class Strings {

  private Strings() {
  }

  /** @return true when the string is null or has no characters. */
  public static boolean isEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }
}
