/*
 * Stores, loads and purges saved perspectives (a structure id plus a spec string) through backend
 * operations run by myBackendManager. Every public method first calls check(), so once stop() has
 * run they throw StructureStoppedException instead of reaching the backend. Saving requires, in
 * order, a writable license, a permitted user and valid properties; loading hides stored beans
 * that fail isValid() by returning null. startComponent registers a statistics source that reports
 * the number of stored perspectives.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.services.statistics.StatisticsReport;
import com.almworks.jira.structure.services.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.LifecycleAwareComponent;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerspectiveManager extends LifecycleAwareComponent {
  private static final Logger logger = LoggerFactory.getLogger(PerspectiveManager.class);

  private final StructureBackendManager myBackendManager;
  private final StructureLicenseManager myLicenseManager;
  private final StructurePluginHelper myPluginHelper;
  private final StructureStatisticsManager myStatisticsManager;
  /**
   * One-way flag: it goes from false to true once and is never reset, so a stopped manager stays
   * stopped.
   */
  private final AtomicBoolean myStopped = new AtomicBoolean(false);

  public PerspectiveManager(PluginAccessor pluginAccessor, PluginEventManager pluginEventManager,
    StructureBackendManager backendManager, StructureLicenseManager licenseManager, StructurePluginHelper pluginHelper,
    StructureStatisticsManager statisticsManager)
  {
    super(pluginAccessor, pluginEventManager, "perspective-manager");
    myBackendManager = backendManager;
    myLicenseManager = licenseManager;
    myPluginHelper = pluginHelper;
    myStatisticsManager = statisticsManager;
  }

  /**
   * MyStatSource is registered here and never removed in this class, so it can keep reporting
   * after stop().
   */
  protected void startComponent() {
    myStatisticsManager.addStatisticSource(new MyStatSource());
  }

  /**
   * Lifecycle shutdown and an explicit stop() share the same flag, so whichever comes first wins
   * and the other is a no-op.
   */
  protected void stopComponent() {
    stop();
  }

  public void stop() {
    // compareAndSet makes only the first caller log; repeated or concurrent stops do nothing.
    if (myStopped.compareAndSet(false, true)) {
      logger.info(this + " has stopped");
    }
  }

  private void check() {
    if (myStopped.get()) throw new StructureStoppedException(this);
  }

  /**
   * The order matters: checkWritable() may throw before any permission work, and the backend is
   * reached only after permission and validity pass; the returned bean carries the id the backend
   * assigned.
   */
  public PerspectiveBean savePerspective(User user, final Long structureId, final String spec) throws StructureException {
    check();
    myLicenseManager.checkWritable();
    // canCreatePerspective() calls check() again; this has no extra effect here because check()
    // already passed above.
    if (!canCreatePerspective(user))
      throw new StructureException(StructureError.PERSPECTIVE_CREATION_DENIED, "user " + StructureUtil.username(user) + " is not allowed to create perspectives");
    if (!PerspectiveBean.isValid(structureId, spec)) {
      throw new StructureException(StructureError.INVALID_PERSPECTIVE_PROPERTIES, "invalid perspective properties on creation: " + structureId + " " + spec);
    }
    long id = myBackendManager.execute(new StructureBackendOperation<Long>() {
      public Long operation(StructureBackend backend) throws DataAccessException {
        return backend.savePerspective(structureId, spec);
      }
    });
    return new PerspectiveBean(id, structureId, spec);
  }

  /**
   * @param updateLastUsed true to let backend mark this perspective as "last used"
   */
  public PerspectiveBean getPerspective(final Long perspectiveId, final boolean updateLastUsed) {
    check();
    // A null id returns null without a backend call, and so does an unknown id or a stored
    // perspective that is no longer valid.
    if (perspectiveId == null) return null;
    PerspectiveBean perspective = myBackendManager.execute(new StructureBackendOperation<PerspectiveBean>() {
      public PerspectiveBean operation(StructureBackend backend) throws DataAccessException {
        return backend.getPerspective(perspectiveId, updateLastUsed);
      }
    });
    if (perspective == null) return null;
    return perspective.isValid() ? perspective : null;
  }

  /**
   * deleteBefore is handed to the backend unchanged; the count it returns is only logged, not
   * returned to the caller.
   */
  public void deleteUnusedPerspectives(final long deleteBefore) {
    check();
    myBackendManager.execute(new StructureBackendOperation<Object>() {
      public Object operation(StructureBackend backend) throws DataAccessException {
        int deletedCount = backend.deleteUnusedPerspectives(deleteBefore);
        logger.info("deleted " + deletedCount + " rows");
        return null;
      }
    });
  }

  public boolean canCreatePerspective(User user) {
    check();
    // A null user is rejected before the license manager and plugin helper are consulted, so
    // neither sees a null user.
    return user != null && myLicenseManager.isLicensed() && myPluginHelper.isStructureAvailableToUser(user);
  }

  /**
   * Unlike the public methods, this source does not call check(), so it still queries the backend
   * when the statistics manager asks for a report.
   */
  private class MyStatSource implements StructureStatisticsManager.StatisticSource {
    public void addStatistics(StatisticsReport report) {
      int perspectiveCount = myBackendManager.execute(new StructureBackendOperation<Integer>() {
        public Integer operation(StructureBackend backend) throws DataAccessException {
          return backend.getPerspectiveCount();
        }
      });
      // The count is cast to double because the report stores its statistics as double values.
      report.statistics.put("perspectiveCount", (double) perspectiveCount);
    }
  }
}
