/*
 * Write side of progress reporting: a task declares its unit total, advances or completes it,
 * checks for cancellation, and can hand a share of its units to a sub-task sink.
 */
package com.almworks.jira.structure.services;

public interface ProgressSink {
  void setActivity(String activity);
  void initialize(int units);
  void increment(int units);
  void increment();
  void complete();
  boolean isCancelled();
  ProgressSink delegate(int units);
}
