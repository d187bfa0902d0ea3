/*
 * Keeps the set of license serials marked as blocked, stored as one space-separated string under a
 * single property and read through a non-expiring cache. Every read goes through
 * getBlockedSerials, which loads via LicensesIO when the cache has no entry. setLicenseBlocked
 * builds a new set only when membership actually changes, writes it back and invalidates the cache
 * entry, so the next read reparses the stored string.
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

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppSupportStore implements AppSupportStoreReader, CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(AppSupportStore.class);

  /**
   * Serves as the property key, the cache name and the only key ever used in the cache.
   */
  private static final String BLOCKED_SERIALS = "appSupport.blockedSerials";

  private final PropertyService myPropertyService;
  /**
   * Holds at most one entry, keyed by BLOCKED_SERIALS, whose value is the parsed, unmodifiable
   * set.
   */
  private final Cache<String, Set<String>> myBlockedSerialsCache;

  public AppSupportStore(PropertyService propertyService, SyncToolsFactory syncToolsFactory) {
    myPropertyService = propertyService;
    myBlockedSerialsCache = syncToolsFactory.getNonExpiringCache(BLOCKED_SERIALS, new LicensesIO());
  }

  private Set<String> getBlockedSerials() {
    Set<String> serials;
    try {
      serials = myBlockedSerialsCache.get(BLOCKED_SERIALS);
    } catch (Cache.LoadException e) {
      // A failed load counts as no blocked serials, so isLicenseBlocked returns false until a
      // later load succeeds.
      logger.warn("Failed to read blocked serials");
      serials = Collections.emptySet();
    }
    return serials;
  }

  public void setLicenseBlocked(LicenseData license, boolean blocked) {
    if (license == null) return;
    String serial = license.getSerial();
    if (serial == null) return;

    // The cached set is unmodifiable, so changes go into a copy; newSerials stays null when the
    // serial is already in the requested state, and then nothing is written or invalidated.
    Set<String> oldSerials = getBlockedSerials();
    Set<String> newSerials = null;
    if (blocked) {
      if (!oldSerials.contains(serial)) {
        newSerials = new HashSet<String>(oldSerials);
        newSerials.add(serial);
      }
    } else {
      if (oldSerials.contains(serial)) {
        newSerials = new HashSet<String>(oldSerials);
        newSerials.remove(serial);
      }
    }
    if (newSerials != null) {
      writeBlockedSerials(newSerials);
    }
  }

  private void writeBlockedSerials(Set<String> serials) {
    // An empty set deletes the property instead of storing an empty string; the loader reads a
    // missing property as empty, so both give the same result.
    if (serials.isEmpty()) {
      myPropertyService.remove(BLOCKED_SERIALS);
    } else {
      // Example: blocked {A, B} plus C is stored as the three serials joined by single spaces, in
      // the set's iteration order.
      myPropertyService.set(BLOCKED_SERIALS, StringUtils.join(serials, ' '));
    }
    // Invalidating after the write makes the next getBlockedSerials reload from the property.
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
  public void clearUserCaches(@NotNull ApplicationUser user) {}

  private class LicensesIO implements Cache.Loader<String, Set<String>> {
    @NotNull
    @Override
    public Set<String> load(@NotNull String key) throws Exception {
      assert key.equals(BLOCKED_SERIALS);
      String serials = myPropertyService.getString(BLOCKED_SERIALS, "");
      if (!serials.isEmpty()) {
        // Splitting on runs of whitespace reverses the single-space join in writeBlockedSerials.
        return Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(serials.split("\\s+"))));
      } else {
        return Collections.emptySet();
      }
    }
  }
}
