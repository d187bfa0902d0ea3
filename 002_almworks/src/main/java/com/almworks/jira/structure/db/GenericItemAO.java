package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A generic item: its type (registered id), name, description, parameters (serialized) and owning structure, if any.
 */
@Preload
@Table(GenericItemAO.TABLE)
public interface GenericItemAO extends Entity {
  String TABLE = "GENERIC_ITEM";

  String TYPE_ID = "C_TYPE_ID";
  String NAME = "C_NAME";
  String DESCRIPTION = "C_DESCRIPTION";
  String PARAMETERS = "C_PARAMETERS";
  String OWNING_STRUCTURE = "C_OWNING_STRUCTURE";

  /**
   * The registered item type id; indexed so items can be listed by type.
   */
  @Accessor(TYPE_ID) @NotNull @Indexed int getTypeId();

  /**
   * Name, description and parameters are nullable and have no length limit.
   */
  @Accessor(NAME) @StringLength(StringLength.UNLIMITED) String getName();
  @Mutator(NAME) void setName(String name);

  @Accessor(DESCRIPTION) @StringLength(StringLength.UNLIMITED) String getDescription();
  @Mutator(DESCRIPTION) void setDescription(String description);

  @Accessor(PARAMETERS) @StringLength(StringLength.UNLIMITED) String getParameters();
  @Mutator(PARAMETERS) void setParameters(String parameters);

  /**
   * Null when no structure owns the item.
   */
  @Accessor(OWNING_STRUCTURE) Long getOwningStructure();
  @Mutator(OWNING_STRUCTURE) void setOwningStructure(Long owningStructure);
}
