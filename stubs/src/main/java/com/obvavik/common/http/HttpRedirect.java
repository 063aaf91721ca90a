/*
 * Replaces the maker's library (com.obvavik.common.http): HTTP redirects.
 */
package com.obvavik.common.http;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class HttpRedirect {

  private HttpRedirect() {
  }

  /** Sends a 302 to the location, made absolute against the request when relative. */
  public static void sendRedirect(HttpServletRequest req, HttpServletResponse res, String location) throws IOException {
    res.sendRedirect(res.encodeRedirectURL(location));
  }
}
