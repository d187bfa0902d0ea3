package com.almworks.jira.structure.api;

/**
 * A structure as the older API ({@link StructureManager}) hands it out. Its members are added as callers come
 * to need them.
 */
public interface Structure {
  /**
   * Its only member; an implementation has to supply nothing else.
   */
  String getName();
}
