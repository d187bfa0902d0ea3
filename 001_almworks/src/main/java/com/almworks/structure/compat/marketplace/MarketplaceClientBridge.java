package com.almworks.structure.compat.marketplace;

import com.atlassian.marketplace.client.MpacException;

/**
 * Asks the marketplace about newer versions of a plug-in, through whichever marketplace client the
 * host carries.
 */
public interface MarketplaceClientBridge {
  /**
   * Whether the marketplace has a server version of the plug-in newer than the given one that fits
   * the host build.
   */
  boolean isPluginUpdateAvailable(String pluginKey, String pluginVersion, int jiraBuildNumber) throws MpacException;
}
