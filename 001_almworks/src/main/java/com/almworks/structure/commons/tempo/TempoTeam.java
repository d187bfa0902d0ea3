package com.almworks.structure.commons.tempo;

/**
 * A Tempo team as read from the Tempo plug-in: its id and name.
 */
public class TempoTeam {
  /**
   * The id is boxed, so it may be null, and == on two ids compares references, not values.
   */
  private final Integer myId;
  private final String myName;

  public TempoTeam(Integer id, String name) {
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
