/*
 * Contract for a synchronizer whose verifyInstance receives a sync instance, a user and an
 * ErrorCollection to fill.
 */
package com.almworks.jira.structure.ext.sync2g;

import com.almworks.jira.structure.api2g.sync.SyncInstance;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public interface StructureVerifyingSynchronizer {
  void verifyInstance(SyncInstance syncInstance, ApplicationUser user, ErrorCollection errors);
}
