/*
 * Replaces the maker's library (com.obvavik.base.permission): the right to manage OAuth, held by
 * administrators. A request made with a bearer token also needs the token's admin scope.
 */
package com.obvavik.base.permission;

import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Scope;

import javax.servlet.http.HttpServletRequest;

public final class ManageOAuthCheck implements PermissionCheck {

  private final HttpServletRequest req;

  public ManageOAuthCheck(HttpServletRequest req) {
    this.req = req;
  }

  @Override
  public boolean allows(Permissions perm) {
    Member member = perm.getMember();
    if (member == null || !member.isAdministrator()) return false;
    AccessToken token = perm.isInternal() ? null : SecurityUtils.getToken(this.req);
    return token == null || Scope.administratorScope(Scope.fromDelimitedString(token.scope()));
  }
}
