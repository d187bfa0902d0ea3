package com.almworks.jira.structure.api2g;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api2g.structure.Structure;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Users' favourite structures, and the popularity of a structure (how many users have it as a favourite).
 */
public interface StructureFavoriteManager {
  boolean isFavorite(@Nullable Long structureId, @Nullable ApplicationUser user);

  /**
   * Adds the structure to the user's favourites or removes it, as the flag says; both arguments
   * may be null.
   */
  void setFavorite(@Nullable Long structureId, @Nullable ApplicationUser user, boolean favorite);

  /**
   * The structure ID may be null.
   */
  int getPopularity(@Nullable Long structureId);

  /** The user's favourite structures that are not archived and that the user may view. */
  @NotNull
  List<Structure> getFavorites(@Nullable ApplicationUser user);

  /**
   * The flag says whether archived structures may appear in the result.
   */
  @NotNull
  List<Structure> getFavorites(@Nullable ApplicationUser user, boolean includeArchivedStructures);

  /** The IDs of the favourite structures of every user, by user key. */
  @NotNull
  Map<String, LongArray> getAllFavorites();

  /** Sorts the list in place by popularity (null entries last). */
  void sortByPopularity(@Nullable List<Structure> structures, @Nullable ApplicationUser user);

  /** The structures whose popularity is within the bounds. */
  @NotNull
  List<Structure> filterByPopularity(@Nullable List<Structure> structures, int minPopularity, int maxPopularity);
}
