/*
 * Reads and writes session attributes without tying callers to a servlet package.
 */
package com.almworks.structure.compat.bridge;

public interface HttpSessionBridge {
  Object getAttribute(String name);

  void setAttribute(String name, Object value);
}
