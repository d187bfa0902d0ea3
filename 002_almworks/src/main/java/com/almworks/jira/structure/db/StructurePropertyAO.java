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
 * A named property of a structure: its value under the structure's id and the property's name.
 */
@Preload
@Table(StructurePropertyAO.TABLE)
public interface StructurePropertyAO extends Entity {
  String TABLE = "STRUCTURE_PROP";

  String STRUCTURE_ID = "C_STRUCTURE_ID";
  String NAME = "C_NAME";
  String VALUE = "C_VALUE";

  /**
   * A property is addressed by structure id and name; only the structure id is indexed.
   */
  @Accessor(STRUCTURE_ID) @NotNull @Indexed long getStructureId();

  @Accessor(NAME) @NotNull @StringLength(190) String getName();

  @Accessor(VALUE) @StringLength(StringLength.UNLIMITED) String getValue();
  @Mutator(VALUE) void setValue(String value);
}
