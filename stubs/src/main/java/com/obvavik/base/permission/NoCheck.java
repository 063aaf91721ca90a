/*
 * Replaces the maker's library (com.obvavik.base.permission): lets every request through.
 */
package com.obvavik.base.permission;

public final class NoCheck implements PermissionCheck {

  @Override
  public boolean allows(Permissions perm) {
    return true;
  }
}
