/*
 * Replaces the maker's library (com.obvavik.db): a failure of the database layer.
 */
package com.obvavik.db;

public class DatabaseException extends Exception {

  private static final long serialVersionUID = 1L;

  public DatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
