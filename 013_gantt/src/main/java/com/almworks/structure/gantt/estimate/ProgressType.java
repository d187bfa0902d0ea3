/*
 * Enumerates the two progress sources, each paired with a lowercase key; forName maps a key back
 * to its constant.
 */
package com.almworks.structure.gantt.estimate;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

public enum ProgressType {
  STORY_POINTS("storypoints"),
  TIME_TRACKING("timetracking")
  ;

  private final String myName;

  ProgressType(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  @Nullable
  public static ProgressType forName(@Nullable String name) {
    if (name == null) return null;
    // Matching is exact and case-sensitive, so "StoryPoints" or an unknown key yields null, just
    // as a null name does.
    return Arrays.stream(values()).filter(pt -> pt.getName().equals(name)).findFirst().orElse(null);
  }
}
