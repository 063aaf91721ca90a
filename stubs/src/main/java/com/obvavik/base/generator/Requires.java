/*
 * Replaces the maker's library (com.obvavik.base.generator): what a generator needs before it
 * runs. A missing parameter is a 400 error and a missing member a 401 error.
 */
package com.obvavik.base.generator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Requires {

  /** The generator reads the database (the servlet opens one for every request). */
  boolean database() default false;

  /** A member must be signed in. */
  boolean member() default false;

  String[] parameters() default {};
}
