/*
 * Stores manual orderings as one database record per key and reads them back as the loader for the
 * ordering cache. A key joins the generator id and a path with a dot, so buildKey(42, "p") gives
 * "42.p". An ordering is stored as serialized item identities joined by commas, with "-" standing
 * for an empty list. Writing a non-empty ordering updates or creates the record for its key, while
 * writing an empty one deletes the record.
 */
package com.almworks.jira.structure.extension.generator.sorter.manual;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.db.OrderAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.rest.ItemSerializer;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderingIO implements Cache.Loader<String, List<ItemIdentity>> {
  private static final Logger logger = LoggerFactory.getLogger(OrderingIO.class);

  private static final String PATH_DELIMITER = ",";
  private static final String KEY_DELIMITER = ".";
  private static final String EMPTY_LIST = "-";

  private final AOHelper myActiveObjects;
  private final ItemSerializer myItemSerializer;
  private final ItemIdentityParser myItemParser;

  public OrderingIO(AOHelper ao, ItemTypeRegistry itemTypeRegistry, RowManager rowManager) {
    myItemSerializer = new ItemSerializer(itemTypeRegistry, rowManager);
    myItemParser = new ItemIdentityParser(itemTypeRegistry);
    myActiveObjects = ao;
  }

  public static String buildKey(long generatorId, String path) {
    return String.format("%d%s%s", generatorId, KEY_DELIMITER, path);
  }

  @Override
  @NotNull
  public List<ItemIdentity> load(@NotNull String key) throws Exception {
    // If several records share a key, only the first is read; the extras are removed on the next
    // non-empty write for that key.
    final List<OrderAO> records = myActiveObjects.find(OrderAO.class, AOHelper.whereEq("C_KEY", key));
    return !Iterables.isEmpty(records) ? parseOrdering(records.get(0).getOrdering()) : Collections.emptyList();
  }

  private void create(long generatorId, @NotNull String key, @NotNull List<ItemIdentity> ordering) {
    myActiveObjects.create(OrderAO.class,
      new DBParam("C_SORTER_ID", generatorId),
      new DBParam("C_KEY", key),
      new DBParam("C_ORDERING", serializeOrdering(ordering))
    );
  }

  private void update(long generatorId, @NotNull String path, @NotNull List<ItemIdentity> ordering) {
    final String key = buildKey(generatorId, path);
    final AOHelper.Where condition = AOHelper.whereEq("C_KEY", key);
    // An empty ordering deletes every record for the key rather than storing a marker.
    if (!Iterables.isEmpty(ordering)) {
      final List<OrderAO> records = myActiveObjects.find(OrderAO.class, condition);
      if (Iterables.isEmpty(records))
        create(generatorId, key, ordering);
      else {
        final OrderAO record = records.get(0);
        record.setOrdering(serializeOrdering(ordering));

        AOHelper.save(record);
        // Rows beyond the first are extra copies of one key and are deleted after the first is
        // saved.
        deleteRecords(Iterables.skip(records, 1));
      }
    } else
      myActiveObjects.delete(OrderAO.class, condition);
  }

  /**
   * Entries are written one at a time, so a failure partway leaves earlier paths already written.
   */
  public void update(long generatorId, @NotNull Map<String, List<ItemIdentity>> orderingMap) {
    for (Map.Entry<String, List<ItemIdentity>> entry : orderingMap.entrySet())
      update(generatorId, entry.getKey(), entry.getValue());
  }

  @NotNull
  private String serializeOrdering(@NotNull List<ItemIdentity> ordering) {
    final String result = StringUtils.join(Iterables.transform(ordering, myItemSerializer.getSerializeFunction()), PATH_DELIMITER);
    // "-" stands in the column for an empty join, and parseOrdering maps it back to an empty list.
    return result.isEmpty() ? EMPTY_LIST : result;
  }

  @NotNull
  private List<ItemIdentity> parseOrdering(@NotNull String ordering) {
    if (EMPTY_LIST.equals(ordering))
      return Collections.emptyList();
    // Entries the parse function returns as null are filtered out, so the result can be shorter
    // than the stored list.
    return Lists.newArrayList(Iterables.filter(Iterables.transform(Arrays.asList(ordering.split(PATH_DELIMITER)), myItemParser.getParseFunction()), Predicates.notNull()));
  }

  private void deleteRecords(@NotNull Iterable<OrderAO> records) {
    if (!Iterables.isEmpty(records)) {
      logger.warn("Ordering uniqueness is broken: Extra records have found, they will be removed");
      myActiveObjects.delete(OrderAO.class, Iterables.toArray(records, OrderAO.class));
    }
  }
}
