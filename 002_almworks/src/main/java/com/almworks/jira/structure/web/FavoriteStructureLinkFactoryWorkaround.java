/*
 * Binds the shared link-factory workaround base to the favorite structure link factory by name.
 */
package com.almworks.jira.structure.web;

public class FavoriteStructureLinkFactoryWorkaround extends AbstractLinkFactoryWorkaround {
  public FavoriteStructureLinkFactoryWorkaround() {
    super("FavoriteStructureLinkFactory");
  }
}
