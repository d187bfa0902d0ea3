/*
 * Implements AttachmentConfigBridge over the Jira AttachmentManager. Nothing is cached here: every
 * attachmentsEnabled call asks the injected manager again.
 */
package com.almworks.structure.compat.util;

import com.atlassian.jira.issue.AttachmentManager;

public class AttachmentConfigBridgeJ9 implements AttachmentConfigBridge {

    private final AttachmentManager myAttachmentManager;

    public AttachmentConfigBridgeJ9(AttachmentManager attachmentManager) {
        this.myAttachmentManager = attachmentManager;
    }

    @Override
    public boolean attachmentsEnabled() {
        return myAttachmentManager.attachmentsEnabled();
    }
}
