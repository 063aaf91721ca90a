/*
 * Replaces the maker's library (com.obvavik.base.generator): a numbered error that a generator
 * reports.
 */
package com.obvavik.base.generator;

public interface ErrorID {

  int id();

  String message();
}
