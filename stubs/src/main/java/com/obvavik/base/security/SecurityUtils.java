/*
 * Replaces the maker's library (com.obvavik.base.security): bearer tokens, the remote address and
 * password checks. After MAX_FAILURES failed checks within LOCK_MINUTES an account is locked until
 * the oldest of them is that old.
 */
package com.obvavik.base.security;

import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SecurityUtils {

  /** The session attribute holding the ID of the signed-in member. */
  public static final String SESSION_MEMBER_ID = "member-id";

  private static final int MAX_FAILURES = 5;

  private static final long LOCK_MINUTES = 15;

  private static final Logger LOGGER = LoggerFactory.getLogger(SecurityUtils.class);

  private static final Map<String, Deque<Long>> FAILURES = new ConcurrentHashMap<>();

  private SecurityUtils() {
  }

  /** @return the live access token sent as "Authorization: Bearer", or null. */
  public static @Nullable AccessToken getToken(HttpServletRequest req) {
    String header = req.getHeader("Authorization");
    if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
    return AccessTokenManager.singleton().get(header.substring(7).trim());
  }

  public static String getRemoteIP(HttpServletRequest req) {
    return req.getRemoteAddr();
  }

  /**
   * @param credentials the username, then the password.
   * @return true when the password is the member's.
   * @throws LockedAccountException when the account is locked, whatever the password.
   */
  public static boolean checkPassword(Database db, @Nullable String[] credentials, String remoteIP)
      throws LockedAccountException, DatabaseException {
    String username = credentials[0];
    String password = credentials[1];
    if (username == null || password == null) return false;
    Deque<Long> failures = FAILURES.computeIfAbsent(username, u -> new ArrayDeque<>());
    synchronized (failures) {
      long since = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(LOCK_MINUTES);
      while (!failures.isEmpty() && failures.peekFirst() < since) failures.removeFirst();
      if (failures.size() >= MAX_FAILURES) throw new LockedAccountException(username);
      Member member = DatabaseQuery.getMemberByUsername(db, username);
      if (member != null && Passwords.matches(password, member.getPassword())) {
        failures.clear();
        return true;
      }
      failures.addLast(System.currentTimeMillis());
      LOGGER.warn("Failed password check for {} from {}", username, remoteIP);
      return false;
    }
  }
}
