/*
 * Replaces the maker's library (com.obvavik.base.permission): lets no request through.
 */
package com.obvavik.base.permission;

public final class ForbiddenCheck implements PermissionCheck {

  @Override
  public boolean allows(Permissions perm) {
    return false;
  }
}
