package com.almworks.jira.structure.ext.sync.links;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Strategy of handling a potential conflict between defined Structure and a single generator.
 * The conflict is when an issue is paced in different orders by Structure and by a generator.
 */
@XmlEnum
@Deprecated
public enum ConflictResolution {
  /**
   * Do not create/remove a link if Structure will be in conflict with this generator (because generator puts
   * linked issues in different order)
   */
  @XmlEnumValue("structure") STRUCTURE,

  /**
   * Do not change issue order when creating a link, instead remove the pair from Structure.
   */
  @XmlEnumValue("links") LINKS,

  /**
   * Removes bi-directional link between issues behind lines.
   * Moves the tail of the line up to be adjacent to the head.
   */
  @XmlEnumValue("smart") SMART
}
