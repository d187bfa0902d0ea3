package com.almworks.structure.compat.webresource;

/**
 * The URL modes of the host's web-resource API, named alike on every host version; a twin maps a
 * constant to its host's own enum by name.
 */
public enum UrlModeBridge {
  /**
   * Constant names must match the host enum, since twins map them by name; renaming one breaks
   * that mapping.
   */
  ABSOLUTE,
  RELATIVE,
  AUTO
}
