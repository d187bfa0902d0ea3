/*
 * Declares the Active Objects entity behind the RESOURCE_ATTRIBUTES table, holding per-gantt
 * settings for one resource item: availability, time zone, calendar, default capacity and
 * attribute flags. The resource is stored both as a full unlimited id and as a 190-character hash.
 * Lookups go through the composite index on gantt id and that hash.
 */
package com.almworks.structure.gantt.storage.entity;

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
@Table(ResourceAttributesAO.TABLE)
@Indexes(
    @Index(name = "resourceId_itemIdHash",
        methodNames = { "getGanttId", "getResourceItemIdHash" })
)
public interface ResourceAttributesAO
    extends RawEntity<Long> {
  String TABLE = "RESOURCE_ATTRIBUTES";

  String ID = "C_ID";
  String GANTT_ID = "C_GANTT_ID";
  String RESOURCE_ITEM_ID_HASH = "C_RESOURCE_ITEM_ID_HASH";
  String RESOURCE_ITEM_ID = "C_RESOURCE_ITEM_ID";
  String AVAILABILITY = "C_AVAILABILITY";
  String ZONE_ID = "C_ZONE_ID";
  String CALENDAR_ID = "C_CALENDAR_ID";
  String DEFAULT_CAPACITY = "C_DEFAULT_CAPACITY";
  String ATTRIBUTE_FLAGS = "C_ATTRIBUTE_FLAGS";

  @AutoIncrement
  @NotNull @PrimaryKey(ID)
  long getId();

  @Accessor(GANTT_ID)
  @NotNull
  long getGanttId();

  @Accessor(RESOURCE_ITEM_ID)
  @NotNull
  @StringLength(StringLength.UNLIMITED)
  String getResourceItemId();

  // Both the id and its hash have setters; change them together so lookups by hash still find the
  // row.
  @Mutator(RESOURCE_ITEM_ID)
  void setResourceItemId(String resourceItemId);

  @Accessor(RESOURCE_ITEM_ID_HASH)
  @NotNull
  @StringLength(190)
  String getResourceItemIdHash();

  @Mutator(RESOURCE_ITEM_ID_HASH)
  void setResourceItemIdHash(String resourceItemIdHash);

  @Accessor(ZONE_ID)
  String getZoneId();

  @Mutator(ZONE_ID)
  void setZoneId(String zoneId);

  @Accessor(CALENDAR_ID)
  Long getCalendarId();

  @Mutator(CALENDAR_ID)
  void setCalendarId(Long calendarId);

  @Accessor(AVAILABILITY)
  @StringLength(StringLength.UNLIMITED)
  String getAvailability();

  @Mutator(AVAILABILITY)
  void setAvailability(String availability);

  // Integer and Long wrappers keep these columns nullable when a value is unset.
  @Accessor(DEFAULT_CAPACITY)
  Integer getDefaultCapacity();

  @Mutator(DEFAULT_CAPACITY)
  void setDefaultCapacity(Integer defaultCapacity);

  @Mutator(ATTRIBUTE_FLAGS)
  void setAttributeFlags(Long attributeFlags);

  @Accessor(ATTRIBUTE_FLAGS)
  Long getAttributeFlags();
}
