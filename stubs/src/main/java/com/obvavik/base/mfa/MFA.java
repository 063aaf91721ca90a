/*
 * Replaces the maker's library (com.obvavik.base.mfa): whether a member must sign in with a second
 * factor, the member's mfa_required flag.
 */
package com.obvavik.base.mfa;

import com.obvavik.db.Database;
import com.obvavik.db.model.Member;

public final class MFA {

  private MFA() {
  }

  public static boolean isRequired(Database db, Member member) {
    return member.isMfaRequired();
  }
}
