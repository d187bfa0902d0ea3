package com.almworks.jira.structure.api.structure.favorite;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.structure.Structure;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Favorite marks per user, and structure popularity. Every id, user and list argument may be null.
 */
public interface StructureFavoriteManager {
  boolean isFavorite(@Nullable Long structureId, @Nullable ApplicationUser user);

  void setFavorite(@Nullable Long structureId, @Nullable ApplicationUser user, boolean favorite);

  int getPopularity(@Nullable Long structureId);

  @NotNull
  List<Structure> getFavorites(@Nullable ApplicationUser user);

  @NotNull
  List<Structure> getFavorites(@Nullable ApplicationUser user, boolean includeArchivedStructures);

  @NotNull
  Map<String, LongArray> getAllFavorites();

  void sortByPopularity(@Nullable List<Structure> structures, @Nullable ApplicationUser user);

  /**
   * The result is never null, even for a null list.
   */
  @NotNull
  List<Structure> filterByPopularity(@Nullable List<Structure> structures, int minPopularity, int maxPopularity);

}
