/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.servlet;

public class DownloadException extends RuntimeException {
    public DownloadException(String message) { super(message); }
    public DownloadException(Exception cause) { super(cause); }
}
