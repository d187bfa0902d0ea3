package com.almworks.jira.structure.api2g.item;

/**
 * Identities of things that are not items in forests but that values may depend on (and so are tracked for
 * changes).
 */
public class AuxiliaryIdentities {
  /**
   * Item type key shared by all auxiliary identities, so they never equal an identity of a core
   * type.
   */
  public static final String AUXILIARY_TYPE = "com.almworks.jira.structure:type-auxiliary";

  /** Stands for all remote issue links: any change of them affects values that read them. */
  public static final ItemIdentity ALL_REMOTE_ISSUE_LINKS = ItemIdentity.stringId(AUXILIARY_TYPE, "remote-issue-links");
}
