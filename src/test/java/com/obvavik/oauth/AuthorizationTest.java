/*
 * Drives the authorization, token and revocation endpoints over HTTP against the shared test
 * server. Each test registers a client through the admin service. A signed-in browser then gets a
 * code with an S256 challenge, and cookie-less requests exchange, refresh and revoke tokens.
 * authorize checks the redirect and extracts the code, and token trades it in with the fixed
 * verifier; the challenge is always derived from that same verifier, so any other verifier must
 * fail. Each test uses its own client name, because the server and database live for the whole run
 * and a reused name is refused.
 */
package com.obvavik.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class AuthorizationTest {

  /**
   * Fixed PKCE verifier: the challenge and every successful exchange use it, and appending one
   * character, as codeExchangeErrors does, makes the exchange fail.
   */
  private static final String VERIFIER = "dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk";

  /**
   * Registered as the redirect URI of the code-flow clients; Location headers are compared against
   * it.
   */
  private static final String REDIRECT = "https://app.example.org/cb";

  private static String challenge() throws Exception {
    // S256 method: SHA-256 over the ASCII bytes of the verifier, then base64url without padding,
    // so the 32-byte digest becomes a 43-character challenge.
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(VERIFIER.getBytes(StandardCharsets.US_ASCII));
    return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
  }

  /** Registers a client and returns its identifier and secret. */
  private static String[] client(String name, String... more) throws Exception {
    // Registration runs as the admin; more holds extra name, value pairs that follow the name in
    // the form.
    String body = ClientTest.create(WebApp.signedIn("admin", "admin-secret"), name, more);
    return new String[] { WebApp.value(body, "identifier"), WebApp.value(body, "secret") };
  }

  /** @return the code sent to the redirect URI. */
  private static String authorize(WebApp member, String clientId) throws Exception {
    // The state s1 must come back in the redirect, and openid with email makes the later exchange
    // return an ID token with an email claim.
    HttpResponse<String> res = member.get("/oauth/authorize?response_type=code&client_id=" + clientId
        + "&state=s1&scope=read%20openid%20email&code_challenge_method=S256&code_challenge=" + challenge());
    assertEquals(302, res.statusCode());
    String location = res.headers().firstValue("Location").orElseThrow();
    // The state comes before the code in the query, so this prefix check fails if the order
    // changes or the state is dropped.
    assertTrue(location.startsWith(REDIRECT + "?state=s1&code="), location);
    // value() stops at the next ampersand, so only the code itself is returned.
    return WebApp.value(location, "code");
  }

  private static HttpResponse<String> token(String... form) throws Exception {
    // Each call uses a new WebApp with no session cookie and no bearer, so the client
    // authenticates through client_id and client_secret in the form.
    return new WebApp().post("/oauth/token", form);
  }

  @Test
  void codeFlowWithPKCE() throws Exception {
    String[] client = client("Flow", "redirect-uri", REDIRECT, "scope", "read write openid email");
    // Without a session the endpoint redirects to the sign-in page, carrying the whole authorize
    // path URL-encoded in location.
    HttpResponse<String> res = new WebApp().get("/oauth/authorize?response_type=code&client_id=" + client[0]);
    assertTrue(res.headers().firstValue("Location").orElseThrow().contains("/ui/signin.html?location=%2Foauth%2Fauthorize%3F"));
    WebApp member = WebApp.signedIn("member", "member-secret");
    res = member.get("/oauth/authorize?response_type=code&client_id=" + client[0]
        + "&state=s1&scope=read%20openid%20email%20admin&code_challenge_method=S256&code_challenge=" + challenge());
    // admin was asked for, but the client registered only read, write, openid and email, so the
    // granted scope leaves it out; the query is form-encoded, hence plus signs, and scope comes
    // last.
    assertTrue(res.headers().firstValue("Location").orElseThrow().endsWith("&scope=read+openid+email"));
    // The code from the request above is left unused; authorize gets a fresh one with a scope the
    // client allows.
    String code = authorize(member, client[0]);
    res = token("grant_type", "authorization_code", "code", code, "code_verifier", VERIFIER,
        "client_id", client[0], "client_secret", client[1]);
    assertEquals(200, res.statusCode(), res.body());
    // Token responses must not be cached.
    assertEquals("no-store", res.headers().firstValue("Cache-Control").orElse(null));
    assertEquals("bearer", WebApp.value(res.body(), "token_type"));
    // The lifetime is sent in seconds: one hour.
    assertEquals("3600", WebApp.value(res.body(), "expires_in"));
    assertNotNull(WebApp.value(res.body(), "refresh_token"));
    // The ID token is a JWT: header, payload and signature separated by dots.
    String[] idToken = WebApp.value(res.body(), "id_token").split("\\.");
    Mac mac = Mac.getInstance("HmacSHA256");
    // HS256 keyed with the client secret, so only this client's secret reproduces the third part.
    mac.init(new SecretKeySpec(client[1].getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    byte[] signature = mac.doFinal((idToken[0] + "." + idToken[1]).getBytes(StandardCharsets.US_ASCII));
    assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(signature), idToken[2]);
    // The payload must carry the member's email and the client identifier as aud.
    String claims = new String(Base64.getUrlDecoder().decode(idToken[1]), StandardCharsets.UTF_8);
    assertTrue(claims.contains("\"email\":\"member@example.org\"") && claims.contains("\"aud\":\"" + client[0] + "\""), claims);
    // The access token works as a bearer credential on the service API; the new client asks only
    // for read, which stays within the token's scope.
    WebApp bearer = WebApp.bearer(WebApp.value(res.body(), "access_token"));
    assertEquals(201, bearer.post("/service/CreateClient", "name", "ByBearer", "grant-type", "client_credentials",
        "scope", "read").statusCode());
  }

  @Test
  void refreshRotatesThenRevocationEndsTokens() throws Exception {
    String[] client = client("Refresh", "grant-type", "password", "scope", "read");
    String[] auth = { "client_id", client[0], "client_secret", client[1] };
    HttpResponse<String> res = token("grant_type", "password", "username", "member", "password", "member-secret",
        "scope", "read email", auth[0], auth[1], auth[2], auth[3]);
    assertEquals(200, res.statusCode(), res.body());
    assertEquals("read", WebApp.value(res.body(), "scope"));
    String access = WebApp.value(res.body(), "access_token");
    String refresh = WebApp.value(res.body(), "refresh_token");
    // Refreshing rotates: the answer carries a new refresh token in place of the old one.
    res = token("grant_type", "refresh_token", "refresh_token", refresh, auth[0], auth[1], auth[2], auth[3]);
    assertEquals(200, res.statusCode(), res.body());
    String rotated = WebApp.value(res.body(), "refresh_token");
    assertNotEquals(refresh, rotated);
    // The replaced refresh token is refused from now on.
    res = token("grant_type", "refresh_token", "refresh_token", refresh, auth[0], auth[1], auth[2], auth[3]);
    assertEquals("invalid_grant", WebApp.value(res.body(), "error"));

    // The token still authenticates here, with 403 rather than 401; after revocation the same call
    // gets 401, so the token itself is no longer accepted.
    assertEquals(403, WebApp.bearer(access).get("/service/GetClient?client=Refresh").statusCode());
    assertEquals(200, new WebApp().post("/oauth/revoke", "token", access, auth[0], auth[1], auth[2], auth[3]).statusCode());
    assertEquals(401, WebApp.bearer(access).get("/service/GetClient?client=Refresh").statusCode());
    // The hint marks the token as a refresh token; after this revocation the next refresh with it
    // fails.
    assertEquals(200, new WebApp().post("/oauth/revoke", "token", rotated, "token_type_hint", "refresh_token",
        auth[0], auth[1], auth[2], auth[3]).statusCode());
    res = token("grant_type", "refresh_token", "refresh_token", rotated, auth[0], auth[1], auth[2], auth[3]);
    assertEquals("invalid_grant", WebApp.value(res.body(), "error"));
    // A wrong client secret gets 401 with a Basic challenge instead of the usual 200.
    res = new WebApp().post("/oauth/revoke", "token", rotated, "client_id", client[0], "client_secret", "wrong");
    assertEquals(401, res.statusCode());
    assertTrue(res.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));
  }

  @Test
  void codeExchangeErrors() throws Exception {
    String[] client = client("Errors", "redirect-uri", REDIRECT, "scope", "read");
    WebApp member = WebApp.signedIn("member", "member-secret");
    String code = authorize(member, client[0]);
    // A wrong verifier is refused, yet the code stays usable, as the exchange with the right
    // verifier below shows.
    HttpResponse<String> res = token("grant_type", "authorization_code", "code", code, "code_verifier", VERIFIER + "x",
        "client_id", client[0], "client_secret", client[1]);
    assertEquals("Authorization code rejected", WebApp.value(res.body(), "error_description"));
    // A wrong client secret is reported as bad credentials and again does not use up the code.
    res = token("grant_type", "authorization_code", "code", code, "code_verifier", VERIFIER,
        "client_id", client[0], "client_secret", "wrong");
    assertEquals("Incorrect credentials", WebApp.value(res.body(), "error_description"));
    res = token("grant_type", "authorization_code", "code", code, "code_verifier", VERIFIER,
        "client_id", client[0], "client_secret", client[1]);
    assertEquals(200, res.statusCode());
    // A code can be exchanged only once.
    res = token("grant_type", "authorization_code", "code", code, "code_verifier", VERIFIER,
        "client_id", client[0], "client_secret", client[1]);
    assertEquals("invalid_grant", WebApp.value(res.body(), "error"));
    // client_credentials is not among the grants this client registered, so the answer is 400
    // unauthorized_client.
    res = token("grant_type", "client_credentials", "client_id", client[0], "client_secret", client[1]);
    assertEquals(400, res.statusCode());
    assertEquals("unauthorized_client", WebApp.value(res.body(), "error"));
  }

  @Test
  void authorizationErrors() throws Exception {
    // A public client: empty secret and confidential false.
    String[] client = client("Public", "redirect-uri", REDIRECT, "client-secret", "", "confidential", "false", "scope", "read");
    WebApp member = WebApp.signedIn("member", "member-secret");
    // Signed in but sending no code challenge, this public client gets 400 rather than a redirect.
    HttpResponse<String> res = member.get("/oauth/authorize?response_type=code&client_id=" + client[0]);
    assertEquals(400, res.statusCode());
    // A redirect URI that differs from the registered one is answered with 400 and is never
    // redirected to.
    res = member.get("/oauth/authorize?response_type=code&client_id=" + client[0] + "&redirect_uri=https://evil.example.org/cb");
    assertEquals(400, res.statusCode());
    res = member.get("/oauth/authorize?response_type=code&client_id=ffffffffffffffff");
    // For this identifier the error is written into the response body, not sent in a redirect.
    assertTrue(res.body().contains("unauthorized_client: The client is not authorized to use this method"), res.body());
    // The implicit response type is refused, but the error is still redirected to the registered
    // URI, with state s2 after the error fields.
    res = member.get("/oauth/authorize?response_type=token&state=s2&client_id=" + client[0]);
    assertEquals(REDIRECT + "?error=unauthorized_client&error_description="
        + "The+client+is+not+authorized+to+request+an+access+token+using+this+method&state=s2",
        res.headers().firstValue("Location").orElse(null));
  }

  @Test
  void passwordGrantLocksTheAccount() throws Exception {
    String[] client = client("Password", "grant-type", "password", "scope", "read");
    // MERGE keyed on username inserts or overwrites the member, so the statement also works
    // against the shared database when the row already exists.
    WebApp.sql("MERGE INTO members (username, email, password, mfa_required) KEY (username) VALUES ('guessed', 'guessed@example.org', "
        + "'2ca7ffaca92310a2a55e0730ae386da5:07d114456e10441a54e9f0ed9f15a8abbd73a58df5d655a20241f0ca580e177a', TRUE)");
    HttpResponse<String> res = null;
    // Each of five wrong passwords is refused as invalid credentials.
    for (int i = 0; i < 5; i++) {
      res = token("grant_type", "password", "username", "guessed", "password", "x", "client_id", client[0], "client_secret", client[1]);
      assertEquals("Invalid credentials", WebApp.value(res.body(), "error_description"));
    }
    // After those five failures, the next attempt is answered with Locked account.
    res = token("grant_type", "password", "username", "guessed", "password", "member-secret", "client_id", client[0], "client_secret", client[1]);
    assertEquals("Locked account", WebApp.value(res.body(), "error_description"));
  }
}
