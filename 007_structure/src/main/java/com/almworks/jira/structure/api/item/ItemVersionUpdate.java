package com.almworks.jira.structure.api.item;

import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.pull.VersionedDataUpdate;
import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Update of item changes that leads up to getVersion(); the two nested kinds stand for "nothing
 * changed" and "everything may have changed".
 */
public abstract class ItemVersionUpdate extends VersionedDataUpdate {
  protected ItemVersionUpdate(@Nonnull DataVersion version) {
    super(version);
  }

  /**
   * Empty returns getVersion() itself, so from and to match; Total returns DataVersion.ZERO,
   * covering everything since the start.
   */
  public abstract DataVersion getFromVersion();

  /**
   * Both nested kinds return an empty set, so check isEmptyUpdate or isTotalUpdate before reading
   * an empty set as "nothing changed".
   */
  public abstract Set<ItemIdentity> getAffectedItems();

  /**
   * No change since the version: the from-version equals the target version and the item list is
   * empty.
   */
  public static final class Empty extends ItemVersionUpdate {
    public Empty(@Nonnull DataVersion version) {
      super(version);
    }

    @Override
    public DataVersion getFromVersion() {
      return getVersion();
    }

    @Override
    public boolean isEmptyUpdate() {
      return true;
    }

    @Override
    public Set<ItemIdentity> getAffectedItems() {
      return Collections.emptySet();
    }

    @Override
    public String toString() {
      return String.format("empty[%s]", getVersion());
    }
  }

  /**
   * Every item is treated as changed; the from-version is ZERO and the affected list stays empty
   * because the update is not itemised.
   */
  public static final class Total extends ItemVersionUpdate {
    public Total(@Nonnull DataVersion version) {
      super(version);
    }

    @Override
    public DataVersion getFromVersion() {
      return DataVersion.ZERO;
    }

    @Override
    public boolean isTotalUpdate() {
      return true;
    }

    @Override
    public Set<ItemIdentity> getAffectedItems() {
      // Empty although every item may have changed: a Total update is not itemised, so readers
      // must not take this set as the list of changes.
      return Collections.emptySet();
    }

    @Override
    public String toString() {
      return String.format("TOTAL[%s]", getVersion());
    }
  }
}
