/*
 * Records transient-row deletion runs for the performance logs. observe creates a handle that
 * holds the generator row count. When the handle is resolved with the deleted row count, it adds
 * itself to the shared buffer. getLogs turns the buffered handles into one branch, so a run
 * appears there only once it has been resolved.
 */
package com.almworks.jira.structure.perfstats.observers;

import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.perfstats.AbstractPerformanceObserverHandle;
import com.almworks.structure.commons.perfstats.CircularBuffer;
import com.almworks.structure.commons.perfstats.PerformanceObserver;
import com.almworks.structure.commons.perfstats.PerformanceObserverHandle;

public class DeleteTransientRowsObserver implements PerformanceObserver<Integer, Integer> {
  private static final int MAX_ENTRIES = 400;
  /**
   * Shared by all handles of this observer and sized by MAX_ENTRIES; handles are added from
   * resolve0, not from observe.
   */
  private final CircularBuffer<DeleteRowsHandle> myEntries = new CircularBuffer<DeleteRowsHandle>(MAX_ENTRIES);

  @Override
  public PerformanceObserverHandle<Integer> observe(Integer generatorRows) {
    return new DeleteRowsHandle(generatorRows);
  }

  public NodeInfo getLogs() {
    return NodeInfo.branch("Transient Row GC", PerformanceLogProvider.objectsToLeaves(myEntries.getElements()));
  }

  private class DeleteRowsHandle extends AbstractPerformanceObserverHandle<Integer> {
    private final Integer myGeneratorRows;
    /**
     * Stays null until resolve0 runs.
     */
    private Integer myDeletedRows;

    private DeleteRowsHandle(Integer generatorRows) {
      myGeneratorRows = generatorRows;
    }

    @Override
    protected void resolve0(Integer deletedRows) {
      myDeletedRows = deletedRows;

      // Adding only here keeps unresolved runs out of getLogs.
      myEntries.add(this);
    }

    @Override
    public String toString() {
      // StructureUtil.nni is applied to both counts before they reach the %d slots.
      return String.format("%s; %s; %d generators; %d rows",
        formatDeltaTime(),
        formatStartDateTime(),
        StructureUtil.nni(myGeneratorRows), StructureUtil.nni(myDeletedRows));
    }
  }
}
