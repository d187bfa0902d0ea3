package com.almworks.jira.structure.itemproperty;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.db.ItemPropertyAO;
import com.almworks.structure.commons.db.AOHelper;
import net.java.ao.DBParam;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import static com.almworks.structure.commons.db.AOHelper.whereAnd;
import static com.almworks.structure.commons.db.AOHelper.whereEq;

/**
 * Keeps item properties in one table row each.
 */
public class AOBasedStructureItemPropertyManager implements StructureItemPropertyManager {
  private static final Logger logger = LoggerFactory.getLogger(AOBasedStructureItemPropertyManager.class);

  private final AOHelper myAOHelper;

  public AOBasedStructureItemPropertyManager(AOHelper aoHelper) {
    myAOHelper = aoHelper;
  }

  @Override
  public synchronized void updateProperty(@NotNull PropertyKey key, @Nullable String value) {
    List<ItemPropertyAO> rows = myAOHelper.find(ItemPropertyAO.class, whereAnd(
      whereEq(ItemPropertyAO.STRUCTURE_ID, key.getStructureId()),
      whereEq(ItemPropertyAO.ITEM_ID, key.getItemId().toString()),
      whereEq(ItemPropertyAO.NAME, key.getPropertyName())));
    if (value == null) {
      // A null value deletes every matching row, duplicates included; with no rows it does
      // nothing.
      for (ItemPropertyAO row : rows) myAOHelper.delete(ItemPropertyAO.class, row.getID());
    } else if (rows.isEmpty()) {
      myAOHelper.create(ItemPropertyAO.class,
        new DBParam(ItemPropertyAO.STRUCTURE_ID, key.getStructureId()),
        new DBParam(ItemPropertyAO.ITEM_ID, key.getItemId().toString()),
        new DBParam(ItemPropertyAO.NAME, key.getPropertyName()),
        new DBParam(ItemPropertyAO.VALUE, value));
    } else {
      // Only the first row found gets the new value.
      ItemPropertyAO row = rows.get(0);
      row.setValue(value);
      AOHelper.save(row);
    }
  }

  @NotNull
  @Override
  public Map<PropertyKey, String> getAllProperties() {
    Map<PropertyKey, String> r = new HashMap<>();
    // Rows with equal keys overwrite one another in the map, the last one read winning.
    streamProperties(r::put);
    return r;
  }

  @NotNull
  @Override
  public Map<PropertyKey, String> getAllProperties(long structureId) {
    Map<PropertyKey, String> r = new HashMap<>();
    for (ItemPropertyAO row : myAOHelper.find(ItemPropertyAO.class, whereEq(ItemPropertyAO.STRUCTURE_ID, structureId))) {
      PropertyKey key = toKey(row);
      if (key != null) r.put(key, row.getValue());
    }
    return r;
  }

  @Override
  public void streamProperties(@NotNull BiConsumer<PropertyKey, String> consumer) {
    myAOHelper.stream(ItemPropertyAO.class, row -> {
      PropertyKey key = toKey(row);
      if (key != null) consumer.accept(key, row.getValue());
    });
  }

  @Override
  public void deleteAllProperties(long structureId) {
    // Removes the structure's rows in one call, whatever their item ids.
    myAOHelper.delete(ItemPropertyAO.class, whereEq(ItemPropertyAO.STRUCTURE_ID, structureId));
  }

  @Nullable
  private static PropertyKey toKey(ItemPropertyAO row) {
    try {
      return PropertyKey.create(row.getStructureId(), ItemIdentity.parse(row.getItemId()), row.getName());
    } catch (ParseException e) {
      // The row id is logged so that the bad row can be found. The property is then left out of
      // every result.
      logger.warn("bad item id in item property " + row.getID() + ": " + row.getItemId());
      return null;
    }
  }
}
