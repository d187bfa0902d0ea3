/*
 * Delegates menu links to the helper's StructureBoardLinkFactory, fetched through its
 * getStructureBoardLinkFactory getter.
 */
package com.almworks.jira.structure.webelements.menu;

import com.atlassian.plugin.PluginAccessor;

public class StructureBoardLinkFactoryWorkaround extends AbstractLinkFactoryWorkaround {
  public StructureBoardLinkFactoryWorkaround(PluginAccessor pluginAccessor) {
    super("StructureBoardLinkFactory", pluginAccessor);
  }
}
