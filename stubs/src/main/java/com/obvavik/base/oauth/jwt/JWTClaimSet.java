/*
 * Replaces the maker's library (com.obvavik.base.oauth.jwt): the claims of a JSON Web Token, in
 * the order they were set.
 */
package com.obvavik.base.oauth.jwt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class JWTClaimSet {

  private final Map<String, Object> claims = new LinkedHashMap<>();

  public void set(String name, Object value) {
    this.claims.put(name, value);
  }

  public Map<String, Object> claims() {
    return this.claims;
  }
}
