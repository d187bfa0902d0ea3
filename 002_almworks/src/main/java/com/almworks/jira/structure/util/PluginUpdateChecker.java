/*
 * Answers whether the Atlassian Marketplace lists a newer version of an installed plugin that fits
 * this Jira build. The answer for each plugin key is cached. isUpdateAvailable reads through the
 * cache. On a miss, PluginUpdatesLoader looks up the installed version and asks the Marketplace
 * client for at most one server-hosted Jira version after it. clearCaches empties the cache, so
 * the next call queries again.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.marketplace.client.MarketplaceClient;
import com.atlassian.marketplace.client.MarketplaceClientFactory;
import com.atlassian.marketplace.client.MpacException;
import com.atlassian.marketplace.client.api.AddonVersionsQuery;
import com.atlassian.marketplace.client.api.ApplicationKey;
import com.atlassian.marketplace.client.api.HostingType;
import com.atlassian.marketplace.client.api.QueryBounds;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginUpdateChecker implements CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(PluginUpdateChecker.class);

  private final MarketplaceClient myMarketplaceClient;
  private final Cache<String, Boolean> myUpdatesCache;
  /**
   * Read once at construction and used in every Marketplace query.
   */
  private final int myAppBuildNumber;

  public PluginUpdateChecker(BuildUtilsInfo buildUtilsInfo, SyncToolsFactory syncToolsFactory) {
    myMarketplaceClient = MarketplaceClientFactory.createMarketplaceClient();
    // Entries expire according to the slowly-expiring settings named by this key. Until then, or
    // until clearCaches, a cached answer is reused.
    myUpdatesCache = syncToolsFactory.getCache("pluginUpdates", CommonCacheSettings.slowlyExpiring("structure.pluginUpdates.cache.timeout"),
      new PluginUpdatesLoader());
    myAppBuildNumber = buildUtilsInfo.getApplicationBuildNumber();
  }

  /**
   * Checks the Atlassian Marketplace to see if there is a later version of this plugin available.
   *
   * @param pluginKey plugin key
   * @return true if newer versions of the plugin were found on the Marketplace, false otherwise
   */
  public boolean isUpdateAvailable(String pluginKey) {
    try {
      // A miss calls PluginUpdatesLoader.load. A load failure surfaced as LoadException is logged
      // and reported as false without caching anything here.
      return myUpdatesCache.get(pluginKey);
    } catch (Cache.LoadException e) {
      logger.warn("Failed to check updates for '{}'", pluginKey, e);
    }
    return false;
  }

  @Override
  public void clearCaches() {
    myUpdatesCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    /* Caches are not user-specific */
  }

  private class PluginUpdatesLoader implements Cache.Loader<String, Boolean> {
    @NotNull
    @Override
    public Boolean load(@NotNull String pluginKey) throws Exception {
      try {
        // When no version is found for the key, the loader answers false without contacting the
        // Marketplace.
        String pluginVersion = CommonUtil.getPluginVersion(pluginKey);
        if (pluginVersion != null) {
          AddonVersionsQuery query = createVersionsQuery(pluginVersion, myAppBuildNumber);
          // The query asks for at most one version newer than the installed one, so any result at
          // all means an update exists.
          return myMarketplaceClient.addons()
            .getVersions(pluginKey, query).size() > 0;
        }
      } catch (MpacException e) {
        // A Marketplace error becomes a normal false result, which is then cached like any other
        // answer until it expires.
        logger.warn("Failed to check '{}' updates on the Atlassian Marketplace", pluginKey, e);
      }
      return false;
    }

    private AddonVersionsQuery createVersionsQuery(String pluginVersion, int jiraBuildNumber) {
      return AddonVersionsQuery.builder()
        .hosting(Optional.of(HostingType.SERVER))
        .application(Optional.of(ApplicationKey.JIRA))
        .appBuildNumber(Optional.of(jiraBuildNumber))
        .bounds(QueryBounds.limit(Optional.of(1)))
        .afterVersion(Optional.of(pluginVersion))
        .build();
    }
  }
}
