/*
 * Persists per-generator item orderings in OrderAO records and reads them back. Each record is
 * addressed by a key made of the generator id and a path. Its ordering is stored as a comma-joined
 * string of serialized items. As a Cache.Loader, load turns a key back into the item list. update
 * writes, replaces or deletes the record for a path and drops duplicate records sharing its key.
 */
package com.almworks.jira.structure.services.generator.impl;

import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.rest2g.ItemSerializer;
import com.almworks.jira.structure.services.generator.impl.manual.ItemIdentityParser;
import com.almworks.jira.structure.services2g.entity.OrderAO;
import com.almworks.jira.structure.services2g.typereg.ItemTypeRegistry;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.platform.Cache;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderingIO implements Cache.Loader<String, List<ItemIdentity>> {
  private final static Logger logger = LoggerFactory.getLogger(OrderingIO.class);

  private static final String PATH_DELIMITER = ",";
  private static final String KEY_DELIMITER = ".";

  private final AOHelper myActiveObjects;
  private final ItemSerializer myItemSerializer;
  private final ItemIdentityParser myItemParser;

  public OrderingIO(AOHelper ao, ItemTypeRegistry itemTypeRegistry, RowManager rowManager) {
    myItemSerializer = new ItemSerializer(itemTypeRegistry, rowManager);
    myItemParser = new ItemIdentityParser(itemTypeRegistry);
    myActiveObjects = ao;
  }

  /**
   * Joins the id and the path with "."; for example, generator 42 and path "7,9" give "42.7,9".
   */
  public static String buildKey(long generatorId, String path) {
    return String.format("%d%s%s", generatorId, KEY_DELIMITER, path);
  }

  @NotNull
  @Override
  public List<ItemIdentity> load(@NotNull String key) throws Exception {
    // Only the first matching record is read; with no record the result is an empty list.
    List<OrderAO> records = myActiveObjects.find(OrderAO.class, AOHelper.whereEq("C_KEY", key));
    return !Iterables.isEmpty(records) ? parseOrdering(records.get(0).getOrdering()) : Collections.<ItemIdentity>emptyList();
  }

  /**
   * Inserts unconditionally and takes the key as already built; update checks for an existing
   * record first.
   */
  public void create(long generatorId, @NotNull String key, @NotNull List<ItemIdentity> ordering) {
    myActiveObjects.create(OrderAO.class,
        new DBParam("C_SORTER_ID", generatorId),
        new DBParam("C_KEY", key),
        new DBParam("C_ORDERING", serializeOrdering(ordering)));
  }

  public void update(long generatorId, @NotNull String path, @NotNull List<ItemIdentity> ordering) {
    String key = buildKey(generatorId, path);
    AOHelper.Where condition = AOHelper.whereEq("C_KEY", key);
    // An empty ordering is stored as no record at all, so the next load returns an empty list.
    if (Iterables.isEmpty(ordering)) {
      myActiveObjects.delete(OrderAO.class, condition);
    } else {
      List<OrderAO> records = myActiveObjects.find(OrderAO.class, condition);
      if (Iterables.isEmpty(records)) {
        create(generatorId, key, ordering);
      } else {
        // The first record found is reused and overwritten; any later records with the same key
        // are removed.
        OrderAO record = records.get(0);
        record.setOrdering(serializeOrdering(ordering));
        AOHelper.save(record);
        deleteRecords(Iterables.skip(records, 1));
      }
    }
  }

  /**
   * Each map entry is written separately; the keys are paths, not full keys.
   */
  public void update(long generatorId, @NotNull Map<String, List<ItemIdentity>> orderingMap) {
    for (Map.Entry<String, List<ItemIdentity>> entry : orderingMap.entrySet()) {
      update(generatorId, entry.getKey(), entry.getValue());
    }
  }

  @Nullable
  private String serializeOrdering(@NotNull List<ItemIdentity> ordering) {
    // Items are serialized one by one and joined with ","; an empty list or an empty joined string
    // yields null.
    return Iterables.isEmpty(ordering) ? null
            : Util.emptyToNull(StringUtils.join(Iterables.transform(ordering, myItemSerializer.getSerializeFunction()), PATH_DELIMITER));
  }

  @NotNull
  private List<ItemIdentity> parseOrdering(@NotNull String ordering) {
    // Splits on ",", parses each piece and drops pieces the parser maps to null, so "a,b,c" with
    // "b" unparseable gives [a, c].
    return Lists.newArrayList(Iterables.filter(Iterables.transform(Arrays.asList(ordering.split(PATH_DELIMITER)), myItemParser.getParseFunction()), Predicates.notNull()));
  }

  /**
   * Warns and deletes only when extra records are present; nothing happens for an empty iterable.
   */
  private void deleteRecords(@NotNull Iterable<OrderAO> records) {
    if (!Iterables.isEmpty(records)) {
      logger.warn("Ordering uniqueness is broken: Extra records have found, they will be removed");
      myActiveObjects.delete(OrderAO.class, (RawEntity[]) Iterables.toArray(records, OrderAO.class));
    }
  }
}
