/*
 * Replaces the maker's library (com.obvavik.base.web): a servlet request and its response, with
 * the database and plain error answers.
 */
package com.obvavik.base.web;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WebRequest {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebRequest.class);

  private final HttpServletRequest req;
  private final HttpServletResponse res;

  public WebRequest(HttpServletRequest req, HttpServletResponse res) {
    this.req = req;
    this.res = res;
  }

  /** Reads the request's parameters as UTF-8 unless it names its own encoding. */
  public void ensureUtf8Request() {
    try {
      if (this.req.getCharacterEncoding() == null) this.req.setCharacterEncoding("UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** @return the database, or null once a 503 answer was sent because it could not be opened. */
  public @Nullable Database getDatabase() {
    try {
      return Database.open();
    } catch (DatabaseException ex) {
      LOGGER.error("Database unavailable: {}", ex.getMessage(), ex);
      sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Database unavailable");
      return null;
    }
  }

  public HttpServletResponse response() {
    return this.res;
  }

  public void sendError(IOException ex) {
    LOGGER.error("Unable to write the response: {}", ex.getMessage(), ex);
    sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
  }

  public void sendError(int status, @Nullable String message) {
    try {
      if (!this.res.isCommitted()) this.res.sendError(status, message);
    } catch (IOException ex) {
      LOGGER.warn("Unable to send error {}: {}", status, ex.getMessage());
    }
  }
}
