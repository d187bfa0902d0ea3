package com.almworks.jira.structure.api.forest;

import com.almworks.jira.structure.api.pull.VersionedDataUpdate;

import java.util.List;

public abstract class VersionedForestUpdate extends VersionedDataUpdate {
  private final VersionedForest myLatest;
  private final ForestSourceHealthStatus myHealth;

  /**
   * The private constructor limits the subclasses to Incremental and Full. The version is read
   * from latest, so latest must not be null.
   */
  private VersionedForestUpdate(VersionedForest latest, ForestSourceHealthStatus health) {
    super(latest.getVersion());
    myLatest = latest;
    // A null health becomes HEALTHY, so getHealth never returns null.
    myHealth = health == null ? ForestSourceHealthStatus.HEALTHY : health;
  }

  public static final class Incremental extends VersionedForestUpdate {
    private final List<ForestChange> myUpdates;

    public Incremental(VersionedForest latest, List<ForestChange> updates) {
      this(latest, updates, null);
    }

    public Incremental(VersionedForest latest, List<ForestChange> updates, ForestSourceHealthStatus health) {
      super(latest, health);
      // Kept as given and must not be null, because isEmptyUpdate calls isEmpty on it.
      myUpdates = updates;
    }

    public List<ForestChange> getUpdates() {
      return myUpdates;
    }

    /**
     * True when no changes are listed; the version still comes from latest.
     */
    public boolean isEmptyUpdate() {
      return myUpdates.isEmpty();
    }
  }

  public static final class Full extends VersionedForestUpdate {
    public Full(VersionedForest latest) {
      this(latest, null);
    }

    public Full(VersionedForest latest, ForestSourceHealthStatus health) {
      super(latest, health);
    }

    /**
     * Always true; it marks an update that carries the whole forest instead of changes.
     */
    public boolean isTotalUpdate() {
      return true;
    }
  }

  public ForestSourceHealthStatus getHealth() {
    return myHealth;
  }

  public VersionedForest getLatest() {
    return myLatest;
  }

  /**
   * Throws ClassCastException on a Full update; check the type first.
   */
  public Incremental asIncremental() {
    return (Incremental) this;
  }
}
