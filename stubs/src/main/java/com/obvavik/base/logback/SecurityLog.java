/*
 * Replaces the maker's library (com.obvavik.base.logback): the security log, written through slf4j
 * to the logger named "security", each entry tagged with its event type and the member in the MDC.
 */
package com.obvavik.base.logback;

import com.obvavik.db.model.Member;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public final class SecurityLog {

  private static final Logger LOGGER = LoggerFactory.getLogger("security");

  public enum EventType { CONFIGURATION_CHANGE, DELETION, OAUTH }

  private SecurityLog() {
  }

  /** Forgets the member named by setupUser when the request ends, as the thread serves others next. */
  public static final class RequestListener implements ServletRequestListener {

    @Override
    public void requestDestroyed(ServletRequestEvent event) {
      MDC.remove("user");
    }
  }

  /** Names the member in the entries that follow on this thread. */
  public static void setupUser(Member member) {
    MDC.put("user", member.getUsername());
  }

  public static void alert(EventType type, String message, Object... args) {
    LOGGER.error("[" + type + "] " + message, args);
  }

  public static void warn(EventType type, String message, Object... args) {
    LOGGER.warn("[" + type + "] " + message, args);
  }

  public static void info(EventType type, String message, Object... args) {
    LOGGER.info("[" + type + "] " + message, args);
  }
}
