/*
 * Replaces the maker's library (com.obvavik.base.oauth.core): the request parameters of OAuth 2.0,
 * PKCE and token revocation, named as the protocol spells them.
 */
package com.obvavik.base.oauth.core;

public enum OAuthParameter {
  client_id, client_secret, redirect_uri, response_type, scope, state, code, code_challenge, code_challenge_method,
  code_verifier, grant_type, username, password, refresh_token, token, token_type_hint
}
