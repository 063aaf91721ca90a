/*
 * Replaces the maker's library (com.obvavik.base.generator): the formats a generator can write;
 * JSON is chosen with format=json only where it is listed.
 */
package com.obvavik.base.generator;

import com.obvavik.base.serial.OutputType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Output {

  OutputType[] types();
}
