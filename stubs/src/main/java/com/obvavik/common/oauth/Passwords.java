/*
 * Replaces the maker's library (com.obvavik.common.oauth): random secrets, the SHA-256 digests under
 * which secrets and tokens are stored, and salted PBKDF2 password hashes ("salt:hash" in hex).
 */
package com.obvavik.common.oauth;

import com.obvavik.common.util.BinaryFormat;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.jspecify.annotations.Nullable;

public final class Passwords {

  private static final SecureRandom RANDOM = new SecureRandom();

  private static final int ITERATIONS = 10000;

  private Passwords() {
  }

  public static String randomBytes(int count, BinaryFormat format) {
    byte[] bytes = new byte[count];
    RANDOM.nextBytes(bytes);
    return format.encode(bytes);
  }

  /** @return the SHA-256 digest of the value in hexadecimal. */
  public static String digest(String value) {
    try {
      return BinaryFormat.HEX.encode(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** @return a new salted hash of the password, as {@link #matches} reads it. */
  public static String hash(String password) {
    String salt = randomBytes(16, BinaryFormat.HEX);
    return salt + ":" + pbkdf2(password, salt);
  }

  /** @return true when the password matches the stored "salt:hash" value. */
  public static boolean matches(String password, @Nullable String stored) {
    int colon = stored == null ? -1 : stored.indexOf(':');
    if (colon < 0) return false;
    byte[] expected = pbkdf2(password, stored.substring(0, colon)).getBytes(StandardCharsets.US_ASCII);
    return MessageDigest.isEqual(expected, stored.substring(colon + 1).getBytes(StandardCharsets.US_ASCII));
  }

  private static String pbkdf2(String password, String salt) {
    try {
      PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), HexFormat.of().parseHex(salt), ITERATIONS, 256);
      return BinaryFormat.HEX.encode(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }
}
