/*
 * Declares the Active Objects entity behind the GANTT table, which ties a gantt to a structure id
 * and holds its type, name, creation time, unlimited JSON settings, optional config id, creator
 * and an optional original gantt id. Structure id, creation time and original gantt id have no
 * setters, so they are fixed once the row exists.
 */
package com.almworks.structure.gantt.storage.entity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

import org.jetbrains.annotations.Nullable;

@Preload
@Table(GanttAO.TABLE)
public interface GanttAO
    extends RawEntity<Long> {
  String TABLE = "GANTT";

  String ID = "C_ID";
  /**
   * Unlike the other columns, this one has no C_ prefix; the string must stay exactly as is to
   * keep matching the existing column.
   */
  String STRUCTURE_ID = "STRUCTURE_ID";
  String TYPE = "C_TYPE";
  String NAME = "C_NAME";
  String CREATED_AT = "C_CREATED_AT";
  String SETTINGS = "C_SETTINGS";
  String CONFIG_ID = "C_CONFIG_ID";
  String CREATOR = "C_CREATOR";
  String ORIGINAL_GANTT_ID = "C_ORIGINAL_GANTT_ID";

  @AutoIncrement
  @NotNull @PrimaryKey(ID)
  long getId();

  /**
   * Indexed to support looking up gantts by structure.
   */
  @Accessor(STRUCTURE_ID)
  @Indexed @NotNull
  long getStructureId();

  @Accessor(NAME)
  @StringLength(190)
  String getName();

  @Mutator(NAME)
  void setName(String name);

  @Accessor(TYPE)
  @NotNull
  @StringLength(190)
  String getType();

  @Mutator(TYPE)
  void setType(String type);

  @Accessor(CREATED_AT)
  @NotNull
  long getCreatedAt();

  @Accessor(SETTINGS)
  @StringLength(StringLength.UNLIMITED)
  String getSettings();

  @Mutator(SETTINGS)
  void setSettings(String settingsJSON);

  @Accessor(CONFIG_ID)
  Long getConfigId();

  @Mutator(CONFIG_ID)
  void setConfigId(Long configId);

  @Accessor(CREATOR)
  @StringLength(190)
  String getCreator();

  @Mutator(CREATOR)
  void setCreator(String creator);

  /**
   * Nullable, so rows without an original gantt read back null.
   */
  @Accessor(ORIGINAL_GANTT_ID)
  @Nullable
  Long getOriginalGanttId();
}
