/*
 * Turns the fix versions a provider reports for a Gantt into a full update, and supplies a shared
 * full update that carries no versions.
 */
package com.almworks.structure.gantt.services;

import com.almworks.structure.gantt.FixVersion;
import com.almworks.structure.gantt.gantt.Gantt;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class FixVersionsSource {
  /**
   * Built once and returned by getEmptyUpdate on every call, so all callers share this one
   * instance.
   */
  private final static FixVersionsUpdate.FullUpdate EMPTY_UPDATE = new FixVersionsUpdate.FullUpdate(Collections.emptySet());
  private final FixVersionsProvider myFixVersionsProvider;

  public FixVersionsSource(@NotNull FixVersionsProvider fixVersionsProvider) {
    myFixVersionsProvider = fixVersionsProvider;
  }

  @NotNull
  FixVersionsUpdate getFixVersionsUpdate(@NotNull Gantt gantt) {
    // The provider's set goes straight into the full update, which stands for the Gantt's whole
    // version set.
    Set<FixVersion> versions = myFixVersionsProvider.getVersions(gantt);
    return new FixVersionsUpdate.FullUpdate(versions);
  }

  @NotNull
  FixVersionsUpdate getEmptyUpdate() {
    return EMPTY_UPDATE;
  }
}
