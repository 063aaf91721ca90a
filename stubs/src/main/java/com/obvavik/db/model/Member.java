/*
 * Replaces the maker's library (com.obvavik.db.model): a member account, read from the members
 * table.
 */
package com.obvavik.db.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.jspecify.annotations.Nullable;

public final class Member {

  private final Long id;
  private final String username;
  private final String email;
  private final @Nullable String password;
  private final boolean administrator;
  private final boolean activated;
  private final boolean disabled;
  private final boolean mfaRequired;
  private @Nullable Date lastLogin;

  public Member(ResultSet rs) throws SQLException {
    this.id = rs.getLong("id");
    this.username = rs.getString("username");
    this.email = rs.getString("email");
    this.password = rs.getString("password");
    this.administrator = rs.getBoolean("administrator");
    this.activated = rs.getBoolean("activated");
    this.disabled = rs.getBoolean("disabled");
    this.mfaRequired = rs.getBoolean("mfa_required");
  }

  public Long getId() {
    return this.id;
  }

  public String getUsername() {
    return this.username;
  }

  public String getEmail() {
    return this.email;
  }

  /** @return the salted password hash. */
  public @Nullable String getPassword() {
    return this.password;
  }

  public boolean isAdministrator() {
    return this.administrator;
  }

  public boolean isActivated() {
    return this.activated;
  }

  public boolean isDisabled() {
    return this.disabled;
  }

  public boolean isMfaRequired() {
    return this.mfaRequired;
  }

  public @Nullable Date getLastLogin() {
    return this.lastLogin;
  }

  public void setLastLogin(Date lastLogin) {
    this.lastLogin = lastLogin;
  }
}
