package com.almworks.jira.structure.ext.sync.links;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * What to do with an orphaned line after the removal of a bi-directional link.
 */
@XmlEnum
@Deprecated
public enum UnlinkedResolution {
  /**
   * Remove the entire branch
   */
  @XmlEnumValue("remove") REMOVE,

  /**
   * Move the branch one level up, adjacent to the head
   */
  @XmlEnumValue("moveUp") MOVE_UP,
}
