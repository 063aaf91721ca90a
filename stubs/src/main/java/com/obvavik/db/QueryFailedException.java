/*
 * Replaces the maker's library (com.obvavik.db): an SQL statement that failed.
 */
package com.obvavik.db;

import java.sql.SQLException;

public class QueryFailedException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  public QueryFailedException(SQLException cause) {
    super("Query failed: " + cause.getMessage(), cause);
  }
}
