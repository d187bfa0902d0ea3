/*
 * A Throwable that carries another thread's stack, so that where that thread is can be logged.
 */
package com.almworks.jira.structure.util;

public class OtherThreadStackTrace extends Throwable {
  private OtherThreadStackTrace(String format, Thread thread) {
    super(String.format(format, thread));
    setStackTrace(thread.getStackTrace());
  }

  @Override
  public synchronized Throwable fillInStackTrace() {
    return this;
  }

  public static OtherThreadStackTrace create(String format, Thread thread) {
    // A null thread yields null, and a null or empty format becomes "%s".
    return (thread == null) ? null : new OtherThreadStackTrace((format == null || format.isEmpty()) ? "%s" : format, thread);
  }
}
