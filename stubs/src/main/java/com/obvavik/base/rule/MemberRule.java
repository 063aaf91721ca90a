/*
 * Replaces the maker's library (com.obvavik.base.rule): rules on member accounts.
 */
package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

import org.jspecify.annotations.Nullable;

public final class MemberRule {

  private MemberRule() {
  }

  public static boolean isAdministrator(Database db, @Nullable Member member) {
    return member != null && member.isAdministrator();
  }

  /** @return the member with this ID, email (holding '@') or username. */
  public static @Nullable Member getMember(Database db, String member) throws QueryFailedException {
    if (member.matches("\\d{1,18}")) return DatabaseQuery.getMemberById(db, Long.parseLong(member));
    if (member.contains("@")) return DatabaseQuery.getMemberByEmail(db, member);
    return DatabaseQuery.getMemberByUsername(db, member);
  }

  public static boolean canSignIn(Member member) {
    return isMemberActivated(member) && !isMemberDisabled(member);
  }

  public static boolean isMemberDisabled(Member member) {
    return member.isDisabled();
  }

  public static boolean isMemberActivated(Member member) {
    return member.isActivated();
  }
}
