/*
 * Replaces the maker's library (com.obvavik.base.oauth.core): the response types of the
 * authorization endpoint.
 */
package com.obvavik.base.oauth.core;

import org.jspecify.annotations.Nullable;

public enum ResponseType {
  code, token;

  /** @return the response type with this name, or null. */
  public static @Nullable ResponseType fromValue(@Nullable String value) {
    for (ResponseType type : values()) {
      if (type.name().equals(value)) return type;
    }
    return null;
  }
}
