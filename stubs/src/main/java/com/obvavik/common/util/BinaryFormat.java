/*
 * Replaces the maker's library (com.obvavik.common.util): text encodings of binary values.
 */
package com.obvavik.common.util;

import java.util.Base64;
import java.util.HexFormat;

public enum BinaryFormat {

  /** URL-safe base 64 without padding. */
  BASE_64_URL,

  /** Lower-case hexadecimal. */
  HEX;

  public String encode(byte[] bytes) {
    return this == HEX ? HexFormat.of().formatHex(bytes) : Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }
}
