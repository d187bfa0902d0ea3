/*
 * Describes a structure synchronizer module. init lets the base class parse the element and builds
 * a SynchronizerDescriptorCommon that supplies order, label and rules. getModule returns the
 * module created by the base class and first hands this descriptor to it when it is an
 * AbstractSynchronizer. The parameter form HTML is rendered through the base class's getHtml.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.api.sync.AbstractSynchronizer;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.extension.SynchronizerDescriptorBridge;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;

import java.util.Map;

import org.dom4j.Element;

public class SynchronizerDescriptorJ9
  extends AbstractJiraModuleDescriptor<StructureSynchronizer>
  implements SynchronizerDescriptorBridge
{
  private volatile SynchronizerDescriptorCommon myDescriptorCommon;

  protected SynchronizerDescriptorJ9(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    myDescriptorCommon = new SynchronizerDescriptorCommon(new ElementDelegateJ9(element));
  }

  /**
   * The synchronizer, which reads its label and texts through this descriptor.
   */
  @Override
  public StructureSynchronizer getModule() {
    StructureSynchronizer module = super.getModule();
    // Runs on every getModule call, whether or not the base returns the same instance; modules
    // that are not AbstractSynchronizer are returned without this step.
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
    // Renders the module resource named "form", with formParams as the template context.
    return getHtml("form", formParams);
  }
}
