package com.almworks.jira.structure.forest.action;

/**
 * What became of an action offered to a generator: nothing done yet, handled, blocked (the action must not happen),
 * or not handled because the generator cannot handle it.
 */
public enum Outcome {
  /**
   * Nothing done yet: no generator has handled or blocked the action.
   */
  NONE,
  HANDLED,
  BLOCKED,
  CANT_HANDLE
}
