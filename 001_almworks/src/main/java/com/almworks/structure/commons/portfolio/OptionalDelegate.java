package com.almworks.structure.commons.portfolio;

import com.almworks.structure.commons.util.CommonHacks;

import org.jetbrains.annotations.Nullable;

/**
 * An optional value that another plug-in returns, of whatever optional type that plug-in uses
 * (java.util.Optional or one with isDefined/isPresent and get), read by reflection.
 */
class OptionalDelegate {
  @Nullable
  private final Object myOptional;

  OptionalDelegate(@Nullable Object optional) {
    myOptional = optional;
  }

  /**
   * The value, or null when the optional is empty or missing.
   */
  @Nullable
  Object getOrNull() throws Exception {
    if (myOptional == null) return null;
    boolean present;
    try {
      // java.util.Optional has isPresent; a type without it is tried with isDefined, and a
      // NoSuchMethodException from that propagates.
      present = (Boolean) CommonHacks.callMethod(myOptional, "isPresent");
    } catch (NoSuchMethodException e) {
      present = (Boolean) CommonHacks.callMethod(myOptional, "isDefined");
    }
    // get is called only when a value is present, because get on an empty java.util.Optional
    // throws.
    return present ? CommonHacks.callMethod(myOptional, "get") : null;
  }
}
