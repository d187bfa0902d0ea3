/*
 * Contract that returns, for one structure, a map keyed by long ids of values extracted from gantt
 * bars by a caller-supplied getter.
 */
package com.almworks.structure.gantt.services;

import com.almworks.integers.LongObjMap;
import com.almworks.structure.gantt.GanttBar;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public interface GanttBarAttributeProvider {
  <T> LongObjMap<T> getAttribute(long structureId, @NotNull Function<GanttBar, T> attrGetter);
}
