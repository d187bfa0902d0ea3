/*
 * Base for jobs run with no acting user, since getUser returns null.
 */
package com.almworks.jira.structure.services;

import com.atlassian.crowd.embedded.api.User;

public abstract class SystemStructureJob extends AbstractStructureJob {
  @Override
  public User getUser() {
    return null;
  }
}
