/*
 * Collects a structure's history versions into a RestForestHistory for a REST response. build only
 * works with a BackendBasedStructureManager; it passes each version in the range through a
 * visibility filter, adds short forms of the visible ones, and stops according to withVersion and
 * maxCount. Errors are stored rather than thrown, and getResponse returns the stored error if
 * there is one, else the history.
 */
package com.almworks.jira.structure.rest;

import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.history.HistoryEntry;
import com.almworks.jira.structure.history.HistoryEntryVisibilityFilter;
import com.almworks.jira.structure.history.HistoryEntryVisitor;
import com.almworks.jira.structure.rest.data.RestForestHistory;
import com.almworks.jira.structure.services.BackendBasedStructureManager;
import com.almworks.jira.structure.services.StructurePluginHelper;

import javax.ws.rs.core.Response;

class ForestHistoryBuilder {
  private final StructureManager myStructureManager;
  private final StructurePluginHelper myHelper;
  private final StructureSyncManager mySyncManager;
  private RestForestHistory myResponseEntity;
  private Response myErrorResponse;

  public ForestHistoryBuilder(StructureManager structureManager, StructurePluginHelper helper, StructureSyncManager syncManager) {
    myStructureManager = structureManager;
    myHelper = helper;
    mySyncManager = syncManager;
  }

  public ForestHistoryBuilder build(
    long structureId, Integer minVersion, Integer maxVersion, final Integer withVersion, final Integer maxCount)
  {
    // Any other manager type gets a server error, and the response entity stays null.
    if (!(myStructureManager instanceof BackendBasedStructureManager)) {
      myErrorResponse = AbstractResource.serverError();
      return this;
    }
    final RestForestHistory history = new RestForestHistory();
    final HistoryEntryVisibilityFilter filter = new HistoryEntryVisibilityFilter(myHelper, myHelper.getUser(), null);
    final ForestVersionBuilder builder = new ForestVersionBuilder(myHelper, mySyncManager);
    try {
      ((BackendBasedStructureManager) myStructureManager).queryVersions(structureId, minVersion == null ? 0 : minVersion,
        maxVersion == null ? 0 : maxVersion, true, new HistoryEntryVisitor() {
          int count = 0;
          boolean found = false;

          @Override
          public boolean visit(HistoryEntry entry) {
            entry = filter.filterEntry(entry);
            if (entry != null) {
              history.addVersion(builder.createShort(entry));
              count++;
              if (withVersion != null && entry.version <= withVersion) {
                found = true;
              }
              if (withVersion != null && maxCount != null)
                return !found || count < maxCount;
              if (withVersion != null)
                return !found;
              if (maxCount != null)
                return count < maxCount;
            }
            return true;
          }
        });
    } catch (StructureException e) {
      // The history collected before the exception is still stored below, but getResponse returns
      // this error instead.
      myErrorResponse = AbstractResource.errorObject(e);
    }
    myResponseEntity = history;
    return this;
  }

  public RestForestHistory getResponseEntity() {
    return myResponseEntity;
  }

  public Response getResponse() {
    if (myErrorResponse != null)
      return myErrorResponse;
    return AbstractResource.ok(myResponseEntity);
  }

  public boolean hasErrors() {
    return myErrorResponse != null;
  }
}
