/*
 * Declares a web resource module that serves no resources of its own. It only pulls in two fixed
 * dependency keys, followed by any web-resource keys listed in its module XML, and it applies to a
 * fixed set of page contexts. Whether it shows is decided by a condition held in a volatile field.
 * That field starts as a condition that always answers false, is replaced when the module is
 * enabled by a StructureAvailableToUserCondition built from the enabled structure plugin, and is
 * set back to the false condition when the module is disabled. Lookups for resources,
 * transformations and data providers all return empty results or null.
 */
package com.almworks.jira.structure.widget;

import com.almworks.jira.structure.webelements.condition.StructureAvailableToUserCondition;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.atlassian.plugin.elements.ResourceLocation;
import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.WebResourceModuleDescriptor;
import com.atlassian.plugin.webresource.WebResourceTransformation;
import com.atlassian.plugin.webresource.transformer.StaticTransformers;
import com.atlassian.plugin.webresource.url.DefaultUrlBuilder;
import com.atlassian.webresource.api.data.WebResourceDataProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StructureWidgetExtensionDescriptor extends WebResourceModuleDescriptor {
  private static final Logger logger = LoggerFactory.getLogger(StructureWidgetExtensionDescriptor.class);

  /**
   * getContexts returns this set no matter which contexts the module XML declares.
   */
  private static final Set<String> CONTEXTS = ImmutableSet.of(
    "structure.widget",
    "jira.view.issue",
    "gh-rapid",
    "jira.browse.project",
    "jira.browse.component",
    "jira.browse.version"
  );

  /**
   * createDependencies always puts these keys ahead of the keys declared in the XML.
   */
  private static final List<String> DEPENDENCIES =
    ImmutableList.of("com.atlassian.auiplugin:ajs", "com.almworks.jira.structure:widget");

  /**
   * Fallback condition that hides the module. Its init takes any parameters and does nothing with
   * them.
   */
  private static final Condition NEVER = new Condition() {
    public void init(Map<String, String> params) throws PluginParseException {}

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
      return false;
    }
  };

  /**
   * Volatile, so values written by init, enabled and disabled are visible to other threads that
   * read these fields.
   */
  private volatile List<String> myDependencies = Collections.emptyList();
  private volatile Condition myCondition = NEVER;

  public StructureWidgetExtensionDescriptor(ModuleFactory moduleFactory, HostContainer hostContainer) {
    super(moduleFactory, hostContainer);
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    // Replaces the empty default, so getDependencies returns an empty list until init has run.
    myDependencies = createDependencies(element);
  }

  private List<String> createDependencies(Element element) {
    ImmutableList.Builder<String> result = ImmutableList.builder();
    result.addAll(DEPENDENCIES);
    // Each web-resource child element adds its trimmed text as a key. For example, a child with
    // text " a:b " adds "a:b" after the two fixed keys. Entries that are not Elements are skipped.
    for (Object resource : element.elements("web-resource")) {
      if (resource instanceof Element)
        result.add(((Element) resource).getTextTrim());
    }
    return result.build();
  }

  @Override
  public void enabled() {
    super.enabled();
    myCondition = createStructureCondition();
  }

  /**
   * Returns NEVER if the structure plugin is not enabled, if the class manager returns null, or if
   * an Exception or LinkageError is thrown. Those throwables are logged as warnings, so a failure
   * hides the module instead of making enabled() fail.
   */
  private Condition createStructureCondition() {
    try {
      final Plugin structure = ComponentAccessor.getPluginAccessor().getEnabledPlugin("com.almworks.jira.structure");
      if (structure != null) {
        final Condition condition = ComponentAccessor.getComponentClassManager()
            .newInstanceFromPlugin(StructureAvailableToUserCondition.class, structure);
        if (condition != null)
          return condition;
      }
    } catch (Exception e) {
      logger.warn("Exception initializing condition", e);
    } catch (LinkageError e) {
      logger.warn("Error initializing condition", e);
    }
    return NEVER;
  }

  @Override
  public void disabled() {
    // The condition is reset before the superclass disables the module, so the module reports
    // hidden from that point on.
    myCondition = NEVER;
    super.disabled();
  }

  public List<String> getDependencies() {
    return myDependencies;
  }

  @Override
  public Set<String> getContexts() {
    return CONTEXTS;
  }

  public boolean shouldDisplay() {
    return myCondition.shouldDisplay(Collections.<String, Object>emptyMap());
  }

  /**
   * params is not consulted. All three shouldDisplay variants evaluate the current condition with
   * an empty context map.
   */
  public boolean shouldDisplay(QueryParams params) {
    return myCondition.shouldDisplay(Collections.<String, Object>emptyMap());
  }

  public boolean shouldDisplayImmediate() {
    return myCondition.shouldDisplay(Collections.<String, Object>emptyMap());
  }

  public List<WebResourceTransformation> getTransformations() {
    return Collections.emptyList();
  }

  public boolean isDisableMinification() {
    return false;
  }

  /**
   * The module supplies no resources itself; the pages get their content only through
   * getDependencies.
   */
  public List<ResourceDescriptor> getResourceDescriptors() {
    return Collections.emptyList();
  }

  public List<ResourceDescriptor> getResourceDescriptors(final String type) {
    return Collections.emptyList();
  }

  public ResourceDescriptor getResourceDescriptor(final String type, final String name) {
    return null;
  }

  public ResourceLocation getResourceLocation(final String type, final String name) {
    return null;
  }

  /**
   * Adds nothing to resource URLs, which matches canEncodeStateIntoUrl returning false.
   */
  public void addToUrl(final String type, final StaticTransformers staticTransformers, final PluginAccessor pluginAccessor, final DefaultUrlBuilder urlBuilder) {}

  public boolean canEncodeStateIntoUrl() {
    return false;
  }

  public Map<String, WebResourceDataProvider> getDataProviders() {
    return Collections.emptyMap();
  }
}
