package com.almworks.jira.structure.savedcolumn;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The reference of a view column to the saved column it was made from, kept in the column's parameters under
 * "savedColumn" as "source:id", or "source:id:modified" once the view's column was changed from the saved one.
 */
public final class DecomposedColumnId {
  public static final String PARAMETER = "savedColumn";
  private static final String MODIFIED = "modified";

  private final String mySourceId;
  private final long myColumnId;
  private final boolean myModified;

  public DecomposedColumnId(@NotNull String sourceId, long columnId, boolean modified) {
    mySourceId = sourceId;
    myColumnId = columnId;
    myModified = modified;
  }

  @NotNull
  public static String toString(@NotNull String sourceId, long columnId, boolean modified) {
    // E.g. source "s", id 42: "s:42", or "s:42:modified" once the column is modified.
    return sourceId + ":" + columnId + (modified ? ":" + MODIFIED : "");
  }

  /**
   * The reference in the parameters, or null if there is none or it can't be read.
   */
  @Nullable
  public static DecomposedColumnId extractColumnId(@Nullable Map<String, Object> parameters) {
    Object value = parameters == null ? null : parameters.get(PARAMETER);
    if (!(value instanceof String)) return null;
    // A source id that contains ":" splits into extra parts, so its reference is rejected below.
    String[] parts = ((String) value).split(":");
    // split drops trailing empty parts, so "s:" gives one part and is rejected; "s::modified"
    // fails to parse the empty id below.
    if (parts.length < 2 || parts.length > 3 || parts[0].isEmpty()) return null;
    if (parts.length == 3 && !MODIFIED.equals(parts[2])) return null;
    try {
      // Long.parseLong accepts a sign, so "s:-5" is read as id -5.
      return new DecomposedColumnId(parts[0], Long.parseLong(parts[1]), parts.length == 3);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * The parameters without the reference.
   */
  @NotNull
  public static Map<String, Object> excludeColumnId(@Nullable Map<String, Object> parameters) {
    // Always a new map, so the caller's map is left unchanged; the other entries keep their order.
    Map<String, Object> r = parameters == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parameters);
    r.remove(PARAMETER);
    return r;
  }

  /**
   * The parameters with the reference set to this id.
   */
  @NotNull
  public static Map<String, Object> extendWithColumnId(@NotNull DecomposedColumnId id, @Nullable Map<String, Object> parameters) {
    Map<String, Object> r = parameters == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parameters);
    // Replaces any reference that was already there.
    r.put(PARAMETER, id.toString());
    return r;
  }

  @NotNull
  public String getSourceId() {
    return mySourceId;
  }

  public long getColumnId() {
    return myColumnId;
  }

  public boolean isModified() {
    return myModified;
  }

  @NotNull
  public DecomposedColumnId modified(boolean modified) {
    // Returns this when nothing changes; the fields are final, so both holders see the same
    // values.
    return modified == myModified ? this : new DecomposedColumnId(mySourceId, myColumnId, modified);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof DecomposedColumnId)) return false;
    DecomposedColumnId that = (DecomposedColumnId) o;
    // "s:1" and "s:1:modified" are different ids.
    return myColumnId == that.myColumnId && myModified == that.myModified && mySourceId.equals(that.mySourceId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mySourceId, myColumnId, myModified);
  }

  @Override
  public String toString() {
    return toString(mySourceId, myColumnId, myModified);
  }
}
