/*
 * Records timings of forest updates: onStartUpdate creates an UpdateEntry, and when that entry is
 * resolved its resolve0 hook calls onFinishUpdate, which stores it in a ring buffer.
 * getForestChangesLogs renders the stored entries, oldest first, as leaves under a localized
 * branch. Updates that have started but not been resolved do not appear.
 */
package com.almworks.jira.structure.services.performance.audit;

import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.forest.ForestSpec;

public class ForestUpdateObserver {
  /**
   * Only the last 200 finished updates are kept; older ones are overwritten.
   */
  private static final int ENTRIES_COUNT = 200;
  private final CircularBuffer<UpdateEntry> myUpdateEntries = new CircularBuffer<UpdateEntry>(ENTRIES_COUNT);

  private final StructurePluginHelper myHelper;

  public ForestUpdateObserver(StructurePluginHelper helper) {
    myHelper = helper;
  }

  public UpdateEntry onStartUpdate(ForestSpec forestSpec, boolean isIncremental) {
    return new UpdateEntry(forestSpec, isIncremental);
  }

  void onFinishUpdate(UpdateEntry updateEntry) {
    myUpdateEntries.add(updateEntry);
  }

  public NodeInfo getForestChangesLogs() {
    return NodeInfo.branch(getText("str.admin.support.performanceAuditLog.logs.forest-changes-updates"),
      PerformanceObserverImpl.objectsToLeafs(myUpdateEntries.getElements()));
  }

  private String getText(String key) {
    return myHelper.getI18n().getText(key);
  }

  public class UpdateEntry extends PerformanceObserverImpl.AbstractEntry {
    private final ForestSpec myForestSpec;
    private final boolean myIsIncremental;

    public UpdateEntry(ForestSpec forestSpec, boolean isIncremental) {
      myForestSpec = forestSpec;
      myIsIncremental = isIncremental;
    }

    public String toString() {
      // Produces text such as "<delta>; update for <spec>; full update", where the delta comes
      // from getDeltaTime.
      return String.format("%d; update for %s; %s", getDeltaTime(), myForestSpec, (myIsIncremental ? "incremental" : "full") + " update");
    }

    protected void resolve0() {
      onFinishUpdate(this);
    }
  }
}
