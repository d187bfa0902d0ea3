/*
 * Parses a compact text form of a forest into an ItemForest: comma-separated rows, each
 * rowId:depth:item with an optional fourth semantics field. Rows are collected into parallel
 * row-id and depth arrays plus a row map. They are then checked as an ArrayForest before being
 * wrapped in an immutable forest.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.SimpleRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.rest.InvalidDataException;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ItemDeserializer {

  static ItemForest deserializeItemForest(String formula, ItemResolver itemResolver) throws InvalidDataException {
    // A null or blank formula is not an error; it yields the empty forest.
    if (StringUtils.isBlank(formula)) {
      return ImmutableItemForest.EMPTY;
    }
    LongArray rowIds = new LongArray();
    IntArray depths = new IntArray();
    final Map<Long, StructureRow> rows = new HashMap<>();
    // E.g. "5:0:1001,6:1:1002:3" gives row 5 at depth 0 for issue 1001 with semantics 0, and row 6
    // at depth 1 for issue 1002 with semantics 3.
    for (String s : formula.split(",")) {
      String[] array = s.split(":");
      if (array.length < 3) {
        throw new InvalidDataException("cannot parse forest: " + s);
      }
      long rowId;
      int depth;
      ItemIdentity itemId;
      long semantics;
      try {
        rowId = Long.parseLong(array[0]);
        depth = Integer.parseInt(array[1]);
        itemId = parseItemId(array[2]);
        // Long.parseLong inside parseItemId also throws NumberFormatException, which this catch
        // turns into the same parse error.
        semantics = array.length > 3 ? Long.parseLong(array[3]) : 0;
      } catch (NumberFormatException e) {
        throw new InvalidDataException("cannot parse forest: " + s);
      }
      rowIds.add(rowId);
      depths.add(depth);
      rows.put(rowId, SimpleRow.create(rowId, itemId, semantics, itemResolver));
    }
    ArrayForest forest = new ArrayForest(rowIds, depths);
    // Problems in the row and depth sequence are reported by the forest's diagnostics and rethrown
    // as InvalidDataException.
    String error = forest.getDiagnostics();
    if (error != null) {
      throw new InvalidDataException(error);
    }
    return ImmutableItemForest.of(forest, rows);
  }

  private static ItemIdentity parseItemId(String source) throws InvalidDataException {
    try {
      String decoded = StructureUtil.decodeURL(source);
      // Decoded text with no slash is read as a numeric issue id, and anything containing a slash
      // goes to ItemIdentity.parse.
      if (decoded.indexOf('/') < 0) {
        // decoded not a string id? Decode as issue id
        return ItemIdentity.longId("com.almworks.jira.structure:type-issue", Long.parseLong(decoded));
      } else {
        return ItemIdentity.parse(decoded);
      }
    } catch (ParseException e) {
      throw new InvalidDataException("cannot parse item identity " + source);
    }
  }
}
