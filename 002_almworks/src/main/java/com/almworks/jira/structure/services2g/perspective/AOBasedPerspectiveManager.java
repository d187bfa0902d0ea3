/*
 * Manages saved perspectives on top of PerspectiveIO and adds license, permission and validation
 * checks. Every save or read stamps the row with the current time from TimeEnv, which keeps
 * perspectives in use from being purged by deleteUnusedPerspectives. When the component starts, it
 * registers a statistics source that reports the number of stored perspectives.
 */
package com.almworks.jira.structure.services2g.perspective;

import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.lifecycle.StructureLifecycleAwareComponent;
import com.almworks.jira.structure.services.statistics.StatisticsReport;
import com.almworks.jira.structure.services.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;
import com.google.common.base.Predicate;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AOBasedPerspectiveManager extends StructureLifecycleAwareComponent implements PerspectiveManager {
  private static final Logger logger = LoggerFactory.getLogger(AOBasedPerspectiveManager.class);
  private final StructureLicenseManager myLicenseManager;
  private final StructurePluginHelper myPluginHelper;
  private final StructureStatisticsManager myStatisticsManager;
  private final PerspectiveIO myPerspectiveIO;
  private final TimeEnv myTimeEnv = new TimeEnv();

  public AOBasedPerspectiveManager(StructureLicenseManager licenseManager,
    StructurePluginHelper pluginHelper, StructureStatisticsManager statisticsManager,
    PerspectiveIO perspectiveIO, PluginAccessor pluginAccessor, PluginEventManager pluginEventManager)
  {
    super(pluginAccessor, pluginEventManager, "perspective-manager", false);
    myLicenseManager = licenseManager;
    myPluginHelper = pluginHelper;
    myStatisticsManager = statisticsManager;
    myPerspectiveIO = perspectiveIO;
  }

  @Override
  protected void startComponent() throws Exception {
    myStatisticsManager.addStatisticSource(new MyStatSource());
  }

  @Override
  public PerspectiveBean savePerspective(String spec) throws StructureException {
    // Order matters: the license must allow writes, then the current user must be allowed, and
    // only then is the spec validated and stored with the current time.
    check();
    myLicenseManager.checkWritable();
    ApplicationUser user = StructureAuth.getUser();
    if (!canCreatePerspective(user)) {
      throw new StructureException(StructureError.PERSPECTIVE_CREATION_DENIED,
        "user " + StructureUtil.username(user) + " is not allowed to create perspectives");
    }
    if (!PerspectiveBean.isValid(spec)) {
      throw new StructureException(StructureError.INVALID_PERSPECTIVE_PROPERTIES,
        "invalid perspective properties on creation: " + spec);
    }
    return myPerspectiveIO.create(spec, myTimeEnv.getNow());
  }

  @Override
  public Option<PerspectiveBean> getPerspective(long perspectiveId) {
    check();
    // Passing the current time makes each read count as a use.
    return myPerspectiveIO.get(perspectiveId, myTimeEnv.getNow());
  }

  @Override
  public void deleteUnusedPerspectives(long deleteBefore) {
    check();
    myPerspectiveIO.deleteBefore(deleteBefore);
  }

  @Override
  public boolean canCreatePerspective(ApplicationUser user) {
    check();
    // A null user is refused before the license or the plugin helper is consulted.
    return user != null && myLicenseManager.isLicensed() && myPluginHelper.isStructureAvailableToUser(user);
  }

  @Override
  public void restore(List<PerspectiveBean> perspectives) {
    // Every restored perspective gets the current time as its last-used stamp.
    myPerspectiveIO.restore(perspectives, myTimeEnv.getNow());
  }

  @Override
  public boolean forAllPerspectives(Predicate<PerspectiveBean> predicate) {
    return myPerspectiveIO.forAll(predicate);
  }

  private class MyStatSource implements StructureStatisticsManager.StatisticSource {
    @Override
    public void addStatistics(StatisticsReport report) {
      // The count is stored as a double under "perspectiveCount".
      report.statistics.put("perspectiveCount", (double) myPerspectiveIO.count());
    }
  }

  static class TimeEnv {
    /**
     * Wall-clock milliseconds, used as the last-used stamp in every save, read and restore.
     */
    public long getNow() {
      return System.currentTimeMillis();
    }
  }
}
