package com.almworks.jira.structure.lifecycle;

import com.almworks.jira.structure.db.StructureAO;
import com.almworks.structure.commons.lifecycle.AOInitializerImplBase;
import com.atlassian.activeobjects.external.ActiveObjects;

/**
 * Reports Active Objects as initialized once a query on the structure table succeeds.
 */
public class AOInitializerImpl extends AOInitializerImplBase {
  private final ActiveObjects myActiveObjects;

  public AOInitializerImpl(ActiveObjects activeObjects) {
    super("com.almworks.jira.structure");
    myActiveObjects = activeObjects;
  }

  /**
   * The count itself is discarded. Only the query completing without throwing matters.
   */
  protected void checkInitialized() {
    myActiveObjects.count(StructureAO.class);
  }
}
