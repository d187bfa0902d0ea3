package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * An item change event shared between cluster nodes; ids are given by the writer in order.
 */
@Preload
@Table(EventAO.TABLE)
public interface EventAO extends RawEntity<Long> {
  String TABLE = "EVENT";

  String ID = "C_ID";
  String TIMESTAMP = "C_TIMESTAMP";
  String TYPE_ID = "C_TYPEID";
  String ITEM_ID = "C_ITEMID";
  String ITEM_SID = "C_ITEMSID";

  /**
   * Not auto-incremented: the writer assigns ids in order, so readers can go by id.
   */
  @PrimaryKey(ID) @Accessor(ID) long getId();

  @Accessor(TIMESTAMP) @NotNull long getTimestamp();

  @Accessor(TYPE_ID) @NotNull int getTypeId();

  @Accessor(ITEM_ID) long getItemId();

  /**
   * The item's string id, capped at 190 characters.
   */
  @Accessor(ITEM_SID) @StringLength(190) String getItemSid();
}
