/*
 * Replaces the maker's library (com.obvavik.base.oauth.core): the parameters of an OAuth answer,
 * sent in the query string of a redirect or as a JSON body.
 */
package com.obvavik.base.oauth.core;

import com.obvavik.common.util.JSON;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;

public class OAuthResponse {

  private final int status;
  private final Map<String, Object> parameters = new LinkedHashMap<>();
  private final Map<String, String> headers = new LinkedHashMap<>();
  private @Nullable String location;

  public OAuthResponse(int status) {
    this.status = status;
  }

  /** Sets a parameter, or removes it when the value is null. */
  protected void set(String name, @Nullable Object value) {
    if (value != null) this.parameters.put(name, value);
    else this.parameters.remove(name);
  }

  protected void header(String name, String value) {
    this.headers.put(name, value);
  }

  public OAuthResponse location(String location) {
    this.location = location;
    return this;
  }

  /** Sends the parameters in the query string of the location. */
  public void toQueryMessage(HttpServletResponse res) throws IOException {
    if (this.location == null) throw new IllegalStateException("No location to send the response to");
    StringBuilder url = new StringBuilder(this.location);
    char separator = this.location.contains("?") ? '&' : '?';
    for (Map.Entry<String, Object> p : this.parameters.entrySet()) {
      url.append(separator).append(URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8))
          .append('=').append(URLEncoder.encode(p.getValue().toString(), StandardCharsets.UTF_8));
      separator = '&';
    }
    writeHeaders(res);
    res.setHeader("Location", url.toString());
  }

  /** Sends the parameters as a JSON object, never to be cached. */
  public void toJSONMessage(HttpServletResponse res) {
    writeHeaders(res);
    res.setHeader("Cache-Control", "no-store");
    res.setContentType("application/json;charset=UTF-8");
    try {
      res.getWriter().write(JSON.toJSON(this.parameters));
    } catch (IOException ex) {
      throw new java.io.UncheckedIOException(ex);
    }
  }

  private void writeHeaders(HttpServletResponse res) {
    res.setStatus(this.status);
    this.headers.forEach(res::setHeader);
  }
}
