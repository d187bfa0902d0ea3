package com.almworks.jira.structure.ext.sync.links;

/**
 * Order of constants is not the priority order; priority() gives the rank, and lowest() maps each
 * type to one of the two LOWEST_PRIORITY markers.
 */
enum SyncEventType {
  STRUCTURE_ADD, 		// issue added to structure
  STRUCTURE_ADD_WITH_LINKS,
  STRUCTURE_REMOVE, 	// issue removed from structure
  STRUCTURE_MOVE,		// issue moved within structure (changing parent and/or after)
  LINK_ADD_PARENT,		// parent is new for link
  LINK_ADD_CHILD,		// child is new for link
  LINK_DELETE_PARENT,	// parent is missing
  LINK_DELETE_CHILD,	// link deleted AND already differs from child parent
  ISSUE_UPDATED,

  STRUCTURE_LOWEST_PRIORITY,
  LINK_LOWEST_PRIORITY,
  ;

  /**
   * Only removals, moves and the structure-side lowest marker prefer structure resolution; every
   * other type, including ISSUE_UPDATED, prefers links.
   */
  boolean isStructureResolutionPreferred() {
    return this == STRUCTURE_REMOVE || this == STRUCTURE_MOVE || this == STRUCTURE_LOWEST_PRIORITY;
  }

  boolean isLinksResolutionPreferred() {
    return !isStructureResolutionPreferred();
  }

  /**
   * Smaller number means higher priority, from 1 to 5; a constant added without a case here throws
   * UnsupportedOperationException.
   */
  int priority() {
    switch (this) {
      case STRUCTURE_ADD:
      case STRUCTURE_ADD_WITH_LINKS:
      case STRUCTURE_REMOVE:
      case LINK_ADD_CHILD:
      case LINK_DELETE_CHILD:
        return 1;
      case STRUCTURE_MOVE:
        return 2;
      case ISSUE_UPDATED:
        return 3;
      case LINK_ADD_PARENT:
      case LINK_DELETE_PARENT:
        return 4;
      case STRUCTURE_LOWEST_PRIORITY:
      case LINK_LOWEST_PRIORITY:
        return 5;
      default:
        throw new UnsupportedOperationException(String.valueOf(this));
    }
  }

  SyncEventType lowest() {
    return isStructureResolutionPreferred() ? STRUCTURE_LOWEST_PRIORITY : LINK_LOWEST_PRIORITY;
  }
}
