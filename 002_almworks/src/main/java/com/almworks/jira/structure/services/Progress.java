/*
 * Read side of a running task: it exposes the current activity text and percent complete, and lets
 * a caller request cancellation.
 */
package com.almworks.jira.structure.services;

public interface Progress {
  String getActivity();
  int getPercentComplete();
  void cancel();
}
