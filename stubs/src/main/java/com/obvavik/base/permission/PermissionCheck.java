/*
 * Replaces the maker's library (com.obvavik.base.permission): a right that the signed-in member
 * must hold.
 */
package com.obvavik.base.permission;

public interface PermissionCheck {

  boolean allows(Permissions perm);
}
