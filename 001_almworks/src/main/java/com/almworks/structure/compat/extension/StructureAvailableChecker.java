package com.almworks.structure.compat.extension;

/**
 * Whether the plug-in is up and may show its web elements. The plug-in's start sets it once its
 * components are running and clears it when it stops.
 */
public final class StructureAvailableChecker {
  /**
   * Volatile, so a change made by the plug-in's start or stop is seen at once by threads that read
   * it.
   */
  private static volatile boolean ourAvailable;

  private StructureAvailableChecker() {}

  public static boolean isStructureAvailable() {
    return ourAvailable;
  }

  public static void setStructureAvailable(boolean available) {
    ourAvailable = available;
  }
}
