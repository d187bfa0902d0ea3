package com.almworks.structure.commons.db;

/**
 * Any sub-system that depends on ActiveObjects can use this interface to synchronize the access around the lock.
 */
public interface AOLock {

  /**
   * Lock instance to avoid data corruption and other unexpected errors in AO<br>
   * Maintenance operations such as upgrades should be protected by this lock.<br>
   */
  void lock();

  /**
   * Release the lock.<br>
   * Should always be called in finally block!<br>
   */
  void unlock();

  /**
   * Release the lock by force, even if it was taken by another thread.<br>
   */
  void forceUnlock();

  /**
   * @return true if the AO is locked by another thread
   */
  boolean isLocked();

  /**
   * @return true if this thread locked the AO for maintenance
   */
  boolean isLockedByCurrentThread();
}
