package com.almworks.jira.structure.api2g.attribute;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ForestSpec;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads attribute values for rows: of the forest of a spec (cached), or of a given forest. Missing arguments give
 * {@link VersionedRowValues#EMPTY}.
 */
public interface StructureAttributeService {
  /**
   * The result is never null. A null argument gives EMPTY rather than an exception.
   */
  @NotNull
  VersionedRowValues getAttributeValues(@Nullable ForestSpec spec, @Nullable LongList rows,
    @Nullable Collection<? extends AttributeSpec<?>> attributeSpecs);

  /**
   * The forest is given directly rather than named by a spec.
   */
  @NotNull
  VersionedRowValues getAttributeValues(@Nullable Forest forest, @Nullable LongList rows,
    @Nullable Collection<? extends AttributeSpec<?>> specs);

  @NotNull
  VersionedRowValues getAttributeValues(@Nullable ItemForest forest, @Nullable LongList rows,
    @Nullable Collection<? extends AttributeSpec<?>> specs);

  /** Drops all cached values. */
  void clearCaches();

  /** Drops the values cached for the user. */
  void clearUserCaches(@NotNull ApplicationUser user);
}
