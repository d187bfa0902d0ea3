/*
 * Delegates menu links to the helper's FavoriteStructureLinkFactory, fetched through its
 * getFavoriteStructureLinkFactory getter.
 */
package com.almworks.jira.structure.webelements.menu;

import com.atlassian.plugin.PluginAccessor;

public class FavoriteStructureLinkFactoryWorkaround extends AbstractLinkFactoryWorkaround {
  public FavoriteStructureLinkFactoryWorkaround(PluginAccessor pluginAccessor) {
    super("FavoriteStructureLinkFactory", pluginAccessor);
  }
}
