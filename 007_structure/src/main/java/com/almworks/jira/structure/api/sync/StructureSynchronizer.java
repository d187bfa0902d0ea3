package com.almworks.jira.structure.api.sync;

import com.atlassian.annotations.PublicSpi;

import org.jetbrains.annotations.NotNull;

/**
 * A synchronizer: keeps a structure and some host data in step. Its members are added as callers come to need them.
 */
@PublicSpi
public interface StructureSynchronizer {
  @NotNull
  SynchronizerDescriptor getDescriptor();
}
