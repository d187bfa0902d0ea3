/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web.servlet;

import javax.servlet.http.HttpServletResponse;

/** Sets the headers that keep a browser from sniffing attachments: images inline, everything else as a download. */
public class MimeSniffingKit {
    public void setAttachmentResponseHeaders(String fileName, String mimeType, HttpServletResponse response) {
        boolean inline = mimeType != null && mimeType.startsWith("image/") && !mimeType.contains("svg");
        String safeName = fileName.replace("\"", "").replace("\r", "").replace("\n", "");
        response.setHeader("Content-Disposition", (inline ? "inline" : "attachment") + "; filename=\"" + safeName + "\"");
        response.setHeader("X-Content-Type-Options", "nosniff");
    }
}
