/*
 * Keeps the set of blocked license serials as one space-separated string in the property service,
 * and reads it through a non-expiring cache that holds a single entry. Reads go through
 * getBlockedSerials, which falls back to an empty set when loading fails. setLicenseBlocked builds
 * a changed copy of the set, writes it back and then invalidates the cache, so the next read
 * reloads the stored value.
 */
package com.almworks.jira.structure.appsupport;

import com.almworks.jira.structure.api.extension.license.AppSupportStoreReader;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps blocked app support licenses.
 */
public class AppSupportStore implements AppSupportStoreReader, CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(AppSupportStore.class);

  /**
   * Serves both as the property key and as the only key ever used in the cache.
   */
  private final static String BLOCKED_SERIALS = "appSupport.blockedSerials";


  private final PropertyService myPropertyService;

  private final Cache<String, Set<String>> myBlockedSerialsCache;

  public AppSupportStore(PropertyService propertyService,
                         SyncToolsFactory syncToolsFactory)
  {
    myPropertyService = propertyService;
    myBlockedSerialsCache = syncToolsFactory.getNonExpiringCache(BLOCKED_SERIALS, new LicensesIO());
  }

  private Set<String> getBlockedSerials() {
    Set<String> s;
    try {
      s = myBlockedSerialsCache.get(BLOCKED_SERIALS);
    } catch (Cache.LoadException e) {
      logger.warn("Failed to read blocked serials");
      s = Collections.emptySet();
    }
    return s;
  }
  public void setLicenseBlocked(LicenseData license, boolean blocked) {
    if (license == null)
      return;

    String s = license.getSerial();
    if (s == null)
      return;

    // The cached set may be unmodifiable, so changes go into a copy; newSerials stays null when
    // the serial already has the wanted state, which skips the write.
    Set<String> oldSerials = getBlockedSerials();
    Set<String> newSerials = null;
    if (blocked) {
      if (!oldSerials.contains(s)) {
        newSerials = new HashSet<>(oldSerials);
        newSerials.add(s);
      }
    } else {
      if (oldSerials.contains(s)) {
        newSerials = new HashSet<>(oldSerials);
        newSerials.remove(s);
      }
    }

    if (newSerials != null)
      writeBlockedSerials(newSerials);
  }

  private void writeBlockedSerials(Set<String> serials) {
    // Removing the property rather than storing an empty string still reads back as an empty set,
    // because the loader defaults a missing value to "".
    if (serials.isEmpty())
      myPropertyService.remove(BLOCKED_SERIALS);
    else
      myPropertyService.set(BLOCKED_SERIALS, StringUtils.join(serials, ' '));
    // Without this invalidation the non-expiring cache would keep serving the old set.
    myBlockedSerialsCache.invalidate(BLOCKED_SERIALS);
  }

  public boolean isLicenseBlocked(String serial) {
    return serial != null && getBlockedSerials().contains(serial);
  }


  @Override
  public void clearCaches() {
    myBlockedSerialsCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // nothing
  }

  private class LicensesIO implements Cache.Loader<String, Set<String>> {
    @Override
    @NotNull
    public Set<String> load(@NotNull String key) throws Exception {
      assert key.equals(BLOCKED_SERIALS);
      String data = myPropertyService.getString(BLOCKED_SERIALS, "");
      if (!data.isEmpty()) {
        // Splits on runs of whitespace, so "A1 B2  C3" gives {A1, B2, C3}; repeated serials
        // collapse in the set.
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(data.split("\\s+"))));
      } else {
        return Collections.emptySet();
      }
    }
  }
}
