/*
 * Reads a query-constraint plugin module from its XML element and checks the name it declares.
 * init records the display order and the name from the fname attribute. validateName later returns
 * an error message for that name, or null when the name is acceptable. validateName needs init to
 * have run first: before that the name is null and validation reports "no name".
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.query.StructureQueryConstraint;
import com.almworks.jira.structure.query.SjqlBasicToken;
import com.almworks.structure.compat.extension.ModuleDescriptorBridge;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.plugin.OrderableModuleDescriptor;
import com.atlassian.jira.plugin.util.ModuleDescriptorXMLUtils;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.Element;
import com.atlassian.plugin.module.ModuleFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class StructureQueryConstraintDescriptor extends AbstractJiraModuleDescriptor<StructureQueryConstraint>
  implements OrderableModuleDescriptor, ModuleDescriptorBridge<StructureQueryConstraint>
{
  private String myName;
  private int myOrder;

  /**
   * Anchored pattern that must cover the whole name: one or more ASCII letters, digits or
   * underscores, so "my_func2" passes while "my-func" fails.
   */
  private static final Pattern VALID_NAME = Pattern.compile("^[a-zA-Z0-9_]+$");

  protected StructureQueryConstraintDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    myOrder = ModuleDescriptorXMLUtils.getOrder(element);
    myName = element.attributeValue("fname");
  }

  public int getOrder() {
    return myOrder;
  }

  public String getName() {
    return myName;
  }

  /**
   * Checks run in order, and the first failure decides the message: empty or null name, then
   * invalid characters, then a clash with an S-JQL keyword.
   */
  @Nullable
  public String validateName() {
    if (StringUtils.isEmpty(myName))
      return "no name";
    Matcher matcher = VALID_NAME.matcher(myName);
    if (!matcher.matches())
      return "name '" + myName + "' contains invalid characters; expected: Latin letters (small and caps), numbers or " +
        "underscore (_).";
    if (SjqlBasicToken.isSjqlKeyword(myName))
      return "'" + myName + "' is an existing S-JQL keyword";
    return null;
  }
}
