/*
 * Releasable row-lock handle; the shared UNLOCKED instance's unlock does nothing.
 */
package com.almworks.jira.structure.attribute;

abstract class RowLock {
  public static final RowLock UNLOCKED = new Unlocked();

  public abstract void unlock();

  private static class Unlocked extends RowLock {
    @Override
    public void unlock() {
    }
  }
}
