/*
 * Serves as the bulk link processor by delegating to one concrete implementation chosen when the
 * component starts. DirectLinkProcessor is used by default, and a system property selects
 * DefaultLinkProcessor instead. The chosen instance sits in a volatile field, so threads calling
 * begin see the processor set at startup.
 */
package com.almworks.jira.structure.ext.sync.links;

import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.LifecycleAwareComponent;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwitchingBulkLinkProcessor extends LifecycleAwareComponent implements BulkLinkProcessor {
  private static final Logger logger = LoggerFactory.getLogger(SwitchingBulkLinkProcessor.class);
  private final StructurePluginHelper myHelper;

  private volatile BulkLinkProcessor myProcessor;

  public SwitchingBulkLinkProcessor(PluginAccessor pluginAccessor, PluginEventManager eventManager, StructurePluginHelper helper) {
    super(pluginAccessor, eventManager, "bulk-link-processor");
    myHelper = helper;
  }

  @Override
  protected void startComponent() {
    Class<? extends BulkLinkProcessor> implClass = DirectLinkProcessor.class;
    // the system property switches to the link-manager-based processor
    if (Boolean.getBoolean("structure.bulkLinkProcessor.useLinkManager"))
      implClass = DefaultLinkProcessor.class;
    logger.info("Using " + implClass + " as bulk link processor");
    // The plugin helper builds the instance; if it returns null only an error is logged, and the
    // field stays null.
    myProcessor = myHelper.instantiate(implClass);
    if (myProcessor == null) {
      logger.error("could not instantiate " + implClass);
    }
  }

  @Override
  public BulkLinkTransaction begin(User user) {
    return myProcessor.begin(user);
  }

}
