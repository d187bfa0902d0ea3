package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * One effect applied by an effector process: its message (serialized), whether it failed, the effect that undoes it
 * (serialized), the items it touched, when, and the index of the preview entry it came from.
 */
@Table(EffectRecordAO.TABLE)
public interface EffectRecordAO extends Entity {
  /**
   * Renaming the table changes the database schema of stored records.
   */
  String TABLE = "EFFECT_RECORD";

  /**
   * Indexed for loading all records of one process.
   */
  @Accessor("C_PROCESS_ID") @NotNull @Indexed long getProcessId();

  @Accessor("C_EFFECT_MESSAGE") @StringLength(StringLength.UNLIMITED) String getEffectMessage();

  @Accessor("C_ERROR") boolean isError();

  @Accessor("C_UNDO_EFFECT") @StringLength(StringLength.UNLIMITED) String getUndoEffect();

  @Accessor("C_AFFECTED_ITEMS") @StringLength(StringLength.UNLIMITED) String getAffectedItems();

  @Accessor("C_TIMESTAMP") @NotNull long getTimestamp();

  @Accessor("C_PREVIEW_INDEX") int getPreviewIndex();
}
