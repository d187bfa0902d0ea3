/*
 * Bulk link processor that picks its real implementation once, on first use, from a dark feature
 * flag, and forwards begin and lifecycle calls to it.
 */
package com.almworks.structure.commons.issuelink;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.user.ApplicationUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwitchingBulkLinkProcessor extends LifecycleAwareComponent implements BulkLinkProcessor {
  private static final Logger logger = LoggerFactory.getLogger(SwitchingBulkLinkProcessor.class);

  private final StrongLazyReference<BulkLinkProcessor> myProcessor;

  public SwitchingBulkLinkProcessor(StructurePluginHelper helper) {
    // Creation is deferred until the first get; after that, the strong reference keeps the same
    // instance for later calls.
    myProcessor = StrongLazyReference.create(() -> createProcessor(helper));
  }

  @Override
  protected void startComponent() throws Exception {
    // Starting forces creation, so the flag is read at startup unless begin ran first.
    delegateStart(myProcessor.get());
  }

  @Override
  protected void stopComponent() throws Exception {
    // Stopping also goes through get, so it creates the processor if nothing has created it yet.
    delegateStop(myProcessor.get());
  }

  @Override
  public BulkLinkTransaction begin(ApplicationUser user) {
    return myProcessor.get().begin(user);
  }

  private static BulkLinkProcessor createProcessor(StructurePluginHelper helper) {
    Class<? extends BulkLinkProcessor> implClass;
    if (useLinkManager()) {
      implClass = ManagerBasedLinkProcessor.class;
    } else {
      implClass = OfBizBasedLinkProcessor.class;
    }
    logger.info("Using " + implClass + " as bulk link processor");
    BulkLinkProcessor processor = helper.instantiate(implClass);
    // A failed instantiation is only logged; the null is still returned.
    if (processor == null) {
      logger.error("could not instantiate " + implClass);
    }
    return processor;
  }

  private static boolean useLinkManager() {
    // Defaults to false, which selects the OfBiz-based processor unless the flag is turned on.
    return DarkFeatures.getBoolean("structure.bulkLinkProcessor.useLinkManager", false);
  }
}
