package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A structure that a user marked as favourite.
 */
@Preload
@Table(FavoriteStructuresAO.TABLE)
public interface FavoriteStructuresAO extends Entity {
  String TABLE = "FAVORITE";

  String USER_KEY = "C_USER_KEY";
  String STRUCTURE_ID = "C_STRUCTURE_ID";

  /**
   * Both columns are indexed, so favourites can be found by user and by structure.
   */
  @Accessor(USER_KEY) @NotNull @StringLength(190) @Indexed String getUserKey();

  @Accessor(STRUCTURE_ID) @NotNull @Indexed long getStructureId();
}
