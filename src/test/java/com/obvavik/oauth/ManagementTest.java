/*
 * Covers the admin services that issue, inspect and revoke tokens and authorization codes by hand,
 * all for one client registered once before the tests. Issuing is refused unless the
 * manualTokenCreation system property is true. issue sets that property before posting, and it is
 * cleared after every test; this works because Jetty serves from the same JVM. The admin browser
 * and client identifier are shared static state, so each test must leave the client usable for the
 * next.
 */
package com.obvavik.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManagementTest {

  private static WebApp admin;

  private static String clientId;

  @BeforeAll
  static void register() throws Exception {
    admin = WebApp.signedIn("admin", "admin-secret");
    // Registered with read and admin scopes, so hand-issued tokens can carry admin scope.
    clientId = WebApp.value(ClientTest.create(admin, "Managed", "redirect-uri", "https://managed.example.org/cb",
        "scope", "read admin"), "identifier");
  }

  @AfterEach
  void manualTokenCreationOff() {
    // Clearing restores the default, so later tests and the refusal checks start with manual
    // issuing off.
    System.clearProperty("manualTokenCreation");
  }

  /** Issues by hand with manualTokenCreation on, to member 2 (the seeded member) unless named. */
  private static HttpResponse<String> issue(String generator, String... more) throws Exception {
    System.setProperty("manualTokenCreation", "true");
    // Default form: member 2, scope read, and JSON output for value() to read.
    String[] form = { "client-identifier", clientId, "member-id", "2", "scope", "read", "format", "json" };
    // Given pairs replace the whole default form rather than merging with it, so callers repeat
    // client and member and get the default output format.
    if (more.length > 0) form = more;
    return admin.post("/service/" + generator, form);
  }

  @Test
  void manualIssuingIsForbiddenByDefault() throws Exception {
    // With the property unset, even the admin is refused both kinds of issuing.
    HttpResponse<String> res = admin.post("/service/IssueAccessToken", "client-identifier", clientId, "member-id", "2");
    assertEquals(403, res.statusCode());
    assertEquals(403, admin.post("/service/IssueRefreshToken", "client-identifier", clientId, "member-id", "2").statusCode());
    System.setProperty("manualTokenCreation", "true");
    WebApp member = WebApp.signedIn("member", "member-secret");
    // With the property on, a plain member is still refused.
    assertEquals(403, member.post("/service/IssueAccessToken", "client-identifier", clientId, "member-id", "2").statusCode());
  }

  @Test
  void accessTokensIssuedInspectedAndRevoked() throws Exception {
    HttpResponse<String> res = issue("IssueAccessToken");
    assertEquals(201, res.statusCode(), res.body());
    String token = WebApp.value(res.body(), "token");
    assertEquals("member", WebApp.value(res.body(), "username"));
    res = admin.get("/service/GetTokenInfo?token-type=access_token&token=" + token);
    // The info for the issued token names member 2.
    assertEquals("2", WebApp.value(res.body(), "member-id"));
    res = admin.post("/service/RevokeAccessToken", "token", token);
    assertEquals("<token-revocation/>", res.body());
    // After revocation the token is unknown.
    assertEquals(404, admin.get("/service/GetTokenInfo?token-type=access_token&token=" + token).statusCode());

    token = WebApp.value(issue("IssueAccessToken").body(), "token");
    // A token prefix followed by * finds nothing when the client does not match.
    res = admin.post("/service/RevokeAccessToken", "token", token.substring(0, 8) + "*", "client", "0000000000000000");
    assertEquals(404, res.statusCode());
    // With the right client and member, the pattern revocation succeeds and echoes the client.
    res = admin.post("/service/RevokeAccessToken", "token", token.substring(0, 8) + "*", "client", clientId, "member", "2", "format", "json");
    assertEquals(200, res.statusCode());
    assertEquals(clientId, WebApp.value(res.body(), "client"));

    issue("IssueAccessToken");
    // Clearing by email must report at least one token, since one was just issued.
    res = admin.post("/service/ClearTokensForUser", "email", "member@example.org");
    assertTrue(res.body().matches("<clear-user-tokens for=\"member@example.org\" count=\"[1-9]\\d*\"/>"), res.body());
  }

  @Test
  void refreshTokensIssuedInspectedAndRevoked() throws Exception {
    HttpResponse<String> res = issue("IssueRefreshToken");
    assertEquals(201, res.statusCode(), res.body());
    String id = WebApp.value(res.body(), "id");
    // The refresh token is looked up by its value, and the result must carry the issued id.
    res = admin.get("/service/GetTokenInfo?token-type=refresh_token&format=json&token=" + WebApp.value(res.body(), "token"));
    assertEquals(id, WebApp.value(res.body(), "id"));
    assertEquals(200, admin.post("/service/RevokePersistentToken", "tokenid", id).statusCode());
    // Revoking the same id a second time finds nothing.
    assertEquals(404, admin.post("/service/RevokePersistentToken", "tokenid", id).statusCode());
  }

  @Test
  void authorizationCodesIssuedListedPurgedAndCleared() throws Exception {
    HttpResponse<String> res = issue("IssueAuthorizationCode");
    assertEquals(201, res.statusCode(), res.body());
    String code = WebApp.value(res.body(), "code");
    res = admin.get("/service/GetAuthorizationCodeInfo?code=" + code);
    // The code carries the client's registered redirect URI.
    assertEquals("https://managed.example.org/cb", WebApp.value(res.body(), "redirect-uri"));
    assertEquals(404, admin.get("/service/GetAuthorizationCodeInfo?code=unknown").statusCode());
    // Purging removes nothing here; the fresh code is still listed afterwards, and last-purged is
    // now set.
    res = admin.get("/service/PurgeAuthorizationCodes");
    assertEquals("<authorization-codes-purge count=\"0\"/>", res.body());
    res = admin.get("/service/ListAuthorizationCodes?format=json");
    assertNotNull(WebApp.value(res.body(), "last-purged"));
    assertTrue(res.body().contains("\"code\":\"" + code + "\""), res.body());
    // Clearing removes at least one code, and the fresh code is gone after it.
    res = admin.get("/service/ClearAuthorizationCodes");
    assertTrue(res.body().matches("<authorization-codes-clear count=\"[1-9]\\d*\"/>"), res.body());
    assertEquals(404, admin.get("/service/GetAuthorizationCodeInfo?code=" + code).statusCode());
  }

  @Test
  void issuingErrors() throws Exception {
    // Member 100 is inserted as disabled; issuing either token type to it gets error id 4177.
    WebApp.sql("MERGE INTO members (id, username, email, disabled) KEY (username) VALUES (100, 'disabled', 'disabled@example.org', TRUE)");
    HttpResponse<String> res = issue("IssueAccessToken", "client-identifier", clientId, "member-id", "100");
    assertEquals("4177", WebApp.value(res.body(), "id"));
    res = issue("IssueRefreshToken", "client-identifier", clientId, "member-id", "100");
    assertEquals("4177", WebApp.value(res.body(), "id"));
    // Unknown member 999 gets error id 4138, and the client identifier below gets 4173.
    res = issue("IssueAccessToken", "client-identifier", clientId, "member-id", "999");
    assertEquals("4138", WebApp.value(res.body(), "id"));
    res = issue("IssueAuthorizationCode", "client-identifier", "0000000000000000", "member-id", "2");
    assertEquals("4173", WebApp.value(res.body(), "id"));
    // An unrecognised scope ends in a server error.
    res = issue("IssueAccessToken", "client-identifier", clientId, "member-id", "2", "scope", "nonsense");
    assertEquals(500, res.statusCode());
    // Asking for info on an id_token gets error id 4176.
    res = admin.get("/service/GetTokenInfo?token-type=id_token&token=x");
    assertEquals("4176", WebApp.value(res.body(), "id"));
  }

  @Test
  void accessRequestWithTheBearerToken() throws Exception {
    // Member 1 gets a token with read and admin scope.
    String token = WebApp.value(issue("IssueAccessToken", "client-identifier", clientId, "member-id", "1", "scope", "read admin").body(), "token");
    String url = WebApp.base() + "/service/PurgeAuthorizationCodes";
    // The server sends a POST carrying the bearer token to the given URL and reports both the
    // request and the response; the lower-case method is echoed in upper case.
    HttpResponse<String> res = admin.post("/service/MakeAccessRequest", "token", token, "url", url, "method", "post");
    assertEquals(200, res.statusCode());
    assertTrue(res.body().startsWith("<oauth-access><request url=\"" + url + "\" method=\"POST\" bearer=\"" + token + "\"/>"
        + "<response http-code=\"200\" message=\"OK\">"), res.body());
    // The target's XML body is embedded, escaped, at the end.
    assertTrue(res.body().endsWith("&lt;authorization-codes-purge count=\"0\"/&gt;</response></oauth-access>"), res.body());
    // An unparsable URL and an unsupported method are each refused with 400.
    assertEquals(400, admin.post("/service/MakeAccessRequest", "token", token, "url", "not a url").statusCode());
    assertEquals(400, admin.post("/service/MakeAccessRequest", "token", token, "url", url, "method", "PATCH").statusCode());
  }
}
