/*
 * Replaces the maker's library (com.obvavik.base.web): the names of request parameters, each the
 * constant's name with '_' written as '-'.
 */
package com.obvavik.base.web;

public final class StandardParameters {

  public static final String access_token_max_age = "access-token-max-age";
  public static final String app = "app";
  public static final String body = "body";
  public static final String client = "client";
  public static final String client_identifier = "client-identifier";
  public static final String client_secret = "client-secret";
  public static final String client_uri = "client-uri";
  public static final String code = "code";
  public static final String description = "description";
  public static final String email = "email";
  public static final String grant_type = "grant-type";
  public static final String identifier = "identifier";
  public static final String member = "member";
  public static final String member_id = "member-id";
  public static final String method = "method";
  public static final String name = "name";
  public static final String redirect_uri = "redirect-uri";
  public static final String refresh_token_max_age = "refresh-token-max-age";
  public static final String scope = "scope";
  public static final String token = "token";
  public static final String token_type = "token-type";
  public static final String tokenid = "tokenid";
  public static final String webhook_secret = "webhook-secret";

  private StandardParameters() {
  }
}
