package com.almworks.structure.commons.issuelink;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;

public class BulkLinkReaderConstants {
  /**
   * Feature flag telling whether bulk link reading should use the link manager
   */
   public static final String USE_LINK_MANAGER = "structure.links.bulkReader.useLinkManager";

   /**
    * Defaults to true, so the link manager is used unless this feature is explicitly turned off.
    */
   public static final boolean shouldUseLinkManager() {
       return DarkFeatures.getBoolean(USE_LINK_MANAGER, true);
   }

   private BulkLinkReaderConstants() {
   }
}
