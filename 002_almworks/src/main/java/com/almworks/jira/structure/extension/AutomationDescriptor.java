/*
 * Base descriptor for automation modules that reads display settings from the module's XML element
 * during init and later serves them through localized getters. The label, dialog title and dialog
 * description are kept as ResourcedText and are only turned into strings when asked for, using the
 * descriptor's i18n bean. Icon span classes are read into a map by DescriptorUtil, keyed by each
 * icon's key attribute. init must run before any getter, because all fields stay null until then.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.util.ResourcedText;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.util.Map;

import org.dom4j.Element;
import org.jetbrains.annotations.Nullable;

public abstract class AutomationDescriptor<G> extends AbstractJiraModuleDescriptor<G> {
  /**
   * Holds the XML element name, so each module type (for example a generator kind) reports the tag
   * it was declared with.
   */
  private String myModuleTypeKey;
  private ResourcedText myLabel;
  private ResourcedText myDialogTitle;
  private ResourcedText myDialogDescriptionHtml;
  private Map<String, String> myIconSpanClasses;
  private Integer myGroup;

  public AutomationDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    myModuleTypeKey = element.getName();
    myLabel = ResourcedText.configuredText(element, "label");
    String group = element.attributeValue("group");
    // A group attribute that is not an integer makes parseInt throw NumberFormatException out of
    // init; an absent attribute leaves the group null.
    myGroup = group != null ? Integer.parseInt(group) : null;
    myDialogTitle = ResourcedText.configuredText(element, "dialog-title");
    myDialogDescriptionHtml = ResourcedText.configuredText(element, "dialog-description-html");
    myIconSpanClasses = DescriptorUtil.iconSpanClasses(element);
  }

  @Nullable
  public String getIconSpanClass() {
    return getIconSpanClass(null);
  }

  @Nullable
  public String getIconSpanClass(@Nullable String key) {
    String spanClass = myIconSpanClasses.get(key);
    // A null key already asked for the default, so the second lookup is skipped in that case.
    if(spanClass == null && key != null) {
      //No such key, get the default icon if present.
      spanClass = myIconSpanClasses.get(null);
    }
    return spanClass;
  }

  public String getModuleTypeKey() {
    return myModuleTypeKey;
  }

  public String getLabel() {
    return myLabel.getText(getI18nBean());
  }

  public String getDialogTitle() {
    // With no dialog-title configured, the title falls back to the label, so both come from the
    // same text.
    return myDialogTitle.isEmpty() ? getLabel() : myDialogTitle.getText(getI18nBean());
  }

  @HtmlSafe
  @Nullable
  public String getDialogDescriptionHtml() {
    // Returns null instead of an empty string when no description is configured, so callers can
    // omit the block.
    return myDialogDescriptionHtml.isEmpty() ? null : myDialogDescriptionHtml.getText(getI18nBean());
  }

  @Nullable
  public Integer getGroup() {
    return myGroup;
  }
}
