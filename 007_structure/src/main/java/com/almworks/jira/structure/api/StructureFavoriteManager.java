package com.almworks.jira.structure.api;

import com.atlassian.crowd.embedded.api.User;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps each user's favorite structures and counts how many users marked each structure favorite
 * (its popularity).
 */
public interface StructureFavoriteManager {
  /**
   * Ids and users may be null throughout this interface; the implementation decides what a null
   * yields.
   */
  boolean isFavorite(@Nullable Long structureId, @Nullable User user);

  void setFavorite(@Nullable Long structureId, @Nullable User user, boolean favorite);

  int getPopularity(@Nullable Long structureId);

  /** The user's favorite structures that the user can view, leaving out archived ones. */
  @NotNull
  List<Structure> getFavorites(@Nullable User user);

  /**
   * With false this gives the same as the one-argument form; true adds the archived favorites.
   */
  @NotNull
  List<Structure> getFavorites(@Nullable User user, boolean includeArchivedStructures);

  /** Sorts the list in place, most popular first. */
  void sortByPopularity(@Nullable List<Structure> structures, @Nullable User user);

  /** The structures whose popularity lies within the two bounds, both included. */
  @NotNull
  List<Structure> filterByPopularity(@Nullable List<Structure> structures, int minPopularity, int maxPopularity);
}
