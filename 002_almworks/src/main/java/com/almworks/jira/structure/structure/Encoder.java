package com.almworks.jira.structure.structure;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The text forms in which forests, row lists and forest changes are stored in the database:
 * <ul>
 *   <li>a row list: row ids separated by commas ("" for none);</li>
 *   <li>a forest: row:depth pairs in forest order, separated by commas ("10:0,11:1");</li>
 *   <li>a forest change: its kind and fields separated by semicolons: "add;under;after;forest",
 *   "move;under;after;rows", "remove;rows", "reorder;under;children".</li>
 * </ul>
 */
public class Encoder {
  private static final String ADD = "add";
  private static final String MOVE = "move";
  private static final String REMOVE = "remove";
  private static final String REORDER = "reorder";

  @Nullable
  public static String encodeLongList(@Nullable LongList list) {
    // A null list encodes as null, not as "", because "" already stands for an empty list.
    if (list == null) return null;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < list.size(); i++) {
      if (i > 0) sb.append(',');
      sb.append(list.get(i));
    }
    return sb.toString();
  }

  @NotNull
  public static LongList decodeLongList(@NotNull String text) throws IOException {
    LongArray r = new LongArray();
    // Java splits "" into one empty field, which parseLong rejects, so empty text has to be taken
    // as an empty list here.
    if (text.isEmpty()) return r;
    try {
      // Spaces around entries are allowed ("1, 2" gives 1 and 2). An empty entry such as "1,,2"
      // fails. Java's split drops trailing empty fields, so "1,2," reads as 1 and 2.
      for (String s : text.split(",")) r.add(Long.parseLong(s.trim()));
    } catch (NumberFormatException e) {
      throw new IOException("bad row list: " + text, e);
    }
    return r;
  }

  @NotNull
  public static String encodeForest(@NotNull Forest forest) {
    LongList rows = forest.getRows();
    IntList depths = forest.getDepths();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < rows.size(); i++) {
      if (i > 0) sb.append(',');
      sb.append(rows.get(i)).append(':').append(depths.get(i));
    }
    return sb.toString();
  }

  @NotNull
  public static Forest decodeForest(@NotNull String text) throws IOException {
    LongArray rows = new LongArray();
    IntArray depths = new IntArray();
    if (!text.isEmpty()) {
      try {
        for (String s : text.split(",")) {
          int colon = s.indexOf(':');
          // This IOException is not caught by the NumberFormatException handler below, so it
          // leaves with only the bad entry in its message.
          if (colon < 0) throw new IOException("bad forest entry " + s);
          rows.add(Long.parseLong(s.substring(0, colon).trim()));
          // The depth is everything after the first colon, so "10:1:2" fails on parsing "1:2".
          depths.add(Integer.parseInt(s.substring(colon + 1).trim()));
        }
      } catch (NumberFormatException e) {
        throw new IOException("bad forest: " + text, e);
      }
    }
    return new ArrayForest(rows, depths, true);
  }

  @NotNull
  public static String encodeForestChange(@NotNull ForestChange change) {
    if (change instanceof ForestChange.Add) {
      ForestChange.Add add = (ForestChange.Add) change;
      // The forest text holds commas and colons but never a semicolon, so decoding still splits
      // this into exactly four fields.
      return ADD + ';' + add.getUnder() + ';' + add.getAfter() + ';' + encodeForest(add.getAddedForest());
    } else if (change instanceof ForestChange.Move) {
      ForestChange.Move move = (ForestChange.Move) change;
      return MOVE + ';' + move.getUnder() + ';' + move.getAfter() + ';' + encodeLongList(move.getMovedRows());
    } else if (change instanceof ForestChange.Remove) {
      return REMOVE + ';' + encodeLongList(((ForestChange.Remove) change).getRemovedRows());
    } else if (change instanceof ForestChange.Reorder) {
      ForestChange.Reorder reorder = (ForestChange.Reorder) change;
      return REORDER + ';' + reorder.getUnder() + ';' + encodeLongList(reorder.getChildren());
    }
    throw new IllegalArgumentException("unknown forest change " + change);
  }

  @NotNull
  public static ForestChange decodeForestChange(@Nullable String text) throws IOException {
    if (text == null) throw new IOException("no forest change");
    // The limit of -1 keeps trailing empty fields: "remove;" gives two fields with an empty row
    // list, which then decodes as no rows.
    String[] parts = text.split(";", -1);
    try {
      // Split always returns at least one element, so parts[0] exists even for "".
      switch (parts[0]) {
      case ADD:
        // A wrong field count breaks out of the switch and reaches the IOException at the end, as
        // an unknown kind does.
        if (parts.length != 4) break;
        // Unlike row lists, the under and after fields are not trimmed, so any surrounding space
        // makes them fail.
        return ForestChange.add(Long.parseLong(parts[1]), Long.parseLong(parts[2]), decodeForest(parts[3]));
      case MOVE:
        if (parts.length != 4) break;
        return ForestChange.move(Long.parseLong(parts[1]), Long.parseLong(parts[2]), decodeLongList(parts[3]));
      case REMOVE:
        if (parts.length != 2) break;
        return ForestChange.remove(decodeLongList(parts[1]));
      case REORDER:
        if (parts.length != 3) break;
        return ForestChange.reorder(Long.parseLong(parts[1]), decodeLongList(parts[2]));
      default:
        break;
      }
    } catch (NumberFormatException e) {
      throw new IOException("bad forest change: " + text, e);
    }
    throw new IOException("bad forest change: " + text);
  }
}
