/*
 * Finds the member a generator request is about.
 */
package com.obvavik.oauth.util;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.db.model.Member;

import org.jspecify.annotations.Nullable;

public final class Members {

  private Members() {
  }

  /** @return the member named by the member parameter, else the signed-in member; null when no such member. */
  public static @Nullable Member getMember(GeneratorRequest req) {
    return req.getMember();
  }
}
