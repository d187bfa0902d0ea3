package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A text property of an item within a structure: its value under the structure's id, the item's identity and the property's name.
 */
@Table(ItemPropertyAO.TABLE)
public interface ItemPropertyAO extends Entity {
  String TABLE = "ITEM_PROP";

  String STRUCTURE_ID = "C_STRUCTURE_ID";
  String ITEM_ID = "C_ITEM_ID";
  String NAME = "C_NAME";
  String VALUE = "C_VALUE";

  /**
   * A property is addressed by structure id, item id and name; only the structure id is indexed.
   */
  @Accessor(STRUCTURE_ID) @NotNull @Indexed long getStructureId();

  @Accessor(ITEM_ID) @NotNull @StringLength(190) String getItemId();

  @Accessor(NAME) @NotNull @StringLength(190) String getName();

  /**
   * Only the value has a setter.
   */
  @Accessor(VALUE) @StringLength(StringLength.UNLIMITED) String getValue();
  @Mutator(VALUE) void setValue(String value);
}
