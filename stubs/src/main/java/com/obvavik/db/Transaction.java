/*
 * Replaces the maker's library (com.obvavik.db): a transaction on a database connection. Aborting a
 * transaction that is not under way does nothing.
 */
package com.obvavik.db;

import java.sql.SQLException;

public final class Transaction {

  private final Database db;

  private boolean active = false;

  public Transaction(Database db) {
    this.db = db;
  }

  public void begin() throws DatabaseException {
    try {
      this.db.connection().setAutoCommit(false);
      this.active = true;
    } catch (SQLException ex) {
      throw new QueryFailedException(ex);
    }
  }

  public void commit() throws DatabaseException {
    try {
      this.db.connection().commit();
      this.db.connection().setAutoCommit(true);
      this.active = false;
    } catch (SQLException ex) {
      throw new QueryFailedException(ex);
    }
  }

  public void abort() {
    if (!this.active) return;
    this.active = false;
    try {
      this.db.connection().rollback();
      this.db.connection().setAutoCommit(true);
    } catch (SQLException ex) {
      // The connection is closed after an abort anyway
    }
  }
}
