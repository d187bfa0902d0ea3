/*
 * Abstract job base whose getUser always returns null, which marks a system job.
 */
package com.almworks.jira.structure.api.job;

import com.atlassian.jira.user.ApplicationUser;

public abstract class SystemStructureJob extends AbstractStructureJob {
  @Override
  public ApplicationUser getUser() {
    return null;
  }
}
