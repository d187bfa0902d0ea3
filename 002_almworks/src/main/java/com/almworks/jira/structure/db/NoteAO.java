package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A note item: name, permission scheme, creation time and archive flag.
 */
@Preload
@Table(NoteAO.TABLE)
public interface NoteAO extends Entity {
  String TABLE = "NOTE";

  String NAME = "C_NAME";
  String PERMISSION_SCHEME = "C_PERMISSION_SCHEME";
  String CREATED = "C_CREATED";
  String ARCHIVED = "C_ARCHIVED";

  @Accessor(NAME) @NotNull @StringLength(StringLength.UNLIMITED) String getName();

  /**
   * Required and capped at 190 characters.
   */
  @Accessor(PERMISSION_SCHEME) @NotNull @StringLength(190) String getPermissionScheme();

  @Accessor(CREATED) long getCreated();

  /**
   * Archive flag; none of the columns has a setter.
   */
  @Accessor(ARCHIVED) boolean getArchived();
}
