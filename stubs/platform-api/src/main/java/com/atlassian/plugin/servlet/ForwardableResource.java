/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.servlet;

/** A resource served by forwarding the request to its location inside the web application. */
public class ForwardableResource implements DownloadableResource {
    private final com.atlassian.plugin.elements.ResourceLocation myLocation;

    public ForwardableResource(com.atlassian.plugin.elements.ResourceLocation location) { myLocation = location; }

    /** The forwarded-to resource decides on caching itself; this one never reports a change. */
    public boolean isResourceModified(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) { return false; }

    public void serveResource(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws DownloadException {
        try {
            request.getRequestDispatcher(myLocation.getLocation()).forward(request, response);
        } catch (javax.servlet.ServletException | java.io.IOException e) {
            throw new DownloadException(e);
        }
    }

    public void streamResource(java.io.OutputStream out) throws DownloadException {
        throw new DownloadException("a forwardable resource can only be served to a request: " + myLocation.getLocation());
    }

    public String getContentType() { return myLocation.getContentType(); }
}
