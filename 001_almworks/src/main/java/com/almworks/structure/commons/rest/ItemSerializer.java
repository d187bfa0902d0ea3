/*
 * Turns forests, forest changes and item identities into compact text and wraps the results in
 * REST update objects. A forest is written as comma-separated row:depth:item[:semantics] entries,
 * and each item is encoded by appendItemId. Forest changes are letter-tagged records joined by
 * '|'. Every non-issue item type that gets encoded is added to a shared set of type ids.
 * flushItemTypes returns that set as an id-to-key map and empties it, so it must be called after
 * serializing to get the legend for the numbers just written.
 */
package com.almworks.structure.commons.rest;

import com.almworks.integers.IntIterator;
import com.almworks.integers.IntTreeSet;
import com.almworks.integers.LongList;
import com.almworks.integers.WritableIntSet;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ManagerBackedItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.rest.RestVersion;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.google.common.base.Function;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ItemSerializer {
  private final ItemTypeRegistry myItemTypeRegistry;
  private final RowManager myRowManager;

  /**
   * Type ids written since the last flushItemTypes call; as a set, a type seen many times is kept
   * once.
   */
  private final WritableIntSet myItemTypesSeen = new IntTreeSet();

  public ItemSerializer(ItemTypeRegistry itemTypeRegistry, RowManager rowManager) {
    myItemTypeRegistry = itemTypeRegistry;
    myRowManager = rowManager;
  }

  public String serializeItemForest(Forest forest) {
    return serializeItemForest(new ManagerBackedItemForest(forest, myRowManager));
  }

  public String serializeItemForest(ItemForest itemForest) {
    // The builder is presized at 18 characters per row only to cut reallocation; the output does
    // not depend on it.
    StringBuilder result = new StringBuilder(itemForest.getForest().size() * 18);
    appendItemForest(itemForest, result);
    return result.toString();
  }

  private void appendItemForest(ItemForest itemForest, StringBuilder result) {
    Forest forest = itemForest.getForest();
    for (int i = 0; i < forest.size(); i++) {
      if (i > 0) result.append(',');
      // For example, row 5 at depth 0 holding issue 10010 gives 5:0:10010. Entries are
      // comma-separated, and the first one has no leading comma.
      result.append(forest.getRow(i)).append(':').append(forest.getDepth(i)).append(':');
      // The item forest maps the raw row id to its item identity and semantics.
      StructureRow row = itemForest.getRow(forest.getRow(i));
      appendItemId(row.getItemId(), result);
      // Semantics of zero or below are left out, which makes the fourth field optional.
      if (row.getSemantics() > 0)
        result.append(':').append(row.getSemantics());
    }
  }

  // Issues with a numeric id are written as the bare id; other items as "typeId/longId" or "typeId//encodedStringId"
  public StringBuilder appendItemId(ItemIdentity itemId, StringBuilder result) {
    // Only issues with a long id take the bare form; an issue with a string id falls through to
    // the typed form.
    if ("com.almworks.jira.structure:type-issue".equals(itemId.getItemType()) && itemId.isLongId()) {
      result.append(itemId.getLongId());
    } else {
      int typeId = myItemTypeRegistry.getOrCreateTypeId(itemId.getItemType());
      // Recorded so that flushItemTypes can later report the key behind this numeric type id.
      myItemTypesSeen.add(typeId);
      result.append(typeId).append('/');
      // Type 3 with long id 42 gives 3/42, and string id "a b" gives 3//a%20b. An identity with
      // neither kind of id leaves just "3/".
      if (itemId.isLongId()) result.append(itemId.getLongId());
      else if (itemId.isStringId()) result.append('/').append(StructureUtil.encodeURIComponent(itemId.getStringId()));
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
  public String serializeItemId(ItemIdentity itemId) {
    // A null identity maps to an empty string, which keeps the @NotNull contract.
    if (itemId == null) return "";
    return appendItemId(itemId, new StringBuilder()).toString();
  }

  public String serializeForestChanges(List<ForestChange> changes) {
    StringBuilder result = new StringBuilder();
    // Each kind writes a tag and dot-separated fields: a.under.after.forest, m.under.after.rows,
    // r.rows, o.under.children. For example, removing rows 7 and 9 gives r.7,9.
    ForestChange.Visitor appender = new ForestChange.Visitor() {
      public void visit(ForestChange.Add add) {
        result.append("a.").append(add.getUnder()).append('.').append(add.getAfter()).append('.');
        // The added subforest is written in the same row:depth:item format as a full forest.
        appendItemForest(new ManagerBackedItemForest(add.getAddedForest(), myRowManager), result);
      }

      public void visit(ForestChange.Move move) {
        result.append("m.").append(move.getUnder()).append('.').append(move.getAfter()).append('.');
        appendRowIds(move.getMovedRows(), result);
      }

      public void visit(ForestChange.Remove remove) {
        result.append("r.");
        appendRowIds(remove.getRemovedRows(), result);
      }

      public void visit(ForestChange.Reorder reorder) {
        result.append("o.").append(reorder.getUnder()).append('.');
        appendRowIds(reorder.getChildren(), result);
      }
    };
    for (ForestChange change : changes) {
      // Changes are joined by '|' in list order, with no separator before the first.
      if (result.length() > 0)
        result.append('|');
      change.accept(appender);
    }
    return result.toString();
  }

  private void appendRowIds(LongList rowIds, StringBuilder result) {
    for (int i = 0; i < rowIds.size(); i++) {
      if(i > 0)
        result.append(',');
      result.append(rowIds.get(i));
    }
  }

  public RestForestUpdate buildForestUpdate(RestForestSpec spec, RestVersion fromVersion, VersionedForestUpdate update) {
    // Short form: no error, and needsUpdate stays null.
    return buildForestUpdate(spec, fromVersion, update, null, false);
  }

  public RestForestUpdate buildForestUpdate(
    RestForestSpec spec,
    RestVersion fromVersion,
    VersionedForestUpdate update,
    StructureException error, boolean needsUpdate) {
    RestForestUpdate rfu = new RestForestUpdate();
    rfu.spec = spec;
    rfu.fromVersion = fromVersion;
    // With a null update, only spec, fromVersion and any error or needsUpdate flag are filled in.
    if (update != null) {
      rfu.version = RestVersion.fromModel(update.getVersion());
      // A full update carries the whole forest in formula, and an incremental one carries its
      // changes in updates; the other field stays null.
      if (update.isFull()) {
        rfu.formula = serializeItemForest(update.getLatest().getForest());
      } else if (update.isIncremental()) {
        rfu.updates = serializeForestChanges(update.asIncremental().getUpdates());
      }
      rfu.healthStatus = RestHealthStatus.fromModel(update.getHealth());
    }
    if (error != null)
      rfu.error = RestStructureError.structureException(error);
    // Left null, not false, when no update is needed.
    if (needsUpdate)
      rfu.needsUpdate = true;
    return rfu;
  }

  public RestItemsUpdate buildItemsUpdate(ItemVersionUpdate update) {
    RestItemsUpdate riu = new RestItemsUpdate();
    riu.fromVersion = RestVersion.fromModel(update.getFromVersion());
    riu.version = RestVersion.fromModel(update.getVersion());
    // Empty string means nothing changed, "*" means everything changed, and otherwise it is the
    // comma-separated item ids. If none of the three checks holds, updated stays null.
    if (update.isEmpty()) riu.updated = "";
    else if (update.isFull()) riu.updated = "*";
    else if (update.isIncremental()) riu.updated = serializeItemIds(update.getAffectedItems());
    return riu;
  }

  public Map<String, String> flushItemTypes() {
    // Maps each type id seen since the last flush to its type key, following the set's iteration
    // order. It then clears the set so the next batch starts empty.
    Map<String, String> result = new LinkedHashMap<String, String>();
    for (IntIterator it : myItemTypesSeen) {
      result.put(String.valueOf(it.value()), myItemTypeRegistry.getTypeKey(it.value()));
    }
    myItemTypesSeen.clear();
    return result;
  }

  public Function<ItemIdentity,String> getSerializeFunction() {
    // serializeItemId as a Guava Function; null identities yield empty strings.
    return this::serializeItemId;
  }
}
