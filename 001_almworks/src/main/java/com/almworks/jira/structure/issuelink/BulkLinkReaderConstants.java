/*
 * Holds the dark-feature key that chooses the link manager for bulk link reading;
 * shouldUseLinkManager reads it with a default of true.
 */
package com.almworks.jira.structure.issuelink;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;

public class BulkLinkReaderConstants {
  public static final String USE_LINK_MANAGER = "structure.links.bulkReader.useLinkManager";

  public static final boolean shouldUseLinkManager() {
    return DarkFeatures.getBoolean(USE_LINK_MANAGER, true);
  }

  private BulkLinkReaderConstants() {
  }
}
