/*
 * Replaces the maker's library (com.obvavik.base.oauth.openid): an OpenID Connect ID token, a JSON
 * Web Token signed with javax.crypto.
 */
package com.obvavik.base.oauth.openid;

import com.obvavik.base.oauth.jwt.JWTAlgorithm;
import com.obvavik.base.oauth.jwt.JWTClaimSet;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.common.util.JSON;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class IDToken {

  private final String token;

  private IDToken(String token) {
    this.token = token;
  }

  /** @return the compact serialization: header, claims and signature. */
  public String token() {
    return this.token;
  }

  public static final class Builder {

    private final Map<String, Object> claims = new LinkedHashMap<>();

    public Builder(JWTClaimSet claimSet) {
      this.claims.putAll(claimSet.claims());
    }

    public Builder iss(String issuer) {
      this.claims.put("iss", issuer);
      return this;
    }

    public Builder sub(String subject) {
      this.claims.put("sub", subject);
      return this;
    }

    public Builder aud(String audience) {
      this.claims.put("aud", audience);
      return this;
    }

    /** @param expiry seconds since the epoch. */
    public Builder exp(long expiry) {
      this.claims.put("exp", expiry);
      return this;
    }

    public IDToken build(JWTAlgorithm algorithm, byte[] key) {
      String content = encode(JSON.toJSON(Map.of("alg", algorithm.name(), "typ", "JWT"))) + '.' + encode(JSON.toJSON(this.claims));
      try {
        Mac mac = Mac.getInstance(algorithm.mac());
        mac.init(new SecretKeySpec(key, algorithm.mac()));
        byte[] signature = mac.doFinal(content.getBytes(StandardCharsets.US_ASCII));
        return new IDToken(content + '.' + BinaryFormat.BASE_64_URL.encode(signature));
      } catch (GeneralSecurityException ex) {
        throw new IllegalStateException("Unable to sign with " + algorithm, ex);
      }
    }

    private static String encode(String json) {
      return BinaryFormat.BASE_64_URL.encode(json.getBytes(StandardCharsets.UTF_8));
    }
  }
}
