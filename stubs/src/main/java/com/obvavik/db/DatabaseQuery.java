/*
 * Replaces the maker's library (com.obvavik.db): member look-ups.
 */
package com.obvavik.db;

import com.obvavik.db.model.Member;

import org.jspecify.annotations.Nullable;

public final class DatabaseQuery {

  private DatabaseQuery() {
  }

  public static @Nullable Member getMemberById(Database db, long id) throws QueryFailedException {
    return db.first("SELECT * FROM members WHERE id = ?", Member::new, id);
  }

  public static @Nullable Member getMemberByEmail(Database db, String email) throws QueryFailedException {
    return db.first("SELECT * FROM members WHERE LOWER(email) = LOWER(?)", Member::new, email);
  }

  public static @Nullable Member getMemberByUsername(Database db, @Nullable String username) throws QueryFailedException {
    return db.first("SELECT * FROM members WHERE username = ?", Member::new, username);
  }
}
