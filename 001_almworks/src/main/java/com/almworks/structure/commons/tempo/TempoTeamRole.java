package com.almworks.structure.commons.tempo;

/**
 * A Tempo team role as read from the Tempo plug-in: its id and name.
 */
public class TempoTeamRole {
  /**
   * The id is boxed, so it may be null, and == on two ids compares references, not values.
   */
  private final Integer myId;
  private final String myName;

  public TempoTeamRole(Integer id, String name) {
    myId = id;
    myName = name;
  }

  public Integer getId() {
    return myId;
  }

  public String getName() {
    return myName;
  }
}
