/*
 * Replaces the maker's library (com.obvavik.base.permission): who makes a request, the member kept
 * in the HTTP session by the sign-in page, else the member of a live bearer access token.
 */
package com.obvavik.base.permission;

import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;

public final class Permissions {

  private @Nullable Member member;
  private boolean internal;
  private boolean authenticated;

  /** Finds who makes the request, once. */
  public void authenticate(HttpServletRequest req, Database db) throws DatabaseException {
    if (this.authenticated) return;
    this.authenticated = true;
    HttpSession session = req.getSession(false);
    Object id = session != null ? session.getAttribute(SecurityUtils.SESSION_MEMBER_ID) : null;
    if (id instanceof Long memberId) {
      this.member = DatabaseQuery.getMemberById(db, memberId);
      this.internal = this.member != null;
    }
    AccessToken token = this.member == null ? SecurityUtils.getToken(req) : null;
    if (token != null) this.member = DatabaseQuery.getMemberById(db, token.getMemberId());
  }

  public @Nullable Member getMember() {
    return this.member;
  }

  public @Nullable Long getMemberId() {
    return this.member != null ? this.member.getId() : null;
  }

  /** @return true when the member signed in through the site's own sign-in page. */
  public boolean isInternal() {
    return this.internal;
  }
}
