/*
 * Replaces the maker's library (com.obvavik.base.oauth.jwt): the signing algorithms of JSON Web
 * Tokens, with their javax.crypto names.
 */
package com.obvavik.base.oauth.jwt;

public enum JWTAlgorithm {

  HS256("HmacSHA256");

  private final String mac;

  JWTAlgorithm(String mac) {
    this.mac = mac;
  }

  public String mac() {
    return this.mac;
  }
}
