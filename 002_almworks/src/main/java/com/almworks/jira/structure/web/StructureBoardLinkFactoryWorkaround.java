package com.almworks.jira.structure.web;

/**
 * Passes the name "StructureBoardLinkFactory" to AbstractLinkFactoryWorkaround, which does all the
 * work.
 */
public class StructureBoardLinkFactoryWorkaround extends AbstractLinkFactoryWorkaround {
  public StructureBoardLinkFactoryWorkaround() {
    super("StructureBoardLinkFactory");
  }
}
