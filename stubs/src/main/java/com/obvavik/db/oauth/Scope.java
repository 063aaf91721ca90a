/*
 * Replaces the maker's library (com.obvavik.db.oauth): the OAuth scopes, read from lists delimited
 * by spaces, commas or plus signs. A value that names no scope reads as UNKNOWN.
 */
package com.obvavik.db.oauth;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public enum Scope {

  READ("read"),
  WRITE("write"),
  ADMIN("admin"),
  OPENID("openid"),
  PROFILE("profile"),
  EMAIL("email"),
  ALL("all"),
  UNKNOWN("unknown");

  private final String value;

  Scope(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return this.value;
  }

  public static Set<Scope> fromDelimitedString(@Nullable String scopes) {
    Set<Scope> set = EnumSet.noneOf(Scope.class);
    if (scopes == null) return set;
    for (String s : scopes.split("[\\s,+]+")) {
      if (s.isEmpty()) continue;
      Scope scope = UNKNOWN;
      for (Scope candidate : values()) {
        if (candidate != UNKNOWN && candidate.value.equals(s)) scope = candidate;
      }
      set.add(scope);
    }
    return set;
  }

  /** @return true when the scopes give administrator rights. */
  public static boolean administratorScope(Set<Scope> scopes) {
    return scopes.contains(ADMIN);
  }

  /** @return true when the scopes hold one that the granted ones do not. */
  public static boolean scopesExceed(Set<Scope> scopes, Set<Scope> granted) {
    return !granted.containsAll(scopes);
  }

  /** @return the requested scopes that are also allowed. */
  public static Set<Scope> filterScopes(Set<Scope> requested, Set<Scope> allowed) {
    Set<Scope> set = EnumSet.noneOf(Scope.class);
    for (Scope s : requested) {
      if (allowed.contains(s)) set.add(s);
    }
    return set;
  }

  public static String join(String delimiter, Set<Scope> scopes) {
    return scopes.stream().map(Scope::toString).collect(Collectors.joining(delimiter));
  }

  /** @return the known scopes space-separated, in one order whatever the order of the set. */
  public static String normalize(Set<Scope> scopes) {
    Set<Scope> known = EnumSet.noneOf(Scope.class);
    known.addAll(scopes);
    known.remove(UNKNOWN);
    return join(" ", known);
  }
}
