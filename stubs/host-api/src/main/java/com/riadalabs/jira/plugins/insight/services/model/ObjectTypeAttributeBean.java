/* Stand-in for the Insight (assets) plug-in's API, which no registry serves: only the members that the project calls. */
package com.riadalabs.jira.plugins.insight.services.model;

/** An attribute of an Insight object type: the kinds of its values, by their numeric ids. */
public class ObjectTypeAttributeBean {
  /** What an attribute's values are: plain values of a default type, or references to objects, users, groups, ... */
  public enum Type {
    DEFAULT(0), REFERENCED_OBJECT(1), USER(2), CONFLUENCE(3), GROUP(4), VERSION(5), PROJECT(6), STATUS(7);

    private final int myTypeId;

    Type(int typeId) {
      myTypeId = typeId;
    }

    public int getTypeId() {
      return myTypeId;
    }
  }

  /** The plain value types of a {@link Type#DEFAULT} attribute. */
  public enum DefaultType {
    NONE(-1), TEXT(0), INTEGER(1), BOOLEAN(2), DOUBLE(3), DATE(4), TIME(5), DATE_TIME(6), URL(7), EMAIL(8), TEXTAREA(9),
    SELECT(10), IPADDRESS(11);

    private final int myDefaultTypeId;

    DefaultType(int defaultTypeId) {
      myDefaultTypeId = defaultTypeId;
    }

    public int getDefaultTypeId() {
      return myDefaultTypeId;
    }
  }
}
