/*
 * Replaces the maker's library (com.obvavik.base.serial): the formats of a generator's output.
 */
package com.obvavik.base.serial;

public enum OutputType { XML, JSON }
