package com.almworks.jira.structure.api.sync;

/**
 * Direction of synchronization: INBOUND brings changes from the host into the structure,
 * OUTBOUND writes changes of the structure into the host.
 */
public enum SyncDirection {
  INBOUND,
  /**
   * isDirectionSupported is asked about each constant separately.
   */
  OUTBOUND
}
