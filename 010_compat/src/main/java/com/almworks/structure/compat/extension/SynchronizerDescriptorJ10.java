/*
 * Describes a structure synchronizer module. Order, label and rules come from a
 * SynchronizerDescriptorCommon that init builds from the module XML after the framework's own
 * init. The parameters form is rendered from the module's resource named "form". When the module
 * instance extends AbstractSynchronizer, getModule hands it this descriptor, so the synchronizer
 * can read its texts back through these getters.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.api.sync.AbstractSynchronizer;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.extension.SynchronizerDescriptorBridge;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.Element;
import com.atlassian.plugin.module.ModuleFactory;

import java.util.Map;

public class SynchronizerDescriptorJ10 extends AbstractJiraModuleDescriptor<StructureSynchronizer> implements SynchronizerDescriptorBridge {

  /**
   * Volatile so the helper assigned in init is seen by threads that call the getters later; it is
   * null until init runs.
   */
  private volatile SynchronizerDescriptorCommon myDescriptorCommon;

  protected SynchronizerDescriptorJ10(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    myDescriptorCommon = new SynchronizerDescriptorCommon(new ElementDelegateJ10(element));
  }

  /**
   * The synchronizer, which reads its label and texts through this descriptor.
   */
  @Override
  public StructureSynchronizer getModule() {
    StructureSynchronizer module = super.getModule();
    // The instance's init is called with this descriptor on every getModule call, not just once;
    // instances of other synchronizer types are returned without it.
    if (module instanceof AbstractSynchronizer) ((AbstractSynchronizer) module).init(this);
    return module;
  }

  @Override
  public int getOrder() {
    return myDescriptorCommon.getOrder();
  }

  @Override
  public String getLabel() {
    return myDescriptorCommon.getLabel(getI18nBean());
  }

  @Override
  public String getRules() {
    return myDescriptorCommon.getRules(getI18nBean());
  }

  @Override
  public String getParametersFormHtml(Map<String, Object> formParams) {
    // Renders through the inherited getHtml, with the caller's map as the context for the "form"
    // resource.
    return getHtml("form", formParams);
  }
}
