/*
 * Declares a single no-argument method, awaitInitialization, with no result or checked exceptions.
 */
package com.almworks.structure.commons.lifecycle;

public interface BlockingInitializer {
  void awaitInitialization();
}
