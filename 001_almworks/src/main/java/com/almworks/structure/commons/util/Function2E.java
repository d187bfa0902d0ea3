/*
 * Two-argument function whose apply may throw a checked exception E.
 */
package com.almworks.structure.commons.util;

@FunctionalInterface
public interface Function2E<A, B, R, E extends Exception> {
  R apply(A a, B b) throws E;
}
