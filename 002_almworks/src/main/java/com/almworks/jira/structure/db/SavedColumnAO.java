package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A saved column: name, description, type, parameters as JSON, and its owner (none for a shared column).
 */
@Preload
@Table(SavedColumnAO.TABLE)
public interface SavedColumnAO extends Entity {
  String TABLE = "SAVED_COLUMN";

  String NAME = "C_NAME";
  String DESCRIPTION = "C_DESCRIPTION";
  String TYPE = "C_TYPE";
  String OWNER = "C_OWNER";
  String PARAMETERS = "C_PARAMETERS";

  @Accessor(NAME) @NotNull @StringLength(StringLength.UNLIMITED) String getName();
  @Mutator(NAME) void setName(String name);

  @Accessor(DESCRIPTION) @StringLength(StringLength.UNLIMITED) String getDescription();
  @Mutator(DESCRIPTION) void setDescription(String description);

  /**
   * Required and capped at 190 characters.
   */
  @Accessor(TYPE) @NotNull @StringLength(190) String getType();
  @Mutator(TYPE) void setType(String type);

  /**
   * Null for a shared column.
   */
  @Accessor(OWNER) @StringLength(190) String getOwner();
  @Mutator(OWNER) void setOwner(String owner);

  /**
   * Parameters as JSON, with no length limit.
   */
  @Accessor(PARAMETERS) @StringLength(StringLength.UNLIMITED) String getParameters();
  @Mutator(PARAMETERS) void setParameters(String parameters);
}
