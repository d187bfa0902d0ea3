/*
 * Turns forests, forest changes and item identities into compact delimited strings and packs them
 * into REST update objects. Every item id written with a numeric type prefix records that type id
 * in a shared set. flushItemTypes then returns the type-id-to-key map for those ids and clears the
 * set, so it belongs after the serialization whose types it must describe. That set is mutable
 * instance state with no synchronization.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.integers.IntIterator;
import com.almworks.integers.IntTreeSet;
import com.almworks.integers.LongList;
import com.almworks.integers.WritableIntSet;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.rest.RestVersion;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.forest.ManagerBackedItemForest;
import com.almworks.jira.structure.rest.v2.data.RestForestUpdate;
import com.almworks.jira.structure.rest.v2.data.RestHealthStatus;
import com.almworks.jira.structure.rest.v2.data.RestItemsUpdate;
import com.almworks.structure.commons.rest.RestStructureError;
import com.google.common.base.Function;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ItemSerializer {
  private final ItemTypeRegistry myItemTypeRegistry;
  private final RowManager myRowManager;
  /**
   * Type ids written since the last flushItemTypes call; a type used many times is stored once.
   */
  private final WritableIntSet myItemTypesSeen = new IntTreeSet();

  public ItemSerializer(ItemTypeRegistry itemTypeRegistry, RowManager rowManager) {
    myItemTypeRegistry = itemTypeRegistry;
    myRowManager = rowManager;
  }

  String serializeItemForest(Forest forest) {
    return serializeItemForest(new ManagerBackedItemForest(forest, myRowManager));
  }

  String serializeItemForest(ItemForest itemForest) {
    // The capacity is only a size estimate of 18 characters per row to limit buffer regrowth;
    // output is not capped by it.
    StringBuilder result = new StringBuilder(itemForest.getForest().size() * 18);
    appendItemForest(itemForest, result);
    return result.toString();
  }

  private void appendItemForest(ItemForest itemForest, StringBuilder result) {
    Forest forest = itemForest.getForest();
    for (int i = 0; i < forest.size(); i++) {
      if (i > 0)
        result.append(',');
      // Each row is written as rowId:depth:itemId, with a trailing :semantics only when semantics
      // is positive; rows are comma-separated in forest order. For example, row 10 at depth 0
      // holding issue 100 with no semantics gives 10:0:100.
      result.append(forest.getRow(i)).append(':').append(forest.getDepth(i)).append(':');
      StructureRow row = itemForest.getRow(forest.getRow(i));
      ItemIdentity itemId = row.getItemId();
      appendItemId(itemId, result);
      if (row.getSemantics() > 0)
        result.append(':').append(row.getSemantics());
    }
  }

  StringBuilder appendItemId(ItemIdentity itemId, StringBuilder result) {
    // issues with a numeric id are written without the type prefix
    if("com.almworks.jira.structure:type-issue".equals(itemId.getItemType()) && itemId.isLongId()) {
      result.append(itemId.getLongId());
    } else {
      // Other items become typeId/longId, or typeId// followed by the URI-encoded string id, so
      // the doubled slash marks a string id. An identity with neither kind of id is written as
      // typeId/ alone.
      int typeId = myItemTypeRegistry.getOrCreateTypeId(itemId.getItemType());
      myItemTypesSeen.add(typeId);
      result.append(typeId).append('/');
      if (itemId.isLongId()) {
        result.append(itemId.getLongId());
      } else if (itemId.isStringId()) {
        result
          .append('/')
          .append(StructureUtil.encodeURIComponent(itemId.getStringId()));
      }
    }
    return result;
  }

  String serializeItemIds(Iterable<ItemIdentity> itemIds) {
    StringBuilder result = new StringBuilder();
    for (ItemIdentity itemId : itemIds) {
      if (result.length() > 0)
        result.append(',');
      appendItemId(itemId, result);
    }
    return result.toString();
  }

  @NotNull
  String serializeItemId(ItemIdentity itemId) {
    // A null identity yields an empty string instead of failing, which keeps the @NotNull
    // contract.
    if (itemId == null)
      return "";
    return appendItemId(itemId, new StringBuilder()).toString();
  }

  /**
   * Changes are joined with '|'. Each starts with a one-letter code and dot-separated fields:
   * a.under.after.forest for adds, m.under.after.rows for moves, r.rows for removes,
   * o.under.children for reorders. Added subforests use the same row format as
   * serializeItemForest, so their item types are recorded too.
   */
  String serializeForestChanges(List<ForestChange> changes) {
    StringBuilder result = new StringBuilder();
    ForestChange.Visitor appender = new ForestChange.Visitor() {
      @Override
      public void visit(ForestChange.Add add) {
        result
          .append("a.").append(add.getUnder())
          .append('.').append(add.getAfter())
          .append('.');
        appendItemForest(new ManagerBackedItemForest(add.getAddedForest(), myRowManager), result);
      }

      @Override
      public void visit(ForestChange.Move move) {
        result
          .append("m.").append(move.getUnder())
          .append('.').append(move.getAfter())
          .append('.');
        appendRowIds(move.getMovedRows(), result);
      }

      @Override
      public void visit(ForestChange.Remove remove) {
        result.append("r.");
        appendRowIds(remove.getRemovedRows(), result);
      }

      @Override
      public void visit(ForestChange.Reorder reorder) {
        result.append("o.").append(reorder.getUnder()).append('.');
        appendRowIds(reorder.getChildren(), result);
      }
    };
    for (ForestChange change : changes) {
      if (result.length() > 0)
        result.append('|');
      change.accept(appender);
    }
    return result.toString();
  }

  private void appendRowIds(LongList rowIds, StringBuilder result) {
    for (int i = 0; i < rowIds.size(); i++) {
      if (i > 0)
        result.append(',');
      result.append(rowIds.get(i));
    }
  }

  RestForestUpdate buildForestUpdate(RestForestSpec spec, RestVersion fromVersion, VersionedForestUpdate update) {
    return buildForestUpdate(spec, fromVersion, update, null);
  }

  /**
   * Version, formula, updates and health are filled only when update is non-null. A full update
   * fills formula and an incremental one fills updates. Any other kind leaves both null. The error
   * is attached independently, so one response can carry both data and an error.
   */
  RestForestUpdate buildForestUpdate(RestForestSpec spec, RestVersion fromVersion, VersionedForestUpdate update, StructureException error) {
    RestForestUpdate rfu = new RestForestUpdate();
    rfu.spec = spec;
    rfu.fromVersion = fromVersion;
    if (update != null) {
      rfu.version = RestVersion.fromModel(update.getVersion());
      if (update.isFull()) {
        rfu.formula = serializeItemForest(update.getLatest().getForest());
      } else if (update.isIncremental()) {
        rfu.updates = serializeForestChanges(update.asIncremental().getUpdates());
      }
      rfu.healthStatus = RestHealthStatus.fromModel(update.getHealth());
    }
    if (error != null) {
      rfu.error = RestStructureError.structureException(error);
    }
    return rfu;
  }

  /**
   * updated is "" for an empty update, "*" for a full one, and a comma-separated item id list for
   * an incremental one, checked in that order; it stays null if none holds.
   */
  RestItemsUpdate buildItemsUpdate(ItemVersionUpdate update) {
    RestItemsUpdate riu = new RestItemsUpdate();
    riu.fromVersion = RestVersion.fromModel(update.getFromVersion());
    riu.version = RestVersion.fromModel(update.getVersion());
    if (update.isEmpty())
      riu.updated = "";
    else if (update.isFull())
      riu.updated = "*";
    else if (update.isIncremental())
      riu.updated = serializeItemIds(update.getAffectedItems());
    return riu;
  }

  Map<String, String> flushItemTypes() {
    Map<String, String> result = new LinkedHashMap<String, String>();
    // Keys are the type ids as decimal strings, each mapped to its registry key, and LinkedHashMap
    // keeps the set's iteration order.
    for (IntIterator it : myItemTypesSeen) {
      result.put(String.valueOf(it.value()), myItemTypeRegistry.getTypeKey(it.value()));
    }
    myItemTypesSeen.clear();
    return result;
  }

  public Function<ItemIdentity, String> getSerializeFunction() {
    return serializeFunction;
  }

  /**
   * Delegating to serializeItemId means ids serialized through this function also register their
   * types for the next flush.
   */
  private final Function<ItemIdentity, String> serializeFunction = new Function<ItemIdentity, String>() {
    @Override
    public String apply(ItemIdentity identity) {
      return serializeItemId(identity);
    }
  };
}
