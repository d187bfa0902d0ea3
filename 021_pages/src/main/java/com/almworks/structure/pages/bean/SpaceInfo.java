package com.almworks.structure.pages.bean;

import java.util.Objects;

/**
 * A Confluence space as the wiki helper reports it: id, key, name and the id of its home page.
 */
public class SpaceInfo {
  private final String myId;
  private final String myKey;
  private final String myName;
  private final String myHome;

  /**
   * The home is the id of the home page as a string, e.g. "21".
   */
  public SpaceInfo(String id, String key, String name, String home) {
    myId = id;
    myKey = key;
    myName = name;
    myHome = home;
  }

  public String getId() {
    return myId;
  }

  public String getKey() {
    return myKey;
  }

  public String getName() {
    return myName;
  }

  public String getHome() {
    return myHome;
  }

  /**
   * Unlike ConfluenceInfo, all four fields count, so a renamed space gives a different value.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SpaceInfo)) return false;
    SpaceInfo that = (SpaceInfo) o;
    return Objects.equals(myId, that.myId) && Objects.equals(myKey, that.myKey) && Objects.equals(myName, that.myName)
      && Objects.equals(myHome, that.myHome);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myId, myKey, myName, myHome);
  }

  @Override
  public String toString() {
    return myKey + " (" + myName + ")";
  }
}
