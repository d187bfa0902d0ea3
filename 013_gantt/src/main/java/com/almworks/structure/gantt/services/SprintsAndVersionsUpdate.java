/*
 * Carries a sprints-and-versions update for the chart; its one shown kind, FullUpdate, holds the
 * whole sprint list and version collection exactly as passed in.
 */
package com.almworks.structure.gantt.services;

import com.almworks.jira.structure.agile.Sprint;
import com.almworks.structure.gantt.FixVersion;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class SprintsAndVersionsUpdate {

  public static class FullUpdate extends SprintsAndVersionsUpdate {

    private final List<Sprint> mySprints;
    private final Collection<FixVersion> myVersions;

    /**
     * Package-private, so only code in this package creates updates; the arguments are stored as
     * given.
     */
    FullUpdate(@NotNull List<Sprint> mySprints, @NotNull Collection<FixVersion> myVersions) {
      this.mySprints = mySprints;
      this.myVersions = myVersions;
    }

    @NotNull
    public List<Sprint> getSprints() {
      return mySprints;
    }

    @NotNull
    public Collection<FixVersion> getVersions() {
      return myVersions;
    }
  }
}
