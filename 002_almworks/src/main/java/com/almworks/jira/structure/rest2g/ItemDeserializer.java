/*
 * Parses the comma-separated forest text back into an item forest. Each row entry is split on
 * colons into row id, depth, item identity and optional semantics. The row ids and depths build
 * the forest shape, and a map from row id to row carries the items. The two are joined into an
 * immutable forest only after the shape passes the forest's own diagnostics.
 */
package com.almworks.jira.structure.rest2g;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api2g.forest.ArrayForest;
import com.almworks.jira.structure.api2g.forest.ImmutableItemForest;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.api2g.row.SimpleRow;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.atlassian.jira.component.ComponentAccessor;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * For deserializing an {@link ItemForest} contained in a {@link RestForestSpec formula}
 */
public class ItemDeserializer {
  /**
   * Blank or null input gives the shared empty forest, and any malformed row or shape fails the
   * whole call with InvalidDataException. Example: "100:0:10001,101:1:10002:2" yields row 100 at
   * depth 0 holding issue 10001, and row 101 beneath it holding issue 10002 with semantics 2.
   */
  static ItemForest deserializeItemForest(String formula) throws InvalidDataException {
    if (StringUtils.isBlank(formula)) {
      return ImmutableItemForest.EMPTY;
    }

    LongArray rowIds = new LongArray();
    IntArray depths = new IntArray();
    Map<Long, StructureRow> rows = new HashMap<Long, StructureRow>();
    ItemResolver resolver =
            (ItemResolver) ComponentAccessor.getOSGiComponentInstanceOfType(ItemResolver.class);
    for (String rigidRow : formula.split(",")) {
      String[] rigidCells = rigidRow.split(":");
      // Row id, depth and item are required; a fourth cell is optional and any cells past it are
      // ignored.
      if (rigidCells.length < 3) {
        throw new InvalidDataException("cannot parse forest: " + rigidRow);
      }

      long rowId;
      int depth;
      ItemIdentity itemId;
      long semantics;
      try {
        rowId = Long.parseLong(rigidCells[0]);
        depth = Integer.parseInt(rigidCells[1]);
        itemId = parseItemId(rigidCells[2]);
        // Missing semantics default to 0. The catch below also covers number errors raised inside
        // parseItemId for a bare issue id.
        semantics = rigidCells.length > 3 ? Long.parseLong(rigidCells[3]) : 0;
      } catch (NumberFormatException e) {
        throw new InvalidDataException("cannot parse forest: " + rigidRow);
      }

      rowIds.add(rowId);
      depths.add(depth);
      rows.put(rowId, new SimpleRow(rowId, itemId, semantics, resolver));
    }

    ArrayForest forest = new ArrayForest(rowIds, depths);
    // A non-null diagnostics string means the depth sequence does not form a valid forest, so that
    // string is reported as the error text.
    String error = forest.getDiagnostics();
    if (error != null) throw new InvalidDataException(error);
    return ImmutableItemForest.of(forest, rows);
  }

  /**
   * A cell without a slash is a URL-decoded bare issue id, the short form ItemSerializer writes;
   * anything else goes to the generic identity parser, whose ParseException becomes
   * InvalidDataException.
   */
  private static ItemIdentity parseItemId(String source) throws InvalidDataException {
    try {
      String id = StructureUtil.decodeURL(source);
      if (id.indexOf('/') < 0) { // written as a plain issue id
        return ItemIdentity.longId("com.almworks.jira.structure:type-issue", Long.parseLong(id));
      } else {
        return ItemIdentity.parse(id);
      }
    } catch (ParseException e) {
      throw new InvalidDataException("cannot parse item identity " + source);
    }
  }
}
