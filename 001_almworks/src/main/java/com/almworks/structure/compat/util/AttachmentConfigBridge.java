package com.almworks.structure.compat.util;

/**
 * Whether the host has attachments switched on; each host version keeps that setting in another
 * service (implemented by the J9 and J10 twins).
 */
public interface AttachmentConfigBridge {
  /**
   * Read from the settings service of the running host version.
   */
  boolean attachmentsEnabled();
}
