/*
 * Lets shared code ask whether attachments are enabled through the AttachmentConfigBridge
 * interface by forwarding the question to Jira's AttachmentConfigManager.
 */
package com.almworks.structure.compat.util;

import com.atlassian.jira.config.util.AttachmentConfigManager;

public class AttachmentConfigBridgeJ10 implements AttachmentConfigBridge {
  private final AttachmentConfigManager myAttachmentConfigManager;

  public AttachmentConfigBridgeJ10(AttachmentConfigManager attachmentConfigManager) {
    myAttachmentConfigManager = attachmentConfigManager;
  }

  @Override
  public boolean attachmentsEnabled() {
    return myAttachmentConfigManager.isAttachmentsEnabled();
  }
}
