/*
 * Replaces the maker's library (com.obvavik.base.permission): finds who makes a request and runs a
 * permission check on it.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class PermissionManager {

  private PermissionManager() {
  }

  /**
   * @param sendError whether a refusal is answered here, 401 with nobody signed in, else 403.
   * @return true when the check passes.
   */
  public static boolean check(HttpServletRequest req, HttpServletResponse res, Database db, Permissions perm,
      PermissionCheck check, boolean sendError) throws DatabaseException, IOException {
    perm.authenticate(req, db);
    boolean allowed = check.allows(perm);
    if (!allowed && sendError)
      res.sendError(perm.getMember() == null ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_FORBIDDEN);
    return allowed;
  }
}
