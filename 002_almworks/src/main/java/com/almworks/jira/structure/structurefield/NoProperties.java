/*
 * A shared properties object with no members, for fields that carry no properties.
 */
package com.almworks.jira.structure.structurefield;

import com.almworks.jira.structure.structurefield.internalapi.StructureFieldProperties;

public class NoProperties implements StructureFieldProperties {
  public static final NoProperties INSTANCE = new NoProperties();
}
