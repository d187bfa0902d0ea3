/*
 * Encodes forests, id lists, error maps and forest updates as compact separator-delimited strings,
 * and parses permission levels from text. Every method is static, and the logger is the only
 * shared state.
 */
package com.almworks.jira.structure.rest.data;

import com.almworks.integers.IntList;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.forest.ForestOp;
import com.almworks.jira.structure.api.forest.ForestUpdate;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.ForestOpPeer;
import com.atlassian.crowd.embedded.api.User;
import com.google.common.base.Functions;
import com.google.common.collect.Iterators;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferFormat {
  private static final Logger logger = LoggerFactory.getLogger(TransferFormat.class);

  /**
   * Emits one issue:depth pair per row in forest order, so issues 10 and 11 at depths 0 and 1 give
   * "10:0,11:1".
   */
  public static String toFormula(Forest forest, StructurePluginHelper helper) {
    StringBuilder r = new StringBuilder();
    LongList issues = forest.getIssues();
    IntList depths = forest.getDepths();
    for (int i = 0; i < forest.size(); i++) {
      if (r.length() > 0)
        r.append(',');
      r.append(issues.get(i)).append(':').append(depths.get(i));
    }
    return r.toString();
  }

  /**
   * A null list gives an empty string, as does an empty one.
   */
  public static String toFormula(LongList list) {
    if (list == null) {
      return "";
    }
    StringBuilder r = new StringBuilder();
    for (LongIterator it : list) {
      if (r.length() > 0)
        r.append(',');
      r.append(it.value());
    }
    return r.toString();
  }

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
   * Walks from the root's row up through parent indices and prepends each issue with a leading
   * dot, so issue 7 under issue 3 gives ".3.7". The walk stops once the index is negative, and an
   * issue not in the forest gives an empty string.
   */
  public static String buildRootPath(Forest forest, long root) {
    int k = forest.indexOf(root);
    if (k < 0)
      return "";
    StringBuilder sb = new StringBuilder();
    LongList issues = forest.getIssues();
    for (; k >= 0; k = forest.getParentIndex(k)) {
      sb.insert(0, issues.get(k));
      sb.insert(0, '.');
    }
    return sb.toString();
  }

  /**
   * Ops are separated by '|'. A null op adds nothing after its separator, which can leave an empty
   * segment. An op that ForestOpPeer rejects with IllegalArgumentException is logged rather than
   * failing the whole update.
   */
  public static String toUpdateFormula(ForestUpdate.Incremental update, StructurePluginHelper helper) {
    StringBuilder r = new StringBuilder();
    for (ForestOp op : update.getUpdates()) {
      if (r.length() > 0)
        r.append('|');
      encodeOp(op, helper, r);
    }
    return r.toString();
  }

  private static void encodeOp(ForestOp op, StructurePluginHelper helper, StringBuilder r) {
    try {
      if (op == null)
        return;
      ForestOpPeer.create(op).encode(r, helper);
    } catch (IllegalArgumentException e) {
      logger.error("unknown op " + op);
    }
  }

  /**
   * Delta-encodes ascending ids: the first id is written in full, then each gap follows a '+', so
   * 5, 8, 8, 20 becomes "5+3+0+12". Callers must pass sorted ids, because the assert checks this
   * only when assertions are enabled.
   */
  public static String encodeSortedIdsArray(LongList ids) {
    if (ids == null || ids.isEmpty())
      return "";
    StringBuilder b = new StringBuilder(ids.size() * 4);
    long id;
    id = ids.get(0);
    b.append(id);
    int size = ids.size();
    for (int i = 1; i < size; i++) {
      long next = ids.get(i);
      long diff = next - id;
      assert diff >= 0 : i + " " + id + " " + next;
      b.append('+').append(diff);
      id = next;
    }
    return b.toString();
  }

  /**
   * Matches level names case-insensitively and returns null for a null input. An unknown name
   * throws with a list of all level names.
   */
  @Nullable
  public static PermissionLevel parsePermissionLevel(@Nullable String sLevel) throws InvalidDataException {
    if (sLevel == null) return null;
    for (PermissionLevel level : PermissionLevel.values()) {
      if (level.toString().equalsIgnoreCase(sLevel))
        return level;
    }
    return throwUnknownValue("level", sLevel,
      Iterators.toArray(Iterators.transform(Iterators.forArray(PermissionLevel.values()), Functions.toStringFunction()), String.class));
  }

  /**
   * Always throws. The generic return type lets callers write "return throwUnknownValue(...)" in a
   * method of any return type.
   */
  public static <T> T throwUnknownValue(String field, String unknownValue, String... variants) throws InvalidDataException {
    throw new InvalidDataException(
      "Unknown " + field + " '" + unknownValue + "'." +
        " Known values for " + field + ": " + StringUtils.join(variants, ","));
  }

  /**
   * Requested levels that VIEW includes are replaced by VIEW; others are returned as parsed.
   */
  public static PermissionLevel getSearchPermissionLevel(String permission) throws InvalidDataException {
    PermissionLevel requestedLevel = TransferFormat.parsePermissionLevel(permission);
    return PermissionLevel.VIEW.includes(requestedLevel) ? PermissionLevel.VIEW : requestedLevel;
  }

  /**
   * A null subject never matches.
   */
  public static boolean userMatches(User user, PermissionSubject subject) {
    return subject != null && subject.matches(user);
  }
}
