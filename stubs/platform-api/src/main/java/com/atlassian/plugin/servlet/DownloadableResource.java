/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.servlet;

public interface DownloadableResource {
    boolean isResourceModified(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response);

    void serveResource(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws DownloadException;

    void streamResource(java.io.OutputStream out) throws DownloadException;

    String getContentType();
}
