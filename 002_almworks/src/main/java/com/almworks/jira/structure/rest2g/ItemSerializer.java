/*
 * Turns forests, forest changes and item identities into compact text for REST responses, and
 * wraps versioned forest and item updates into REST response objects. Every item identity goes
 * through one writer, which shortens issue ids to bare numbers and writes other items as a numeric
 * type id taken from the type registry. Each type id written is remembered in a set, and
 * flushItemTypes hands out the id-to-key table for those types and then clears the set. An
 * instance therefore keeps state between calls and should be flushed after the text it describes
 * has been built.
 */
package com.almworks.jira.structure.rest2g;

import com.almworks.integers.IntIterator;
import com.almworks.integers.IntTreeSet;
import com.almworks.integers.LongList;
import com.almworks.integers.WritableIntSet;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ForestChange;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.itemtracker.ItemVersionUpdate;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.v2.VersionedForestUpdate;
import com.almworks.jira.structure.rest2g.data.RestForestUpdate;
import com.almworks.jira.structure.rest2g.data.RestItemsUpdate;
import com.almworks.jira.structure.services.ManagerBackedItemForest;
import com.almworks.jira.structure.services2g.typereg.ItemTypeRegistry;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.structure.commons.rest.RestStructureError;
import com.google.common.base.Function;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * For converting structure forests to a textual {@link RestForestSpec formula}.
 */
public class ItemSerializer {
  private final ItemTypeRegistry myItemTypeRegistry;
  private final RowManager myRowManager;
  /**
   * Type ids written since the last flush; issue ids written in short form never enter it.
   */
  private final WritableIntSet myItemTypesSeen = new IntTreeSet();
  /**
   * Exposes serializeItemId as a Guava function, so collection transforms share this instance's
   * type-id tracking.
   */
  private final Function<ItemIdentity, String> serializeFunction = new Function<ItemIdentity, String>() {
    @Override
    public String apply(ItemIdentity from) {
      return serializeItemId(from);
    }
  };

  public ItemSerializer(ItemTypeRegistry itemTypeRegistry, RowManager rowManager) {
    myItemTypeRegistry = itemTypeRegistry;
    myRowManager = rowManager;
  }

  String serializeItemForest(Forest forest) {
    // Rows of a bare forest are resolved to items through the row manager before writing.
    return serializeItemForest(new ManagerBackedItemForest(forest, myRowManager));
  }

  String serializeItemForest(ItemForest itemForest) {
    // Capacity is a guess of 18 characters per row, used only to limit buffer growth.
    StringBuilder result = new StringBuilder(itemForest.getForest().size() * 18);
    appendItemForest(itemForest, result);
    return result.toString();
  }

  private void appendItemForest(ItemForest itemForest, StringBuilder result) {
    Forest forest = itemForest.getForest();
    // Example: row 100 at depth 0 holding issue 10001, then row 101 at depth 1 holding issue 10002
    // with semantics 2, gives "100:0:10001,101:1:10002:2", the format ItemDeserializer reads.
    for (int i = 0; i < forest.size(); i++) {
      if (i > 0) result.append(',');
      result
              .append(forest.getRow(i))
              .append(':')
              .append(forest.getDepth(i))
              .append(':');
      final StructureRow row = itemForest.getRow(forest.getRow(i));
      appendItemId(row.getItemId(), result);
      // Semantics of zero or below are left out, and the reader defaults a missing value to 0.
      if (row.getSemantics() > 0) {
        result.append(':').append(row.getSemantics());
      }
    }
  }

  private StringBuilder appendItemId(ItemIdentity itemId, StringBuilder result) {
    if ("com.almworks.jira.structure:type-issue".equals(itemId.getItemType()) && itemId.isLongId()) {
      // commonly used pattern, shorten it to the bare issue id
      result.append(itemId.getLongId());
    } else {
      // Registers the type key if it has no id yet, so every type id written here can later be
      // resolved by flushItemTypes.
      int id = myItemTypeRegistry.getOrCreateTypeId(itemId.getItemType());
      myItemTypesSeen.add(id);
      result.append(id).append('/');
      // For type id 7, a long id 42 gives "7/42". A string id gets an extra slash and is
      // URL-encoded, giving "7//" followed by the encoded text. An identity that is neither leaves
      // just "7/".
      if (itemId.isLongId()) result.append(itemId.getLongId());
      else if (itemId.isStringId()) result.append('/').append(StructureUtil.encodeURL(itemId.getStringId()));
    }
    return result;
  }

  String serializeItemIds(Iterable<ItemIdentity> itemIds) {
    StringBuilder result = new StringBuilder();
    for (ItemIdentity itemId : itemIds) {
      if (result.length() > 0) result.append(',');
      appendItemId(itemId, result);
    }
    return result.toString();
  }

