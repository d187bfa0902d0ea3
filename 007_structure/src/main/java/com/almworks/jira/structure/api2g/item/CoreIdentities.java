package com.almworks.jira.structure.api2g.item;

import com.almworks.jira.structure.api.item.CoreItemTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Factory methods and type checks for the identities of the core item types (the item type keys are those of
 * {@link CoreItemTypes}).
 */
public class CoreIdentities {
  /** Placeholder identities of items that are being created and have no ID yet. */
  public static final ItemIdentity NEW_ISSUE = ItemIdentity.longId(CoreItemTypes.ISSUE, -1);
  /**
   * Because the id is -1, generator(-1) equals this constant, and so does issue(-1) for NEW_ISSUE.
   */
  public static final ItemIdentity NEW_GENERATOR = ItemIdentity.longId(CoreItemTypes.GENERATOR, -1);

  @NotNull
  public static ItemIdentity issue(long id) {
    return ItemIdentity.longId(CoreItemTypes.ISSUE, id);
  }

  @NotNull
  public static ItemIdentity project(long id) {
    return ItemIdentity.longId(CoreItemTypes.PROJECT, id);
  }

  @NotNull
  public static ItemIdentity version(long id) {
    return ItemIdentity.longId(CoreItemTypes.VERSION, id);
  }

  @NotNull
  public static ItemIdentity option(long id) {
    return ItemIdentity.longId(CoreItemTypes.CF_OPTION, id);
  }

  @NotNull
  public static ItemIdentity sprint(long id) {
    return ItemIdentity.longId(CoreItemTypes.SPRINT, id);
  }

  @NotNull
  public static ItemIdentity structure(long id) {
    return ItemIdentity.longId(CoreItemTypes.STRUCTURE, id);
  }

  @NotNull
  public static ItemIdentity generator(long id) {
    return ItemIdentity.longId(CoreItemTypes.GENERATOR, id);
  }

  @NotNull
  public static ItemIdentity loopMarker(long id) {
    return ItemIdentity.longId(CoreItemTypes.LOOP_MARKER, id);
  }

  /**
   * String ids, unlike the numeric ones above, so these identities are never equal to a long-id
   * identity of the same type.
   */
  @NotNull
  public static ItemIdentity user(@NotNull String id) {
    return ItemIdentity.stringId(CoreItemTypes.USER, id);
  }

  @NotNull
  public static ItemIdentity group(@NotNull String id) {
    return ItemIdentity.stringId(CoreItemTypes.GROUP, id);
  }

  /**
   * All the type checks accept null and return false for it. They compare only the item type and
   * never look at the id.
   */
  public static boolean isIssue(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.ISSUE.equals(itemId.getItemType());
  }

  public static boolean isProject(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.PROJECT.equals(itemId.getItemType());
  }

  /**
   * The PROJECT_COMPONENT key is checked here, though this class has no factory method for that
   * type.
   */
  public static boolean isComponent(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.PROJECT_COMPONENT.equals(itemId.getItemType());
  }

  public static boolean isVersion(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.VERSION.equals(itemId.getItemType());
  }

  public static boolean isGenerator(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.GENERATOR.equals(itemId.getItemType());
  }

  public static boolean isLoopMarker(@Nullable ItemIdentity itemId) {
    return itemId != null && CoreItemTypes.LOOP_MARKER.equals(itemId.getItemType());
  }
}
