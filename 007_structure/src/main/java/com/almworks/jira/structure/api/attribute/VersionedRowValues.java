package com.almworks.jira.structure.api.attribute;

import com.almworks.jira.structure.api.pull.DataVersion;
import com.atlassian.annotations.PublicApi;

import org.jetbrains.annotations.NotNull;

/**
 * Superinterface for latest row values. This interface is meant for internal use inside Structure
 * to help with issue-level filtering and other heuristics.
 */
@PublicApi
public interface VersionedRowValues extends RowValues {
  /**
   * Shared instance with zero versions, empty trails and null for every value.
   */
  public static final VersionedRowValues EMPTY = new EmptyVersionedRowValues();

  /**
   * @return Forest version for which these row values belong
   */
  @NotNull
  DataVersion getForestVersion();

  /**
   * @return Item version for which these row values are guaranteed to be actual.
   */
  @NotNull
  DataVersion getItemsVersion();

  final class EmptyVersionedRowValues implements VersionedRowValues {
    @Override
    public @NotNull DataVersion getForestVersion() {
      return DataVersion.ZERO;
    }

    @Override
    public @NotNull DataVersion getItemsVersion() {
      return DataVersion.ZERO;
    }

    @Override
    public @NotNull AttributeTrail getTrail(AttributeSpec<?> attribute) {
      return AttributeTrail.EMPTY;
    }

    @Override
    public <T> T get(Long row, AttributeSpec<T> attribute) {
      // Every attribute reads as null for every row.
      return null;
    }


  }
}
