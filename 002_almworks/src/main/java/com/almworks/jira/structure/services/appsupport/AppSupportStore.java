/*
 * Keeps the set of license serials that the app-support service reported as blocked. The set is
 * stored in one backend large property as space-separated text and cached in a volatile field. The
 * cache is loaded lazily on first use. isLicenseBlocked reads it without locking, while
 * setLicenseBlocked builds a new unmodifiable copy under myWriteLock, publishes it and writes it
 * back.
 */
package com.almworks.jira.structure.services.appsupport;

import com.almworks.jira.structure.services.StructureBackend;
import com.almworks.jira.structure.services.StructureBackendManager;
import com.almworks.jira.structure.services.StructureBackendOperation;
import com.almworks.jira.structure.services.license.LicenseData;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.upm.api.util.Option;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppSupportStore {
  private static final Logger logger = LoggerFactory.getLogger(AppSupportStore.class);

  private static final String BLOCKED_SERIALS = "appSupport:blockedSerials";

  private final StructureBackendManager myBackendManager;

  private final Object myWriteLock = new Object();
  /**
   * Null until first loaded. Once loaded, it holds an unmodifiable set that is replaced, never
   * mutated, so readers can use it without a lock.
   */
  private volatile Set<String> myBlockedSerials;

  public AppSupportStore(StructureBackendManager backendManager) {
    myBackendManager = backendManager;
  }

  private Set<String> getBlockedSerials() {
    Set<String> serials = myBlockedSerials;
    if (serials == null) {
      // The lock keeps a lazy load from interleaving with setLicenseBlocked replacing the set.
      synchronized (myWriteLock) {
        myBlockedSerials = serials = readBlockedSerials();
      }
    }
    return serials;
  }

  private Set<String> readBlockedSerials() {
    try {
      return myBackendManager.execute(new StructureBackendOperation<Set<String>>() {
        @Override
        public Set<String> operation(StructureBackend backend) throws DataAccessException {
          String serials = backend.getLargeProperty(BLOCKED_SERIALS);
          if (serials == null || serials.isEmpty()) {
            return Collections.emptySet();
          }
          // Splits on runs of whitespace, so the stored text "a b" becomes the set {a, b}.
          return Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(serials.split("\\s+"))));
        }
      });
    } catch (DataAccessException e) {
      logger.warn("Failed to read app support state: " + e);
      // The empty set returned on a read failure is cached by getBlockedSerials like a real
      // result.
      return Collections.emptySet();
    }
  }

  /**
   * A null license or a null serial is ignored. A write happens only when the serial's membership
   * actually changes, so repeating the same result costs no backend write.
   */
  public void setLicenseBlocked(LicenseData license, boolean blocked) {
    if (license == null) {
      return;
    }
    String serial = license.getSerial();
    if (serial == null) {
      return;
    }
    synchronized (myWriteLock) {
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
        // The cache is updated before the backend write, and a failed write is only logged, so
        // memory and storage can differ until the set is reloaded.
        myBlockedSerials = Collections.unmodifiableSet(newSerials);
        writeBlockedSerials(newSerials);
      }
    }
  }

  private void writeBlockedSerials(final Set<String> serials) {
    try {
      myBackendManager.execute(new StructureBackendOperation<Void>() {
        @Override
        public Void operation(StructureBackend backend) throws DataAccessException {
          if (serials.isEmpty()) {
            // An empty set is stored as a null property, which readBlockedSerials maps back to an
            // empty set.
            backend.setLargeProperty(BLOCKED_SERIALS, null);
          } else {
            backend.setLargeProperty(BLOCKED_SERIALS, StringUtils.join(serials, ' '));
          }
          return null;
        }
      });
    } catch (DataAccessException e) {
      logger.warn("Failed to write blocked license serials", e);
    }
  }

  /**
   * A null or undefined Option counts as not blocked.
   */
  public boolean isLicenseBlocked(Option<String> serial) {
    return serial != null && serial.isDefined() && isLicenseBlocked(serial.get());
  }

  public boolean isLicenseBlocked(String serial) {
    return serial != null && getBlockedSerials().contains(serial);
  }
}
