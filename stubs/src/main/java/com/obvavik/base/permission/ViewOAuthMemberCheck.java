/*
 * Replaces the maker's library (com.obvavik.base.permission): the right to see a member's OAuth
 * clients and tokens, held by the member itself and by administrators.
 */
package com.obvavik.base.permission;

import com.obvavik.db.model.Member;

import org.jspecify.annotations.Nullable;

public final class ViewOAuthMemberCheck implements PermissionCheck {

  private final @Nullable Member member;

  public ViewOAuthMemberCheck(@Nullable Member member) {
    this.member = member;
  }

  @Override
  public boolean allows(Permissions perm) {
    Member self = perm.getMember();
    if (self == null || this.member == null) return false;
    return self.isAdministrator() || self.getId().equals(this.member.getId());
  }
}
