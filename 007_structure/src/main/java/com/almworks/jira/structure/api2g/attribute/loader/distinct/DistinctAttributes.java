/*
 * Holds the shared ids, value formats and spec for the maps of repeated items and their values
 * that distinct-sum loaders depend on.
 */
package com.almworks.jira.structure.api2g.attribute.loader.distinct;

import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.ValueFormat;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.util.StructureUtil;

import java.util.Map;

public class DistinctAttributes {
  public static final String NON_UNIQUE_ITEMS = "-non-unique-items";

  public static final String MAP_VALUES_FORMAT_ID = "values";
  /**
   * One raw Map format serves the per-item value maps for every value type.
   */
  public static final ValueFormat<Map> MAP_VALUES_FORMAT = new ValueFormat<Map>(MAP_VALUES_FORMAT_ID, Map.class);

  public static final String MAP_COUNTS_FORMAT_ID = "counts";
  /**
   * The cast through raw Class lets the generic map type fit this format's declared parameter.
   */
  public static final ValueFormat<Map<ItemIdentity, Integer>> MAP_ITEM_COUNT_FORMAT = new ValueFormat<Map<ItemIdentity, Integer>>(MAP_COUNTS_FORMAT_ID, (Class) StructureUtil.mapType());

  public static final AttributeSpec<Map<ItemIdentity, Integer>> NON_UNIQUE_ITEMS_SPEC =
    new AttributeSpec<Map<ItemIdentity, Integer>>(NON_UNIQUE_ITEMS, MAP_ITEM_COUNT_FORMAT);

  /**
   * The unchecked cast returns the same MAP_VALUES_FORMAT object for every T, so the type
   * parameter only affects compile-time typing.
   */
  public static <T> ValueFormat<Map<ItemIdentity, T>> nonUniqueValuesValueFormat() {
    return (ValueFormat) MAP_VALUES_FORMAT;
  }
}
