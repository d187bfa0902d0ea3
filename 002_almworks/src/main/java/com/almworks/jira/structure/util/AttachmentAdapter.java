package com.almworks.jira.structure.util;

import com.almworks.structure.compat.util.AttachmentConfigBridge;

/**
 * Whether the host has attachments switched on, through the bridge of the host's version.
 */
public class AttachmentAdapter {
  private final AttachmentConfigBridge myBridge;

  public AttachmentAdapter(AttachmentConfigBridge bridge) {
    myBridge = bridge;
  }

  /**
   * Asks the bridge on every call; nothing is cached here.
   */
  public boolean attachmentsEnabled() {
    return myBridge.attachmentsEnabled();
  }
}
