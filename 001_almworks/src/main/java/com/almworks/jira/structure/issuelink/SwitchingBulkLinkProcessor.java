/*
 * Serves bulk link transactions by handing every call to one of two delegate processors, chosen by
 * a dark feature flag: the manager-based one when the flag is on, the OfBiz-based one otherwise.
 * The choice and instantiation sit behind a single lazy reference, so start, stop and begin all
 * act on the same delegate.
 */
package com.almworks.jira.structure.issuelink;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.user.ApplicationUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("ClassHasNoToStringMethod")
public class SwitchingBulkLinkProcessor extends LifecycleAwareComponent implements BulkLinkProcessor {
  private static final Logger logger = LoggerFactory.getLogger(SwitchingBulkLinkProcessor.class);

  /**
   * Holds the chosen delegate; the factory lambda captures the plugin helper and runs
   * createProcessor when the reference is first read.
   */
  private final StrongLazyReference<BulkLinkProcessor> myProcessor;

  public SwitchingBulkLinkProcessor(StructurePluginHelper pluginHelper) {
    myProcessor = StrongLazyReference.create(() -> createProcessor(pluginHelper));
  }

  @Override
  protected void startComponent() throws Exception {
    delegateStart(myProcessor.get());
  }

  @Override
  protected void stopComponent() throws Exception {
    delegateStop(myProcessor.get());
  }

  @Override
  public BulkLinkTransaction begin(ApplicationUser user) {
    return myProcessor.get().begin(user);
  }

  private static BulkLinkProcessor createProcessor(StructurePluginHelper pluginHelper) {
    Class<? extends BulkLinkProcessor> implClass;
    if (useLinkManager())
      implClass = ManagerBasedLinkProcessor.class;
    else
      implClass = OfBizBasedLinkProcessor.class;
    logger.info("Using " + implClass + " as bulk link processor");
    BulkLinkProcessor processor = pluginHelper.instantiate(implClass);
    // A failed instantiation is only logged; null is returned as is and becomes the value held by
    // the lazy reference.
    if (processor == null)
      logger.error("could not instantiate " + implClass);
    return processor;
  }

  private static boolean useLinkManager() {
    // The flag defaults to false, so without it the OfBiz-based processor is used.
    return DarkFeatures.getBoolean("structure.bulkLinkProcessor.useLinkManager", false);
  }
}
