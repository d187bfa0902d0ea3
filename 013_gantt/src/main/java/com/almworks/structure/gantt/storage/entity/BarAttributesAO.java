/*
 * Declares the Active Objects entity behind the BAR_ATTRIBUTES table, holding one gantt's stored
 * attributes for a single item: manual dates, estimate, capacity, scheduling flags, sprint and
 * resource. Each getter and setter is bound to a database column through the string constants, so
 * a constant's value is the real column name. Most getters also implement InternalBarAttributes,
 * so a loaded row can be passed wherever those attributes are read. Rows are found through the
 * composite index on gantt id and the 190-character item id hash, with the full unlimited-length
 * item id stored beside it.
 */
package com.almworks.structure.gantt.storage.entity;

import com.almworks.structure.gantt.attributes.InternalBarAttributes;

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

import org.jetbrains.annotations.Nullable;

/**
 * Preload without arguments makes queries fetch every column eagerly instead of loading values on
 * first access.
 */
@Preload
@Table(BarAttributesAO.TABLE)
@Indexes({
  // Queries that filter by gantt and item hash use this index; the method names must match the
  // accessor methods declared below.
  @Index(name = "ganttId_itemIdHash",
      methodNames = { "getGanttId", "getItemIdHash" })
})
public interface BarAttributesAO
    extends RawEntity<Long>, InternalBarAttributes {
  String TABLE = "BAR_ATTRIBUTES";

  // These strings are the physical column names; changing one renames the column the ORM reads and
  // writes.
  String ID = "C_ID";
  String GANTT_ID = "C_GANTT_ID";
  String ITEM_ID_HASH = "C_ITEM_ID_HASH";
  String ITEM_ID = "C_ITEM_ID";
  String MANUAL_START = "C_MANUAL_START";
  String MANUAL_FINISH = "C_MANUAL_FINISH";
  // The constant name and the column name differ here, so a rename must keep C_DEADLINE to reach
  // existing data.
  String MILESTONE_DATE = "C_DEADLINE";
  String ESTIMATE = "C_ESTIMATE";
  String TIMINGS = "C_TIMINGS";
  String IGNORE_CONFLICTS = "C_IGNORE_CONFLICTS";
  String CONSTRAINTS = "C_CONSTRAINTS";
  String TYPE = "C_TYPE";
  String MAX_CAPACITY = "C_MAX_CAPACITY";
  String AUTO_SCHEDULE = "C_AUTO_SCHEDULE";
  String LEVELING_PRIORITY = "C_LEVELING_PRIORITY";
  String FIXED_DURATION = "C_FIXED_DURATION";
  String ATTRIBUTE_FLAGS = "C_ATTRIBUTE_FLAGS";
  String RAPID_VIEW_ID = "C_RAPID_VIEW_ID";
  String SPRINT_ID = "C_SPRINT_ID";
  String RESOURCE_ID = "C_RESOURCE";

  // The database assigns the id on insert, so no setter is declared.
  @AutoIncrement
  @NotNull @PrimaryKey(ID)
  long getId();

  @Accessor(GANTT_ID)
  @NotNull
  long getGanttId();

  // Capped at 190 characters so it fits in the composite index; the full id lives in the unlimited
  // column below.
  @Accessor(ITEM_ID_HASH)
  @NotNull
  @StringLength(190)
  String getItemIdHash();

  // The item id has no setter, so it stays fixed once the row is created.
  @Accessor(ITEM_ID)
  @NotNull
  @StringLength(StringLength.UNLIMITED)
  @org.jetbrains.annotations.NotNull
  String getItemId();

  // Long wrappers rather than primitives let these columns hold null when the attribute is unset.
  @Override
  @Accessor(MANUAL_START)
  Long getManualStart();

  @Mutator(MANUAL_START)
  void setManualStart(Long manualStart);

  @Override
  @Accessor(MANUAL_FINISH)
  Long getManualFinish();

  @Mutator(MANUAL_FINISH)
  void setManualFinish(Long manualFinish);

  @Override
  @Accessor(MILESTONE_DATE)
  Long getMilestoneDate();

  @Mutator(MILESTONE_DATE)
  void setMilestoneDate(Long milestoneDate);

  @Override
  @Accessor(ESTIMATE)
  Long getEstimate();

  @Mutator(ESTIMATE)
  void setEstimate(Long estimate);

  // Stored as an opaque string of at most 190 characters; longer values will not fit the column.
  @Accessor(TIMINGS)
  @StringLength(190)
  String getTimings();

  @Mutator(TIMINGS)
  void setTimings(String timings);

  // A primitive boolean, so this column can never read back as null, unlike the Boolean
  // auto-schedule flag.
  @Accessor(IGNORE_CONFLICTS)
  boolean isIgnoreConflicts();

  @Mutator(IGNORE_CONFLICTS)
  void setIgnoreConflicts(boolean ignoreConflicts);

  @Accessor(CONSTRAINTS)
  @StringLength(190)
  String getConstraints();

  @Mutator(CONSTRAINTS)
  void setConstraints(String constraints);

  @Accessor(TYPE)
  @StringLength(190)
  @Nullable
  String getType();

  @Mutator(TYPE)
  void setType(String type);

  @Override
  @Accessor(MAX_CAPACITY)
  Double getMaxCapacity();

  @Mutator(MAX_CAPACITY)
  void setMaxCapacity(Double maxCapacity);

  @Override
  @Accessor(AUTO_SCHEDULE)
  Boolean isAutoScheduled();

  @Mutator(AUTO_SCHEDULE)
  void setAutoScheduled(Boolean autoScheduled);

  @Mutator(LEVELING_PRIORITY)
  void setLevelingPriority(Integer levelingPriority);

  @Override
  @Accessor(LEVELING_PRIORITY)
  Integer getLevelingPriority();

  @Mutator(FIXED_DURATION)
  void setFixedDuration(Long fixedDuration);

  @Override
  @Accessor(FIXED_DURATION)
  Long getFixedDuration();

  @Mutator(ATTRIBUTE_FLAGS)
  void setAttributeFlags(Long attributeFlags);

  @Override
  @Accessor(ATTRIBUTE_FLAGS)
  Long getAttributeFlags();

  @Mutator(SPRINT_ID)
  void setSprintId(Long sprintId);

  @Override
  @Accessor(SPRINT_ID)
  Long getSprintId();

  @Mutator(RAPID_VIEW_ID)
  void setRapidViewId(Long rapidViewId);

  @Override
  @Accessor(RAPID_VIEW_ID)
  Long getRapidViewId();

  // Unlimited length and nullable, so a bar may have no resource.
  @Override
  @Accessor(RESOURCE_ID)
  @StringLength(StringLength.UNLIMITED)
  @Nullable
  String getResource();

  @Mutator(RESOURCE_ID)
  void setResource(String resource);
}
