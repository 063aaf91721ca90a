/*
 * Replaces the maker's library (com.obvavik.common.oauth): the OAuth 2.0 grant types (RFC 6749).
 */
package com.obvavik.common.oauth;

import org.jspecify.annotations.Nullable;

public enum GrantType {

  AUTHORIZATION_CODE("authorization_code"),
  PASSWORD("password"),
  CLIENT_CREDENTIALS("client_credentials"),
  REFRESH_TOKEN("refresh_token");

  private final String value;

  GrantType(String value) {
    this.value = value;
  }

  /**
   * @throws IllegalArgumentException if the value names no grant type.
   */
  public static GrantType fromValue(@Nullable String value) {
    for (GrantType g : values()) {
      if (g.value.equals(value)) return g;
    }
    throw new IllegalArgumentException("Unknown grant type: " + value);
  }

  /** @return the value as the protocol spells it, as fromValue reads it. */
  @Override
  public String toString() {
    return this.value;
  }
}
