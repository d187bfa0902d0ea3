/*
 * Contract for a runnable job that exposes its user and a three-value lifecycle state.
 */
package com.almworks.jira.structure.services;

import com.atlassian.crowd.embedded.api.User;

public interface StructureJob {
  void job() throws Exception, TemporaryJobException;

  void reset();

  State getState();

  User getUser();

  static enum State {
    PENDING, RUNNING, FINISHED
  }
}
