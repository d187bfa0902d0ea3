/*
 * Static helpers for the compact text formats used in REST payloads, and for parsing permission
 * levels. Forest rows, id lists and error maps are joined with commas. Parent chains become
 * dot-prefixed paths, and sorted ids are delta-encoded. parsePermissionLevel() and
 * throwUnknownValue() produce the InvalidDataException messages that RestPermissionRule relies on.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.almworks.integers.IntList;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongListIterator;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Functions;
import com.google.common.collect.Iterators;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class TransferFormat {
  /**
   * Emits one row:depth pair per forest position in order. For example, rows 10 and 11 at depths 0
   * and 1 give "10:0,11:1". The helper argument is not used.
   */
  public static String toFormula(Forest forest, StructurePluginHelper helper) {
    StringBuilder r = new StringBuilder();
    LongList rows = forest.getRows();
    IntList depths = forest.getDepths();
    for (int i = 0; i < forest.size(); i++) {
      if (r.length() > 0)
        r.append(',');
      r.append(rows.get(i)).append(':').append(depths.get(i));
    }
    return r.toString();
  }

  public static String toFormula(LongList list) {
    // A null list gives "", the same as an empty one.
    if (list == null)
      return "";
    StringBuilder r = new StringBuilder();
    LongListIterator iterator = list.iterator();
    while (iterator.hasNext()) {
      LongIterator it = iterator.next();
      if (r.length() > 0)
        r.append(',');
      r.append(it.value());
    }
    return r.toString();
  }

  /**
   * Each entry becomes key:value, in the map's iteration order. For example, {5=2} gives "5:2"; a
   * null or empty map gives "".
   */
  public static String formatErrors(Map<Long, Integer> errors) {
    if (errors == null || errors.isEmpty())
      return "";
    StringBuilder b = new StringBuilder();
    for (Map.Entry<Long, Integer> e : errors.entrySet()) {
      if (b.length() > 0)
        b.append(',');
      b.append(e.getKey()).append(':').append(e.getValue());
    }
    return b.toString();
  }

  /**
   * Walks from the row's index up through parent indices, inserting each id with a leading dot at
   * the front. With 7 under 5, for example, the steps are ".7" and then ".5.7". An absent row
   * gives "".
   */
  public static String buildRootPath(Forest forest, long root) {
    int k = forest.indexOf(root);
    if (k < 0)
      return "";
    StringBuilder sb = new StringBuilder();
    LongList rows = forest.getRows();
    for (; k >= 0; k = forest.getParentIndex(k))
      sb.insert(0, rows.get(k)).insert(0, '.');
    return sb.toString();
  }

  /**
   * Writes the first id, then each gap to the next id as +diff. For example, [100, 103, 110]
   * becomes "100+3+7". The input must be ascending; this is checked only by an assert, which runs
   * when assertions are enabled.
   */
  public static String encodeSortedIdsArray(LongList ids) {
    if (ids == null || ids.isEmpty())
      return "";
    // Capacity of four characters per id is only an initial guess; StringBuilder grows as needed.
    StringBuilder b = new StringBuilder(ids.size() * 4);
    long id = ids.get(0);
    b.append(id);
    for (int size = ids.size(), i = 1; i < size; i++) {
      long next = ids.get(i);
      long diff = next - id;
      assert diff >= 0 : i + " " + id + " " + next;
      b.append('+').append(diff);
      id = next;
    }
    return b.toString();
  }

  @Nullable
  public static PermissionLevel parsePermissionLevel(@Nullable String sLevel) throws InvalidDataException {
    // Null means no level was given and is returned as null, not treated as an error.
    if (sLevel == null)
      return null;
    // Compares against each level's toString() ignoring case, which is also the form listed in the
    // error message.
    for (PermissionLevel level : PermissionLevel.values())
      if (level.toString().equalsIgnoreCase(sLevel))
        return level;
    return throwUnknownValue("level", sLevel, Iterators.toArray(Iterators.transform(Iterators.forArray(
      PermissionLevel.values()), Functions.toStringFunction()), String.class));
  }

  /**
   * Never returns normally; the generic return type lets callers write "return
   * throwUnknownValue(...)" from any method.
   */
  public static <T> T throwUnknownValue(String field, String unknownValue, String ... variants) throws InvalidDataException {
    throw new InvalidDataException("Unknown " + field + " '" + unknownValue + "'. Known values for " + field + ": " + StringUtils.join(variants, ","));
  }

  public static PermissionLevel getSearchPermissionLevel(String permission) throws InvalidDataException {
    final PermissionLevel requestedLevel = parsePermissionLevel(permission);
    // A level that PermissionLevel.VIEW.includes() accepts is raised to VIEW; any other requested
    // level is used as given.
    final PermissionLevel searchLevel = PermissionLevel.VIEW.includes(requestedLevel)? PermissionLevel.VIEW : requestedLevel;
    return searchLevel;
  }

  public static boolean userMatches(ApplicationUser user, PermissionSubject subject) {
    // A null subject matches no user.
    return subject != null && subject.matches(user);
  }
}
