/*
 * Starts the web app of src/main/webapp in Jetty on a free port, once for all tests, on an
 * in-memory database, and sends requests to it as a browser would, keeping its own cookies.
 */
package com.obvavik.oauth;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

final class WebApp {

  static final String DATABASE = "jdbc:h2:mem:security-test;DB_CLOSE_DELAY=-1";

  private static String base;

  private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

  private String bearer;

  static synchronized String base() throws Exception {
    if (base == null) {
      System.setProperty("databaseURL", DATABASE);
      Server server = new Server(0);
      WebAppContext context = new WebAppContext("src/main/webapp", "/");
      server.setHandler(context);
      server.start();
      base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
    return base;
  }

  /** @return a browser signed in through the sign-in page. */
  static WebApp signedIn(String username, String password) throws Exception {
    WebApp browser = new WebApp();
    HttpResponse<String> res = browser.post("/ui/signin.html", "username", username, "password", password, "location", "/");
    if (res.statusCode() != 302) throw new IllegalStateException("Sign-in failed: " + res.statusCode());
    return browser;
  }

  /** @return a browser sending this access token as a bearer token. */
  static WebApp bearer(String token) {
    WebApp browser = new WebApp();
    browser.bearer = token;
    return browser;
  }

  HttpResponse<String> get(String path) throws Exception {
    return send(HttpRequest.newBuilder(URI.create(base() + path)).GET());
  }

  /** Posts a form of name, value pairs. */
  HttpResponse<String> post(String path, String... form) throws Exception {
    return send(HttpRequest.newBuilder(URI.create(base() + path))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form(form))));
  }

  HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
    if (this.bearer != null) request.header("Authorization", "Bearer " + this.bearer);
    return this.http.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  static String form(String... pairs) {
    StringBuilder form = new StringBuilder();
    for (int i = 0; i < pairs.length; i += 2) {
      if (form.length() > 0) form.append('&');
      form.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
    }
    return form.toString();
  }

  /** @return the first value of the XML attribute or JSON string field with this name, or null. */
  static String value(String body, String name) {
    Matcher m = Pattern.compile("(?<![\\w-])" + Pattern.quote(name) + "(?:=\"|\":\"?|=)([^\"&,}]*)").matcher(body);
    return m.find() ? m.group(1) : null;
  }

  static void sql(String sql) throws SQLException {
    try (Connection c = DriverManager.getConnection(DATABASE); Statement s = c.createStatement()) {
      s.execute(sql);
    }
  }
}
