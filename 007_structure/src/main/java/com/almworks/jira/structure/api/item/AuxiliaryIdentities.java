package com.almworks.jira.structure.api.item;

import org.jetbrains.annotations.NotNull;

/**
 * Identities of things that are not items in forests but that values may depend on (and so are tracked for
 * changes): permissions, remote links, add-on data.
 */
public class AuxiliaryIdentities {
  /**
   * All auxiliary identities share this type and differ only by the prefixed string ID.
   */
  public static final String AUXILIARY_TYPE = "com.almworks.jira.structure:type-auxiliary";

  /** Stands for all remote issue links: any change of them affects values that read them. */
  public static final ItemIdentity ALL_REMOTE_ISSUE_LINKS = ItemIdentity.stringId(AUXILIARY_TYPE, "remote-issue-links");

  @NotNull
  public static ItemIdentity globalPermission(@NotNull String permissionKey) {
    // The prefix keeps kinds apart: the same key X gives "global-permission:X" here and
    // "project-permission:X" below, which are different identities.
    return ItemIdentity.stringId(AUXILIARY_TYPE, "global-permission:" + permissionKey);
  }

  @NotNull
  public static ItemIdentity projectPermission(@NotNull String permissionKey) {
    return ItemIdentity.stringId(AUXILIARY_TYPE, "project-permission:" + permissionKey);
  }

  @NotNull
  public static ItemIdentity tempoTeamPermissions(@NotNull String teamId) {
    return ItemIdentity.stringId(AUXILIARY_TYPE, "tempo-team-permissions:" + teamId);
  }

  @NotNull
  public static ItemIdentity tempoWorkAttribute(@NotNull String workAttributeId) {
    return ItemIdentity.stringId(AUXILIARY_TYPE, "tempo-work-attribute:" + workAttributeId);
  }
}
