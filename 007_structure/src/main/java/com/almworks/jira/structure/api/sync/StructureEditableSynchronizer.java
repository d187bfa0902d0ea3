package com.almworks.jira.structure.api.sync;

/**
 * A synchronizer that also reacts to changes made in the structure (outbound), not only to
 * changes in the host.
 */
public interface StructureEditableSynchronizer extends StructureSynchronizer {
}
