package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.SynchronizerDescriptor;
import com.almworks.jira.structure.util.ResourcedText;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.plugin.OrderableModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;

import java.util.Map;

import org.dom4j.Element;

/**
 * Configured texts:
 * <table border="1"><tr><th>ID</th><th>What</th></tr>
 * <tr><td><code>label</code></td><td>Description of the synchronizer</td></tr>
 * <tr><td><code>rules</code></td><td>Formal requirements on the structure for this synchronizer to work</td></tr>
 * </table>
 */
public class StructureSynchronizerModuleDescriptor extends AbstractJiraModuleDescriptor<StructureSynchronizer> implements SynchronizerDescriptor, OrderableModuleDescriptor {
  private static final String FORM_RESOURCE_NAME = "form";
  private int myOrder;
  private ResourcedText myLabel;
  private ResourcedText myRules;

  public StructureSynchronizerModuleDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    // Order and both texts are read once from the module's XML element after the base class has
    // parsed it; the getters below rely on init having run first.
    myOrder = DescriptorUtil.getOrder(element);
    myLabel = ResourcedText.configuredText(element, "label");
    myRules = ResourcedText.configuredText(element, "rules");
  }

  public int getOrder() {
    return myOrder;
  }

  @Override
  public String getLabel() {
    // The label is resolved through the current i18n bean on every call, so the text follows the
    // requesting user's locale rather than being fixed at init.
    return myLabel.getText(getI18nBean());
  }

  public String getRules() {
    return myRules.getText(getI18nBean());
  }

  /**
   * Renders the synchronizer's "form" resource with the given parameters.
   * @param formParams parameters passed to the template
   * @return the html code for the synchronizer parameters form
   */
  @Override
  public String getParametersFormHtml(final Map<String, Object> formParams) {
    // Renders the resource named "form" declared in the module XML; a module without that resource
    // cannot supply a parameters form.
    return getHtml(FORM_RESOURCE_NAME, formParams);
  }
}
