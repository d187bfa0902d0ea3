/*
 * ActiveObjects entity for the ITEM_TYPE table: the generated entity ID serves as the item type
 * id, and C_KEY holds its non-null, unique key of at most 190 characters.
 */
package com.almworks.jira.structure.services2g.typereg;

import com.almworks.structure.commons.db.SystemEntity;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Preload
@Table(ItemTypeRegistrationAO.TABLE)
@SystemEntity
public interface ItemTypeRegistrationAO extends Entity {
  static final String TABLE = "ITEM_TYPE";
  static final String KEY = "C_KEY";

  @Accessor(KEY)
  @StringLength(190)
  @NotNull
  @Unique
  String getKey();
}
