package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * One change of a generic item: the item (type id and long id), its name, description and parameters (serialized)
 * before and after the change, the author, the time and whether it was the creation.
 */
@Table(GenericItemHistoryRecordAO.TABLE)
public interface GenericItemHistoryRecordAO extends Entity {
  String TABLE = "GENERIC_ITEM_HISTORY";

  String LONG_ID = "C_LONG_ID";
  String TYPE_ID = "C_TYPE_ID";
  String OLD_NAME = "C_OLD_NAME";
  String OLD_DESCRIPTION = "C_OLD_DESCRIPTION";
  String OLD_PARAMETERS = "C_OLD_PARAMETERS";
  String NEW_NAME = "C_NEW_NAME";
  String NEW_DESCRIPTION = "C_NEW_DESCRIPTION";
  String NEW_PARAMETERS = "C_NEW_PARAMETERS";
  String AUTHOR = "C_AUTHOR";
  String TIMESTAMP = "C_TIMESTAMP";
  String CREATE = "C_CREATE";

  /**
   * The item is identified by its type id and long id together; both columns are indexed.
   */
  @Accessor(LONG_ID) @NotNull @Indexed long getItemLongId();

  @Accessor(TYPE_ID) @NotNull @Indexed int getTypeId();

  /**
   * The old columns hold the state before the change and the new columns the state after; all are
   * nullable and unlimited.
   */
  @Accessor(OLD_NAME) @StringLength(StringLength.UNLIMITED) String getOldName();

  @Accessor(OLD_DESCRIPTION) @StringLength(StringLength.UNLIMITED) String getOldDescription();

  @Accessor(OLD_PARAMETERS) @StringLength(StringLength.UNLIMITED) String getOldParameters();

  @Accessor(NEW_NAME) @StringLength(StringLength.UNLIMITED) String getNewName();

  @Accessor(NEW_DESCRIPTION) @StringLength(StringLength.UNLIMITED) String getNewDescription();

  @Accessor(NEW_PARAMETERS) @StringLength(StringLength.UNLIMITED) String getNewParameters();

  /**
   * The author may be null.
   */
  @Accessor(AUTHOR) String getAuthorKey();

  @Accessor(TIMESTAMP) @NotNull long getTimestamp();

  /**
   * True for the record of the item's creation.
   */
  @Accessor(CREATE) @NotNull boolean isCreate();
}
