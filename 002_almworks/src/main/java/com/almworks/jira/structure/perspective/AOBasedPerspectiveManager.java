package com.almworks.jira.structure.perspective;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.PerspectiveAO;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.AOUtil;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Predicate;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.java.ao.DBParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Perspectives in the database: checks licence and permission, then stores. New perspectives get random ids; an id
 * that is taken already is drawn again, a few times at most.
 */
public class AOBasedPerspectiveManager extends LifecycleAwareComponent implements PerspectiveManager {
  private static final Logger logger = LoggerFactory.getLogger(AOBasedPerspectiveManager.class);
  private static final int MAX_INSERT_ATTEMPTS = 10;
  /** Ids stay within what a browser's number keeps exact. */
  private static final long MAX_ID = 1L << 52;

  private final AOHelper myActiveObjects;
  private final StructureLicenseManager myLicenseManager;
  private final StructurePluginHelper myPluginHelper;
  private final StructureStatisticsManager myStatisticsManager;
  private final Random myRandom = new SecureRandom();

  public AOBasedPerspectiveManager(AOHelper ao, StructureLicenseManager licenseManager,
    StructurePluginHelper pluginHelper, StructureStatisticsManager statisticsManager)
  {
    myActiveObjects = ao;
    myLicenseManager = licenseManager;
    myPluginHelper = pluginHelper;
    myStatisticsManager = statisticsManager;
  }

  @Override
  protected void startComponent() {
    myStatisticsManager.addStatisticSource(
      () -> Collections.singletonMap("perspectiveCount", (double) myActiveObjects.count(PerspectiveAO.class)));
  }

  @Override
  public PerspectiveBean savePerspective(String spec) throws StructureException {
    check();
    // The license is checked before the user's right to create, so an unlicensed write fails
    // first.
    myLicenseManager.checkWritable();
    ApplicationUser user = StructureAuth.getUser();
    if (!canCreatePerspective(user)) {
      throw InternalErrors.PERSPECTIVE_CREATION_DENIED.withMessage(
        "user " + StructureUtil.username(user) + " is not allowed to create perspectives");
    }
    if (!PerspectiveBean.isValid(spec)) {
      throw InternalErrors.INVALID_PERSPECTIVE_PROPERTIES.withMessage("invalid perspective properties on creation: " + spec);
    }
    // All attempts share one last-used time.
    long now = System.currentTimeMillis();
    StorageSubsystemException last = null;
    for (int attempt = 0; attempt < MAX_INSERT_ATTEMPTS; attempt++) {
      try {
        // Clearing the sign bit gives 0..Long.MAX_VALUE, the remainder gives 0..MAX_ID-1, and
        // adding 1 gives 1..2^52, so 0 is never drawn.
        return PerspectiveBean.of(myActiveObjects.create(PerspectiveAO.class,
          new DBParam(PerspectiveAO.ID, 1 + (myRandom.nextLong() & Long.MAX_VALUE) % MAX_ID),
          new DBParam(PerspectiveAO.LAST_USED, now),
          new DBParam(PerspectiveAO.SPEC, spec)));
      } catch (StorageSubsystemException e) {
        // an id collision: draw another id; any other failure stops here
        if (!AOUtil.isConstraintViolationException(e)) throw e;
        // The last collision is kept as the cause of the final failure.
        last = e;
      }
    }
    throw new StorageSubsystemException("Cannot save structure perspective: insert fails " + MAX_INSERT_ATTEMPTS + " times", last);
  }

  @Override
  public Option<PerspectiveBean> getPerspective(long perspectiveId) {
    check();
    PerspectiveAO ao = myActiveObjects.get(PerspectiveAO.class, perspectiveId);
    if (ao == null) return Option.none();
    // reading a perspective keeps it from the clean-up of unused ones
    ao.setLastUsed(System.currentTimeMillis());
    AOHelper.save(ao);
    return Option.some(PerspectiveBean.of(ao));
  }

  @Override
  public void deleteUnusedPerspectives(long deleteBefore) {
    check();
    // Only perspectives used strictly before deleteBefore are removed; one used exactly at that
    // time stays.
    myActiveObjects.delete(PerspectiveAO.class, AOHelper.whereLt(PerspectiveAO.LAST_USED, deleteBefore));
  }

  @Override
  public boolean canCreatePerspective(ApplicationUser user) {
    check();
    // anonymous users never create perspectives
    return user != null && myLicenseManager.isLicensed() && myPluginHelper.isStructureAvailableToUser(user);
  }

  /** Replaces all perspectives; one that fails to insert is logged and skipped. */
  @Override
  public void restore(List<PerspectiveBean> perspectives) {
    // Every restored perspective gets the restore time as its last use, so clean-up counts its age
    // from the restore.
    long now = System.currentTimeMillis();
    // All existing perspectives are deleted first. The restored ones keep their ids from the list.
    myActiveObjects.delete(PerspectiveAO.class);
    for (PerspectiveBean p : perspectives) {
      try {
        myActiveObjects.create(PerspectiveAO.class, new DBParam(PerspectiveAO.ID, p.getId()),
          new DBParam(PerspectiveAO.LAST_USED, now), new DBParam(PerspectiveAO.SPEC, p.getSpec()));
      } catch (StorageSubsystemException e) {
        logger.warn("Failed to restore perspective " + p + ": " + e);
      }
    }
  }

  @Override
  public boolean forAllPerspectives(Predicate<PerspectiveBean> predicate) {
    for (PerspectiveAO ao : myActiveObjects.find(PerspectiveAO.class)) {
      // Stops at the first false and returns false. True means the predicate held for every
      // perspective, which is also the result when there are none.
      if (!predicate.apply(PerspectiveBean.of(ao))) return false;
    }
    return true;
  }
}
