/*
 * Replaces the maker's library (com.obvavik.base.oauth.core): the error codes of RFC 6749 with the
 * HTTP status each is answered with.
 */
package com.obvavik.base.oauth.core;

public enum OAuthErrorType {

  invalid_request(400),
  invalid_client(401),
  invalid_grant(400),
  unauthorized_client(400),
  unsupported_grant_type(400),
  invalid_scope(400),
  server_error(500);

  private final int status;

  OAuthErrorType(int status) {
    this.status = status;
  }

  public int status() {
    return this.status;
  }
}
