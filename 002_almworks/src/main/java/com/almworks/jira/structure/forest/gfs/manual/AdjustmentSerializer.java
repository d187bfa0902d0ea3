/*
 * Converts lists of adjustments to and from a JSON string, going through StoredAdjustment as the
 * JSON shape. serialize maps each adjustment with toStored, and deserialize reverses this with
 * fromStored. Row identities are written as numbers (0 for zero, -1 for missing, otherwise the row
 * id) or as lists of row specs. Forest fragments are written as lists of
 * "rowId:depth:item:semantics" strings. Item ids in both go through ItemIdSerializer with the item
 * type registry.
 */
package com.almworks.jira.structure.forest.gfs.manual;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.row.ShallowRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.ItemIdSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.type.TypeReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AdjustmentSerializer {

  /**
   * Jackson needs this type token to build StoredAdjustment elements, because the generic list
   * type is erased at runtime.
   */
  private static final TypeReference<List<StoredAdjustment>> ADJUSTMENT_LIST = new TypeReference<List<StoredAdjustment>>() {};

  @Nullable
  public static String serialize(@Nullable List<Adjustment> adjustments, @Nullable ItemTypeRegistry registry) {
    // A null or empty list gives null rather than "[]". Since deserialize turns null into an empty
    // list, the round trip still ends with an empty list.
    if (adjustments == null || adjustments.isEmpty()) {
      return null;
    }
    return StructureUtil.toJson(adjustments.stream().map(a -> toStored(a, registry)).collect(Collectors.toList()));
  }

  @NotNull
  public static List<Adjustment> deserialize(@Nullable String serialized, @NotNull ItemTypeRegistry registry) {
    // Null or blank input, and JSON that parses to null, all fall through to a new mutable empty
    // list.
    if (StringUtils.isNotBlank(serialized)) {
      List<StoredAdjustment> stored = StructureUtil.fromJson(serialized, ADJUSTMENT_LIST, StructureUtil.withUnknownPropertiesMapper());
      if (stored != null) {
        return stored.stream().map(s -> fromStored(s, registry)).collect(Collectors.toList());
      }
    }
    return new ArrayList<>();
  }

  @NotNull
  public static StoredAdjustment toStored(@NotNull Adjustment adjustment, @Nullable ItemTypeRegistry itemTypeRegistry) {
    final StoredAdjustment result = new StoredAdjustment();
    result.id = adjustment.getId();
    // Only Add and Move are written, and the removed field is never set. fromStored later tells
    // the two apart by whether added or moved is non-null.
    if (adjustment instanceof Adjustment.Add) {
      final Adjustment.Add add = (Adjustment.Add)adjustment;
      result.added = serializeItemForest(add.getFragment(), itemTypeRegistry);
      result.under = serializeRowIdentity(add.getUnder(), itemTypeRegistry);
      result.after = serializeRowIdentity(add.getAfter(), itemTypeRegistry);
      result.before = serializeRowIdentity(add.getBefore(), itemTypeRegistry);
    } else if (adjustment instanceof Adjustment.Move) {
      final Adjustment.Move move = (Adjustment.Move)adjustment;
      result.moved = serializeRowIdentity(move.getMoved(), itemTypeRegistry);
      result.under = serializeRowIdentity(move.getUnder(), itemTypeRegistry);
      result.after = serializeRowIdentity(move.getAfter(), itemTypeRegistry);
      result.before = serializeRowIdentity(move.getBefore(), itemTypeRegistry);
    } else {
      throw new IllegalArgumentException("Unsupported adjustment: " + adjustment);
    }
    return result;
  }

  @NotNull
  public static List<String> serializeItemForest(@NotNull ItemForest itemForest, @Nullable ItemTypeRegistry registry) {
    final Forest forest = itemForest.getForest();
    int size = forest.size();
    List<String> rows = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      // Rows are written in forest index order with their depths, so deserializeItemForest can
      // rebuild the same layout from the row ids and depths alone.
      rows.add(serializeRow(itemForest.getRow(forest.getRow(i)), forest.getDepth(i), registry));
    }
    return rows;
  }

  @NotNull
  private static String serializeRow(@NotNull StructureRow row, int depth, @Nullable ItemTypeRegistry registry) {
    StringBuilder b = new StringBuilder();
    // Example: row 12 at depth 1 with semantics 0 becomes "12:1:<item>:0". The parser splits on
    // the first two colons and the last one, so the item part may itself contain colons.
    b.append(row.getRowId()).append(':').append(depth).append(':');
    b.append(ItemIdSerializer.serializeItemId(row.getItemId(), registry));
    b.append(':').append(row.getSemantics());
    return b.toString();
  }

  @NotNull
  private static Object serializeRowIdentity(@NotNull RowIdentity rowIdentity, @Nullable ItemTypeRegistry registry) {
    // 0 and -1 are reserved for ZERO and MISSING. Decoding maps any stored 0 or -1 back to those
    // two, and every other number becomes a Simple row id.
    if (rowIdentity instanceof RowIdentity.Zero) {
      return 0L;
    } else if (rowIdentity instanceof RowIdentity.Missing) {
      return -1L;
    } else if (rowIdentity instanceof RowIdentity.Simple) {
      return ((RowIdentity.Simple)rowIdentity).getRowId();
    } else if (rowIdentity instanceof ItemPath) {
      return ((ItemPath) rowIdentity).getPath().stream().map(spec -> serializeRowSpec(spec, registry)).collect(Collectors.toList());
    } else {
      throw new IllegalArgumentException("Unsupported row identity: " + rowIdentity);
    }
  }

  @NotNull
  private static Object serializeRowSpec(@NotNull ItemPath.RowSpec rowSpec, @Nullable ItemTypeRegistry registry) {
    // A RowIdSpec becomes a bare number. An ItemIdSpec becomes "<item>:<semantics>" with a
    // trailing 'p' when persistent, so semantics 3 persistent gives "<item>:3p".
    if (rowSpec instanceof ItemPath.RowIdSpec) {
      return ((ItemPath.RowIdSpec) rowSpec).getRowId();
    } else if (rowSpec instanceof ItemPath.ItemIdSpec) {
      final ItemPath.ItemIdSpec spec = (ItemPath.ItemIdSpec) rowSpec;
      StringBuilder b = new StringBuilder();
      b.append(ItemIdSerializer.serializeItemId(spec.getItemId(), registry));
      b.append(':').append(spec.getSemantics());
      if (spec.isPersistent()) {
        b.append('p');
      }
      return b.toString();
    } else {
      throw new IllegalArgumentException("Unsupported row spec: " + rowSpec);
    }
  }

  @NotNull
  public static Adjustment fromStored(@NotNull StoredAdjustment stored, @NotNull ItemTypeRegistry registry) {
    Adjustment result;
    // added is checked before moved, so a record with both becomes an Add. A record with neither
    // throws, and the message includes its JSON. under, after and before must all be present for
    // either kind.
    if (stored.added != null) {
      final Adjustment.Add add = new Adjustment.Add(deserializeItemForest(stored.added, registry),
      deserializeRowIdentity(notNull(stored.under, "under"), registry),
      deserializeRowIdentity(notNull(stored.after, "after"), registry),
      deserializeRowIdentity(notNull(stored.before, "before"), registry));
      add.setId(stored.id);
      result = add;
    } else if (stored.moved != null) {
      final Adjustment.Move move = new Adjustment.Move(
        deserializeRowIdentity(stored.moved, registry),
        deserializeRowIdentity(notNull(stored.under, "under"), registry),
        deserializeRowIdentity(notNull(stored.after, "after"), registry),
        deserializeRowIdentity(notNull(stored.before, "before"), registry));
      move.setId(stored.id);
      result = move;
    } else {
      throw new IllegalArgumentException("Illegal stored adjustment: " + StructureUtil.toJson(stored));
    }
    return result;
  }

  @NotNull
  public static ItemForest deserializeItemForest(@NotNull List<String> stored, @NotNull ItemTypeRegistry registry) {
    LongArray rowIds = new LongArray(stored.size());
    IntArray depths = new IntArray(stored.size());
    Map<Long, StructureRow> rows = new HashMap<>(stored.size());
    for (String storedRow : stored) {
      // For "12:1:<item>:0" the first colon gives rowId 12 and the second gives depth 1. The last
      // colon separates semantics 0, and everything between is handed to ItemIdSerializer.
      int i1 = storedRow.indexOf(':');
      long rowId = Long.parseLong(storedRow.substring(0, i1));
      int i2 = storedRow.indexOf(':', ++i1);
      int depth = Integer.parseInt(storedRow.substring(i1, i2));
      int i3 = storedRow.lastIndexOf(':');
      ItemIdentity itemId = ItemIdSerializer.deserializeItemId(storedRow.substring(i2 + 1, i3), registry);
      long semantics = Long.parseLong(storedRow.substring(i3 + 1));
      rowIds.add(rowId);
      depths.add(depth);
      rows.put(rowId, new ShallowRow(rowId, itemId, semantics));
    }
    // Rows are looked up by row id, so if a row id appears twice the later entry replaces the
    // earlier one in the map, while both ids stay in the forest arrays.
    return ImmutableItemForest.of(new ArrayForest(rowIds, depths, true), rows);
  }

  @NotNull
  private static RowIdentity deserializeRowIdentity(@NotNull Object stored, @NotNull ItemTypeRegistry registry) {
    // JSON numbers may come back as Integer or Long depending on their size, so they are read
    // through Number.longValue.
    if (stored instanceof Number) {
      long id = ((Number) stored).longValue();
      return id == 0 ? RowIdentity.ZERO : (id == -1 ? RowIdentity.MISSING : new RowIdentity.Simple(id));
    } else if (stored instanceof List) {
      // Every element of a stored path must be non-null, otherwise notNull throws with "row spec"
      // in the message.
      return new ItemPath(((List<?>) stored).stream().map(s -> deserializeRowSpec(notNull(s, "row spec"), registry)).collect(Collectors.toList()));
    } else {
      throw new IllegalArgumentException("Illegal serialized row identity: " + StructureUtil.toJson(stored));
    }
  }

  @NotNull
  private static ItemPath.RowSpec deserializeRowSpec(@NotNull Object stored, @NotNull ItemTypeRegistry registry) {
    if (stored instanceof Number) {
      return new ItemPath.RowIdSpec(((Number)stored).longValue());
    } else if (stored instanceof String) {
      String storedSpec = (String) stored;
      // lastIndexOf is used so the item part may contain colons. A trailing 'p' marks persistence
      // and is cut off before the semantics number is parsed.
      final int i1 = storedSpec.lastIndexOf(':');
      ItemIdentity itemId = ItemIdSerializer.deserializeItemId(storedSpec.substring(0, i1), registry);
      boolean persistent = storedSpec.charAt(storedSpec.length() - 1) == 'p';
      long semantics = Long.parseLong(storedSpec.substring(i1 + 1, storedSpec.length() - (persistent ? 1 : 0)));
      return new ItemPath.ItemIdSpec(itemId, semantics, persistent);
    } else {
      throw new IllegalArgumentException("Illegal serialized row spec: " + StructureUtil.toJson(stored));
    }
  }

  @NotNull
  private static <T> T notNull(@Nullable T object, @NotNull String name) {
    if (object == null) {
      throw new IllegalArgumentException(name + " cannot be null");
    }
    return object;
  }

  @XmlRootElement
  public static class StoredAdjustment {
    @XmlElement public int id;
    @XmlElement public List<String> added;
    @XmlElement public Object moved;
    @XmlElement public Object removed;
    @XmlElement public Object under;
    @XmlElement public Object after;
    @XmlElement public Object before;
  }
}
