/*
 * Replaces the maker's library (com.obvavik.base.permission): passes a member signed in through
 * the site's own sign-in, not a bearer token.
 */
package com.obvavik.base.permission;

public final class AuthenticatedInternalCheck implements PermissionCheck {

  @Override
  public boolean allows(Permissions perm) {
    return perm.getMember() != null && perm.isInternal();
  }
}
