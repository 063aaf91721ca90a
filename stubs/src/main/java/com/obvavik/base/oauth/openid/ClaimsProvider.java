/*
 * Replaces the maker's library (com.obvavik.base.oauth.openid): the OpenID claims about a member
 * that the granted scopes allow, profile giving the username and email the email address.
 */
package com.obvavik.base.oauth.openid;

import com.obvavik.base.oauth.jwt.JWTClaimSet;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Scope;

import java.util.Set;

public final class ClaimsProvider {

  public JWTClaimSet getClaims(Database db, long memberId, Set<Scope> scopes) throws QueryFailedException {
    JWTClaimSet claims = new JWTClaimSet();
    Member member = DatabaseQuery.getMemberById(db, memberId);
    if (member == null) return claims;
    if (scopes.contains(Scope.PROFILE)) claims.set("preferred_username", member.getUsername());
    if (scopes.contains(Scope.EMAIL)) claims.set("email", member.getEmail());
    return claims;
  }
}
