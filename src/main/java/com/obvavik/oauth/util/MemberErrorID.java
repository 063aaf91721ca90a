/*
 * Defines a fixed set of numbered error codes with short messages for member and OAuth client
 * operations, read through the ErrorID interface's id and message accessors. Each constant hands
 * its number and text to the constructor, which rejects negative numbers before storing both in
 * final fields.
 */
package com.obvavik.oauth.util;

import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.util.PublicAPI;

@PublicAPI
public enum MemberErrorID implements ErrorID {

  /**
   * This constant uses 4138, apart from the contiguous 4161 to 4177 range taken by the client,
   * token and member-state constants below.
   */
  MEMBER_NOT_FOUND(4138, "Member not found."),

  CLIENT_LIMIT_MEMBER(4161, "Maximum number of clients for this member has been reached."),
  CLIENT_LIMIT_SERVER(4162, "Maximum number of clients for server has been reached."),
  CLIENT_EXISTS(4163, "Client name or identifier already in use."),
  INVALID_CLIENT_IDENTIFIER(4164, "Identifier must be a 16 digit hexadecimal number."),
  INVALID_REDIRECT_URI(4165, "Malformed redirect URI."),
  INVALID_CLIENT_URI(4166, "Malformed client URI."),
  INVALID_GRANT_TYPE(4167, "Invalid grant type."),
  INVALID_SCOPE(4168, "Invalid scope."),
  INVALID_WEBHOOK_SECRET(4169, "The webhook-secret must be between 24 and 64 characters."),
  PUBLIC_CLIENT_CREDENTIALS(4170, "Public clients cannot use the client_credentials grant type."),
  CLIENT_HAS_WEBHOOKS(4171, "The client cannot be deleted while it has webhooks."),
  CLIENT_NOT_OWNED(4172, "The client is not owned by this member."),
  CLIENT_NOT_FOUND(4173, "Client not found."),
  AUTHORIZATION_CODE_NOT_FOUND(4174, "No matching authorization code."),
  TOKEN_NOT_FOUND(4175, "No matching token."),
  INVALID_TOKEN_TYPE(4176, "Invalid token type."),
  MEMBER_INACTIVE(4177, "The member is disabled or not activated.");

  private final int id;
  private final String message;

  MemberErrorID(int id, String message) {
    // A negative id would throw while the enum initialises its constants, so the whole type would
    // fail to load.
    if (id < 0)
      throw new IndexOutOfBoundsException("Error ID must be >= 0");
    this.id = id;
    this.message = message;
  }

  @Override
  public int id() {
    return this.id;
  }

  @Override
  public String message() {
    return this.message;
  }
}
