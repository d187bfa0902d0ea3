package com.almworks.jira.structure.forest.gfs;

import com.almworks.jira.structure.forest.action.DomainAction;

import org.jetbrains.annotations.NotNull;

/**
 * Different actions that are available for a generated item.
 * These actions can be communicated to the UI so that respective commands
 * could be offered.
 *
 * The "block" option (deprecated) carries the reason why the row should not be modified.
 */
public final class ActionOptions {
  @Deprecated
  public final String blockReason;
  public final DomainAction primary;
  public final DomainAction secondary;
  @Deprecated
  public final DomainAction optional;

  /**
   * Any combination of fields may be null; the factories below fill at most the block reason or
   * the action slots, never both.
   */
  public ActionOptions(String blockReason, DomainAction primary, DomainAction secondary, DomainAction optional) {
    this.blockReason = blockReason;
    this.primary = primary;
    this.secondary = secondary;
    this.optional = optional;
  }

  @Deprecated
  public static ActionOptions block(@NotNull String reason) {
    return new ActionOptions(reason, null, null, null);
  }

  /**
   * No reason and no actions: the row offers no commands and is not marked as blocked.
   */
  public static ActionOptions none() {
    return new ActionOptions(null, null, null, null);
  }

  public static ActionOptions primary(DomainAction primary) {
    return new ActionOptions(null, primary, null, null);
  }

  public static ActionOptions secondary(DomainAction secondary) {
    return new ActionOptions(null, null, secondary, null);
  }

  @Deprecated
  public static ActionOptions optional(DomainAction optional) {
    return new ActionOptions(null, null, null, optional);
  }

  /**
   * Either argument may be null, so this also covers the single-action cases.
   */
  public static ActionOptions options(DomainAction primary, DomainAction secondary) {
    return new ActionOptions(null, primary, secondary, null);
  }

  @Override
  public String toString() {
    // When a block reason is set it alone is printed and the actions are ignored; otherwise absent
    // actions print as "null", e.g. "null/X/null" for secondary(X).
    return blockReason != null ? blockReason : String.valueOf(primary) + "/" + String.valueOf(secondary) + "/" + String.valueOf(optional);
  }
}
