package com.almworks.jira.structure.backup;

import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers shared by the backup writer, the readers and the restore code: the element names of the
 * rows' items ({@code <issue id=..>}, {@code <folder id=..>}, ...; any other item is an
 * {@code <item itemId=..>}), error texts.
 */
public class BackupUtil {
  /**
   * The two maps are kept as inverses: every tag has one type and every type one tag.
   */
  private static final Map<String, String> TYPE_BY_TAG = new HashMap<>();
  private static final Map<String, String> TAG_BY_TYPE = new HashMap<>();

  static {
    tag("issue", CoreItemTypes.ISSUE);
    tag("generator", CoreItemTypes.GENERATOR);
    tag("effector", CoreItemTypes.EFFECTOR);
    tag("folder", CoreItemTypes.FOLDER);
    tag("project", CoreItemTypes.PROJECT);
    tag("component", CoreItemTypes.PROJECT_COMPONENT);
    tag("version", CoreItemTypes.VERSION);
  }

  /**
   * Tag names and types must each be unique; a repeat would overwrite one map's entry and leave
   * the maps disagreeing.
   */
  private static void tag(String tagName, String itemType) {
    TYPE_BY_TAG.put(tagName, itemType);
    TAG_BY_TYPE.put(itemType, tagName);
  }

  /** Supplies a fresh map per missing key for LongObjDefaultMap. */
  static final Supplier<LongLongHppcOpenHashMap> LONG_LONG_MAP_CREATOR = LongLongHppcOpenHashMap::new;

  /** Whether the element is a row of the forest: one of the item types' elements or {@code item}. */
  public static boolean isItemTagName(@Nullable CharSequence tagName) {
    if (tagName == null) return false;
    String name = tagName.toString();
    // "item" is not in TYPE_BY_TAG, so it is checked on its own.
    return "item".equals(name) || TYPE_BY_TAG.containsKey(name);
  }

  /** The item type of an element that holds a long id, e.g. {@code issue}; null for {@code item} and others. */
  @Nullable
  public static String getTypeForTagName(@Nullable CharSequence tagName) {
    return tagName == null ? null : TYPE_BY_TAG.get(tagName.toString());
  }

  /** The element an item is written in: its type's element when it has one, else {@code item}. */
  @NotNull
  public static String getTagNameForId(@NotNull ItemIdentity itemId) {
    String tagName = TAG_BY_TYPE.get(itemId.getItemType());
    // A type with no element of its own is written as "item".
    return tagName != null ? tagName : "item";
  }

  /**
   * Example: "Failed; java.io.IOException: x; java.lang.Exception: y", with the cause part left
   * out when there is none.
   */
  public static String errorMessage(String msg, @NotNull Throwable throwable) {
    // Only the direct cause is appended; deeper causes are left out.
    Throwable cause = throwable.getCause();
    return msg + "; " + throwable + (cause == null ? "" : "; " + cause);
  }

  /** A map whose get makes and keeps a value for a missing key. */
  static class LongObjDefaultMap<T> extends LongObjHppcOpenHashMap<T> {
    private final Supplier<T> myDefaultCreator;

    LongObjDefaultMap(Supplier<T> defaultCreator) {
      myDefaultCreator = defaultCreator;
    }

    /**
     * A get on a missing key stores the new value, so reading grows the map.
     */
    @Override
    public T get(long key) {
      T res;
      if (containsKey(key)) {
        // lget is called right after containsKey, with no other call to the map between them.
        res = lget();
      } else {
        res = myDefaultCreator.get();
        put(key, res);
      }
      return res;
    }
  }
}
