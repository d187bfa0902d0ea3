/*
 * Defines how the fix versions shown for a Gantt are looked up, returning a non-null set.
 */
package com.almworks.structure.gantt.services;

import com.almworks.structure.gantt.FixVersion;
import com.almworks.structure.gantt.gantt.Gantt;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface FixVersionsProvider {
  @NotNull
  Set<FixVersion> getVersions(Gantt gantt);
}
