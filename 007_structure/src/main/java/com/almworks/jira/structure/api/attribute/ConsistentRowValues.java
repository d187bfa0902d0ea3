package com.almworks.jira.structure.api.attribute;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.pull.DataVersion;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Values loaded for one version of a forest and of the items, so that they agree with each other and with
 * the forest they were loaded for.
 */
public final class ConsistentRowValues {
  /**
   * No rows, no attributes, both versions at ZERO.
   */
  public static final ConsistentRowValues EMPTY = new ConsistentRowValues(com.almworks.jira.structure.api.forest.raw.Forest.EMPTY,
    LongList.EMPTY, Collections.emptyList(), RowValues.EMPTY, DataVersion.ZERO, DataVersion.ZERO);

  @NotNull
  private final Forest myForest;
  @NotNull
  private final LongList myRows;
  /**
   * Never null: null becomes an empty list. Rows and attributes are held as given, not copied.
   */
  @NotNull
  private final Collection<? extends AttributeSpec<?>> myAttributes;
  @NotNull
  private final RowValues myValues;
  /**
   * The versions of the forest and of the items that the values were loaded at.
   */
  @NotNull
  private final DataVersion myForestVersion;
  @NotNull
  private final DataVersion myItemsVersion;

  public ConsistentRowValues(@NotNull Forest forest, @NotNull LongList rows, @Nullable Collection<? extends AttributeSpec<?>> attributes,
    @NotNull RowValues values, @NotNull DataVersion forestVersion, @NotNull DataVersion itemsVersion)
  {
    myForest = forest;
    myRows = rows;
    myAttributes = attributes == null ? Collections.emptyList() : attributes;
    myValues = values;
    myForestVersion = forestVersion;
    myItemsVersion = itemsVersion;
  }

  @NotNull
  public Forest getForest() {
    return myForest;
  }

  @NotNull
  public LongList getRows() {
    return myRows;
  }

  @NotNull
  public Collection<? extends AttributeSpec<?>> getAttributes() {
    return myAttributes;
  }

  @NotNull
  public RowValues getValues() {
    return myValues;
  }

  @NotNull
  public DataVersion getForestVersion() {
    return myForestVersion;
  }

  @NotNull
  public DataVersion getItemsVersion() {
    return myItemsVersion;
  }
}
