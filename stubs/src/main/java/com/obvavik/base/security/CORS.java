/*
 * Replaces the maker's library (com.obvavik.base.security): the origins allowed to call the
 * services from a browser.
 */
package com.obvavik.base.security;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

public final class CORS {

  private static final Set<String> ORIGINS = ConcurrentHashMap.newKeySet();

  private CORS() {
  }

  public static void addOrigin(@Nullable String origin) {
    if (origin != null && !origin.isEmpty()) ORIGINS.add(origin);
  }

  public static void removeOrigin(@Nullable String origin) {
    if (origin != null) ORIGINS.remove(origin);
  }

  public static boolean isAllowed(String origin) {
    return ORIGINS.contains(origin);
  }
}
