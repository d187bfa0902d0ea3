package com.almworks.structure.compat.i18n;

/**
 * Query parameters that carry the i18n state in the URL of a transformed web resource.
 */
public final class QueryKeys {
  public static final String LOCALE = "locale";
  public static final String LOCALE_HASH = "locale-hash";
  /**
   * The transformer reads these names back when it serves the translations, so they must match on
   * both sides.
   */
  public static final String PREFIXES = "s_i18n_prefixes";

  private QueryKeys() {}
}
