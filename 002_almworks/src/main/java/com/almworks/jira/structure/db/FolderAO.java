package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A folder item: its name and the structure that owns it, if any.
 */
@Preload
@Table(FolderAO.TABLE)
public interface FolderAO extends Entity {
  String TABLE = "FOLDER";

  String NAME = "C_NAME";
  String OWNING_STRUCTURE = "C_OWNING_STRUCTURE";

  /**
   * Required, with no length limit.
   */
  @Accessor(NAME) @NotNull @StringLength(StringLength.UNLIMITED) String getName();
  @Mutator(NAME) void setName(String name);

  /**
   * Null when the folder belongs to no structure.
   */
  @Accessor(OWNING_STRUCTURE) Long getOwningStructure();
  @Mutator(OWNING_STRUCTURE) void setOwningStructure(Long owningStructure);
}
