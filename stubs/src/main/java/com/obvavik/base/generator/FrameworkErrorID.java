/*
 * Replaces the maker's library (com.obvavik.base.generator): the errors that the generator
 * framework itself reports.
 */
package com.obvavik.base.generator;

public enum FrameworkErrorID implements ErrorID {

  GENERATOR_EXCEPTION(1000, "The generator failed."),
  INVALID_PARAMETER(1001, "Invalid or missing parameter."),
  METHOD_NOT_ALLOWED(1002, "Method not allowed."),
  AUTHENTICATION_REQUIRED(1003, "Authentication required."),
  ACCESS_FORBIDDEN(1004, "Access forbidden."),
  GENERATOR_NOT_FOUND(1005, "No such generator."),
  DATABASE_UNAVAILABLE(1006, "The database is not available.");

  private final int id;
  private final String message;

  FrameworkErrorID(int id, String message) {
    this.id = id;
    this.message = message;
  }

  @Override
  public int id() {
    return this.id;
  }

  @Override
  public String message() {
    return this.message;
  }
}
