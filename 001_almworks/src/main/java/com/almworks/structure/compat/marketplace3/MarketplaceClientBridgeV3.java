/*
 * Answers whether the Marketplace lists a newer server build of a plugin that fits a given Jira
 * build. The public check asks the private builder for a version query, then sends that query
 * through the client's addons API and judges the result only by whether it is empty.
 */
package com.almworks.structure.compat.marketplace3;

import com.almworks.structure.compat.marketplace.MarketplaceClientBridge;
import com.atlassian.marketplace.client.MarketplaceClient;
import com.atlassian.marketplace.client.MpacException;
import com.atlassian.marketplace.client.api.AddonVersionsQuery;
import com.atlassian.marketplace.client.api.ApplicationKey;
import com.atlassian.marketplace.client.api.HostingType;
import com.atlassian.marketplace.client.api.QueryBounds;

import java.util.Optional;

public class MarketplaceClientBridgeV3 implements MarketplaceClientBridge {
  /**
   * Client supplied at construction; every update check goes through its addons API.
   */
  private final MarketplaceClient myMarketplaceClient;

  public MarketplaceClientBridgeV3(MarketplaceClient marketplaceClient) {
    myMarketplaceClient = marketplaceClient;
  }

  @Override
  public boolean isPluginUpdateAvailable(String pluginKey, String pluginVersion, int jiraBuildNumber) throws MpacException {
    AddonVersionsQuery query = createQuery(pluginVersion, jiraBuildNumber);
    // The query is capped at one result, so the list has zero or one entries: for example,
    // installed 1.2 with a compatible 1.3 published gives size 1 and true. An MpacException from
    // the client reaches the caller rather than becoming false.
    return myMarketplaceClient.addons().getVersions(pluginKey, query).size() > 0;
  }

  // Looks for at most one server version newer than the given one that is compatible with the Jira build
  private AddonVersionsQuery createQuery(String pluginVersion, int jiraBuildNumber) {
    return AddonVersionsQuery.builder()
            .hosting(Optional.of(HostingType.SERVER))
            .application(Optional.of(ApplicationKey.JIRA))
            .appBuildNumber(Optional.of(jiraBuildNumber))
            .bounds(QueryBounds.limit(Optional.of(1)))
            .afterVersion(Optional.of(pluginVersion)).build();
  }
}
