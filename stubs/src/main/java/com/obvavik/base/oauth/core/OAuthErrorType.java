/*
 * Replaces the maker's library (com.obvavik.base.oauth.core): the error codes of RFC 6749 with the
 * HTTP status each is answered with and the description an error of that type gives when none is named.
 */
package com.obvavik.base.oauth.core;

public enum OAuthErrorType {

  invalid_request(400, "The request is missing a parameter or is otherwise malformed"),
  invalid_client(401, "Client authentication failed"),
  invalid_grant(400, "The authorization grant or refresh token is invalid"),
  unauthorized_client(400, "The client is not authorized to use this method"),
  unsupported_grant_type(400, "The grant type is not supported"),
  invalid_scope(400, "The requested scope is invalid"),
  server_error(500, "The server could not carry out the request");

  private final int status;

  private final String description;

  OAuthErrorType(int status, String description) {
    this.status = status;
    this.description = description;
  }

  public int status() {
    return this.status;
  }

  public String description() {
    return this.description;
  }
}
