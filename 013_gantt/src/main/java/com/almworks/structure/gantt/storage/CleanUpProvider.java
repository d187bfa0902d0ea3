/*
 * Single-method contract whose cleanGantt() takes no input and returns nothing.
 */
package com.almworks.structure.gantt.storage;

public interface CleanUpProvider {
  void cleanGantt();
}
