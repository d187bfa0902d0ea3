/*
 * Delegates bulk link transactions to one of two implementations, chosen once when the component
 * starts. When the system property "structure.bulkLinkProcessor.useLinkManager" is true, the
 * link-manager based processor is used; otherwise the OfBiz based one is. The chosen processor is
 * held in a volatile field, so begin on any thread sees the processor that startComponent set.
 */
package com.almworks.jira.structure.services2g.links;

import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.lifecycle.StructureLifecycleAwareComponent;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwitchingBulkLinkProcessor extends StructureLifecycleAwareComponent implements BulkLinkProcessor {
  private static final Logger logger = LoggerFactory.getLogger(SwitchingBulkLinkProcessor.class);

  private final StructurePluginHelper myHelper;
  private volatile BulkLinkProcessor myProcessor;

  public SwitchingBulkLinkProcessor(PluginAccessor pluginAccessor, PluginEventManager eventManager, StructurePluginHelper helper) {
    super(pluginAccessor, eventManager, "bulk-link-processor", false);
    myHelper = helper;
  }

  @Override
  protected void startComponent() {
    Class<? extends BulkLinkProcessor> implClass;
    if (Boolean.getBoolean("structure.bulkLinkProcessor.useLinkManager")) {
      implClass = ManagerBasedLinkProcessor.class;
    }
    else {
      implClass = OfBizBasedLinkProcessor.class;
    }
    logger.info("Using " + implClass + " as bulk link processor");
    // The helper builds the instance with its dependencies; a null result is logged as an error.
    myProcessor = (BulkLinkProcessor) myHelper.instantiate(implClass);
    if (myProcessor == null) {
      logger.error("could not instantiate " + implClass);
    }
  }

  @Override
  public BulkLinkTransaction begin(User user) {
    return myProcessor.begin(user);
  }
}
