/*
 * Replaces the maker's library (com.obvavik.base.security): a sign-in refused because the account
 * is locked after repeated failures.
 */
package com.obvavik.base.security;

public final class LockedAccountException extends Exception {

  private static final long serialVersionUID = 1L;

  public LockedAccountException(String username) {
    super("Account locked: " + username);
  }
}
