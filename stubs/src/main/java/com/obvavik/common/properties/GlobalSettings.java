/*
 * Replaces the maker's library (com.obvavik.common.properties): the settings of security.properties
 * on the class path, where a Java system property of the same name overrides a setting.
 */
package com.obvavik.common.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.jspecify.annotations.Nullable;

public final class GlobalSettings {

  private static final Properties SETTINGS = new Properties();

  static {
    try (InputStream in = GlobalSettings.class.getResourceAsStream("/security.properties")) {
      if (in != null) SETTINGS.load(in);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  private GlobalSettings() {
  }

  public static @Nullable String get(String name, @Nullable String def) {
    return System.getProperty(name, SETTINGS.getProperty(name, def));
  }

  public static boolean getBoolean(String name, boolean def) {
    return Boolean.parseBoolean(get(name, Boolean.toString(def)));
  }

  /** @return the scheme and authority before the site's own paths, empty for relative URLs. */
  public static String getSitePrefix() {
    String prefix = get("sitePrefix", "");
    return prefix == null ? "" : prefix;
  }
}
