/*
 * Reports a running task's activity and percent done, and lets it be cancelled.
 */
package com.almworks.jira.structure.util.progress;

public interface Progress {
  String getActivity();
  int getPercentComplete();
  void cancel();
}
