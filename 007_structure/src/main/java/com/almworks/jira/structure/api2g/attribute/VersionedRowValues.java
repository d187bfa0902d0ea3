package com.almworks.jira.structure.api2g.attribute;

import com.almworks.jira.structure.api2g.DataVersion;

import org.jetbrains.annotations.NotNull;

/**
 * Row values together with the versions of the forest and of the items they were loaded for.
 */
public interface VersionedRowValues extends RowValues {
  /** No values, at version zero. */
  VersionedRowValues EMPTY = new VersionedRowValues() {
    // Every row and attribute gives null, and both versions are ZERO.
    @Override
    public <T> T get(Long row, AttributeSpec<T> attribute) {
      return null;
    }

    @NotNull
    @Override
    public DataVersion getForestVersion() {
      return DataVersion.ZERO;
    }

    @NotNull
    @Override
    public DataVersion getItemsVersion() {
      return DataVersion.ZERO;
    }
  };

  @NotNull
  DataVersion getForestVersion();

  @NotNull
  DataVersion getItemsVersion();
}
