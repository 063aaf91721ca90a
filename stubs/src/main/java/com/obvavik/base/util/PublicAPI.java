/*
 * Replaces the maker's library (com.obvavik.base.util): marks a type that other modules may use.
 */
package com.obvavik.base.util;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface PublicAPI {
}