  @NotNull
  String serializeItemId(ItemIdentity itemId) {
    // Null gives an empty string, so the result honours @NotNull.
    if (itemId == null) return "";
    return appendItemId(itemId, new StringBuilder()).toString();
  }

  /**
   * Each change becomes one dot-separated record, and records are joined with '|'. An add is
   * "a.under.after.forest", with the added forest in the comma format above; a move is
   * "m.under.after.rows", a remove "r.rows" and a reorder "o.under.rows". Example: removing rows 5
   * and 6, then reordering the children of row 1 as 8,7, gives "r.5,6|o.1.8,7".
   */
  String serializeForestChanges(List<ForestChange> forestChanges) {
    final StringBuilder result = new StringBuilder();
    final ForestChange.Visitor appender = new ForestChange.Visitor() {
      @Override
      public void visit(ForestChange.Add add) {
        result.append("a").append('.').append(add.getUnder()).append('.').append(add.getAfter()).append('.');
        appendItemForest(new ManagerBackedItemForest(add.getAddedForest(), myRowManager), result);
      }

      @Override
      public void visit(ForestChange.Move move) {
        result.append("m").append('.').append(move.getUnder()).append('.').append(move.getAfter()).append('.');
        appendRowIds(move.getMovedRows(), result);
      }

      @Override
      public void visit(ForestChange.Remove remove) {
        result.append("r").append('.');
        appendRowIds(remove.getRemovedRows(), result);
      }

      @Override
      public void visit(ForestChange.Reorder reorder) {
        result.append("o").append('.').append(reorder.getUnder()).append('.');
        appendRowIds(reorder.getChildren(), result);
      }
    };
    for (ForestChange forestChange : forestChanges) {
      if (result.length() > 0) result.append('|');
      forestChange.accept(appender);
    }
    return result.toString();
  }

  private void appendRowIds(LongList longs, StringBuilder result) {
    for (int i = 0; i < longs.size(); i++) {
      if (i > 0) result.append(',');
      result.append(longs.get(i));
    }
  }

  RestForestUpdate buildForestUpdate(RestForestSpec spec, RestVersion fromVersion, VersionedForestUpdate update) {
    return buildForestUpdate(spec, fromVersion, update, null);
  }

  /**
   * The version is set only when an update exists. A total update fills formula with the full
   * latest forest, an incremental one fills updates with the change list, and any other update
   * leaves both unset. The error, if any, is attached on its own, so a response can carry an error
   * with no version.
   */
  RestForestUpdate buildForestUpdate(RestForestSpec spec, RestVersion fromVersion, VersionedForestUpdate update, StructureException error) {
    RestForestUpdate rfu = new RestForestUpdate();
    rfu.spec = spec;
    rfu.fromVersion = fromVersion;
    if (update != null) {
      rfu.version = RestVersion.fromModel(update.getVersion());
      if (update.isTotalUpdate()) {
        rfu.formula = serializeItemForest(update.getLatest().getForest());
      } else if (update.isIncremental()) {
        rfu.updates = serializeForestChanges(update.asIncremental().getUpdates());
      }
    }
    if (error != null)
      rfu.error = RestStructureError.structureException(error);
    return rfu;
  }

  RestItemsUpdate buildItemsUpdate(ItemVersionUpdate update) {
    RestItemsUpdate riu = new RestItemsUpdate();
    riu.fromVersion = RestVersion.fromModel(update.getFromVersion());
    riu.version = RestVersion.fromModel(update.getVersion());
    // An empty update becomes "", a total update "*" meaning every item may have changed, and an
    // incremental one the comma-separated affected ids. Any other kind leaves updated unset.
    if (update.isEmptyUpdate()) {
      riu.updated = "";
    } else if (update.isTotalUpdate()) {
      riu.updated = "*";
    } else if (update.isIncremental()) {
      riu.updated = serializeItemIds(update.getAffectedItems());
    }
    return riu;
  }

  /**
   * Returns each type id, as text, mapped to its type key for every type written since the last
   * call, then empties the set. Each table therefore covers only the output built since the
   * previous flush.
   */
  Map<String, String> flushItemTypes() {
    Map<String, String> result = new LinkedHashMap<String, String>();
    Iterator iterator = myItemTypesSeen.iterator();
    while (iterator.hasNext()) {
      IntIterator it = (IntIterator) iterator.next();
      result.put(String.valueOf(it.value()), myItemTypeRegistry.getTypeKey(it.value()));
    }
    myItemTypesSeen.clear();
    return result;
  }

  public Function<ItemIdentity, String> getSerializeFunction() {
    return serializeFunction;
  }
}
