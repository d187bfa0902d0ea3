/*
 * Declares the Active Objects entity behind the BAR_DEPENDENCY table, where each row links a
 * source item to a target item within one gantt and carries a type, an optional mask and an
 * optional lag time. Both endpoints are stored twice: as a 190-character hash for indexing and as
 * the full unlimited id.
 */
package com.almworks.structure.gantt.storage.entity;

import com.almworks.structure.gantt.links.InternalDependency;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(BarDependencyAO.TABLE)
@Indexes({
  // Two composite indexes allow a gantt's dependencies to be looked up from either end, by source
  // hash or by target hash.
  @Index(name = "ganttId_sourceIdHash",
      methodNames = { "getGanttId", "getSourceItemIdHash" }),
  @Index(name = "ganttId_targetIdHash",
      methodNames = { "getGanttId", "getTargetItemIdHash" })
})
public interface BarDependencyAO
    extends RawEntity<Long>, InternalDependency {
  String TABLE = "BAR_DEPENDENCY";

  String ID = "C_ID";
  String GANTT_ID = "C_GANTT_ID";
  String SOURCE_ITEM_ID_HASH = "C_SOURCE_ITEM_ID_HASH";
  String TARGET_ITEM_ID_HASH = "C_TARGET_ITEM_ID_HASH";
  String SOURCE_ITEM_ID = "C_SOURCE_ITEM_ID";
  String TARGET_ITEM_ID = "C_TARGET_ITEM_ID";
  String TYPE = "C_TYPE";
  String MASK = "C_MASK";
  String LAG_TIME = "C_LAG_TIME";

  @AutoIncrement
  @NotNull @PrimaryKey(ID)
  long getId();

  @Accessor(GANTT_ID)
  @NotNull
  long getGanttId();

  @Accessor(SOURCE_ITEM_ID_HASH)
  @NotNull
  @StringLength(190)
  @org.jetbrains.annotations.NotNull
  String getSourceItemIdHash();

  @Accessor(TARGET_ITEM_ID_HASH)
  @NotNull
  @StringLength(190)
  @org.jetbrains.annotations.NotNull
  String getTargetItemIdHash();

  @Accessor(SOURCE_ITEM_ID)
  @NotNull
  @StringLength(StringLength.UNLIMITED)
  @org.jetbrains.annotations.NotNull
  String getSourceItemId();

  @Accessor(TARGET_ITEM_ID)
  @NotNull
  @StringLength(StringLength.UNLIMITED)
  @org.jetbrains.annotations.NotNull
  String getTargetItemId();

  // Type is required and capped at 190 characters.
  @Accessor(TYPE)
  @NotNull
  @StringLength(190)
  @org.jetbrains.annotations.NotNull
  String getType();

  // Mask and lag are nullable wrappers; only lag has a mutator, so every other field stays fixed
  // after creation.
  @Accessor(MASK)
  Integer getMask();

  @Accessor(LAG_TIME)
  Long getLagTime();

  @Mutator(LAG_TIME)
  void setLagTime(Long lagTime);
}
