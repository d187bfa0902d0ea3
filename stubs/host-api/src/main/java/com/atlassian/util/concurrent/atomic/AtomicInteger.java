/* Stand-in for the host's concurrency utilities (no registry serves them): the atomic counter the project names. */
package com.atlassian.util.concurrent.atomic;

public class AtomicInteger extends java.util.concurrent.atomic.AtomicInteger {
  public AtomicInteger() {
  }
}
