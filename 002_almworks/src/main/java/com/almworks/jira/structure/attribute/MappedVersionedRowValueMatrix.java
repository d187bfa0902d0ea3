/*
 * Presents another VersionedRowValues through a long-to-long row map. Every row lookup, for values
 * and for trail data, is translated to its mapped row before it reaches the source. Rows missing
 * from the map pass through unchanged. Forest and item versions come straight from the source.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeTrail;
import com.almworks.jira.structure.api.attribute.TrailItemSet;
import com.almworks.jira.structure.api.attribute.VersionedRowValues;
import com.almworks.jira.structure.api.attribute.loader.ForestDependencyType;
import com.almworks.jira.structure.api.pull.DataVersion;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * @see VersionedRowValues
 */
class MappedVersionedRowValueMatrix implements VersionedRowValues {
  private final VersionedRowValues mySource;
  private final LongLongHppcOpenHashMap myMap;

  public MappedVersionedRowValueMatrix(VersionedRowValues source, LongLongHppcOpenHashMap map) {
    mySource = source;
    myMap = map;
  }

  @NotNull
  @Override
  public DataVersion getForestVersion() {
    return mySource.getForestVersion();
  }

  @NotNull
  @Override
  public DataVersion getItemsVersion() {
    return mySource.getItemsVersion();
  }

  @NotNull
  @Override
  public AttributeTrail getTrail(AttributeSpec<?> attribute) {
    return new MappedRowTrail(mySource.getTrail(attribute));
  }

  @Override
  public <T> T get(Long row, AttributeSpec<T> attribute) {
    if (row == null)
      return null;
    return mySource.get(map(row), attribute);
  }

  private long map(long row) {
    // The lget call returns the value found by the preceding containsKey on the HPPC map, so the
    // two calls must stay adjacent. With map {5→9}, row 5 reads row 9 and row 7 reads row 7.
    return myMap.containsKey(row) ? myMap.lget() : row;
  }

  private class MappedRowTrail implements AttributeTrail {
    private final AttributeTrail mySourceTrail;

    public MappedRowTrail(AttributeTrail sourceTrail) {
      mySourceTrail = sourceTrail;
    }

    @NotNull
    @Override
    public Set<ForestDependencyType> getTrailMode() {
      return mySourceTrail.getTrailMode();
    }

    @Override
    public TrailItemSet getAdditionalItemDependencies(Long row) {
      if (row == null)
        return null;
      return mySourceTrail.getAdditionalItemDependencies(map(row));
    }

    /**
     * A null row counts as cacheable; otherwise the source row must be cacheable. With map {5→9},
     * row 5 is cacheable only when the trail mode is exactly {INDEPENDENT}, while unmapped row 7
     * follows the source alone.
     */
    @Override
    public boolean isCacheable(Long row) {
      if (row == null)
        return true;
      if (!mySourceTrail.isCacheable(map(row)))
        return false;
      Set<ForestDependencyType> mode = getTrailMode();
      if (mode.size() == 1 && mode.contains(ForestDependencyType.INDEPENDENT))
        return true;
      return !myMap.containsKey(row);
    }
  }
}
