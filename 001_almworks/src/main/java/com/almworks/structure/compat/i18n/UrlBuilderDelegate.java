package com.almworks.structure.compat.i18n;

/**
 * The host's resource URL builder, the same on every host version (implemented by the J9 and J10
 * twins).
 */
public interface UrlBuilderDelegate {
  /**
   * Goes into the URL hash only. addToQueryString adds a parameter the server reads back.
   */
  void addToHash(String name, Object value);

  void addToQueryString(String key, String value);
}
