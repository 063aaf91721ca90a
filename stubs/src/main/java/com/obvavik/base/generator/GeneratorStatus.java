/*
 * Replaces the maker's library (com.obvavik.base.generator): the HTTP status of a generator's
 * answer.
 */
package com.obvavik.base.generator;

public enum GeneratorStatus {

  OK(200),
  CREATED(201),
  BAD_REQUEST(400),
  UNAUTHORIZED(401),
  FORBIDDEN(403),
  NOT_FOUND(404),
  SERVER_ERROR(500),
  SERVICE_UNAVAILABLE(503);

  private final int code;

  GeneratorStatus(int code) {
    this.code = code;
  }

  public int code() {
    return this.code;
  }
}
