/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.servlet.DownloadException;
import com.atlassian.plugin.servlet.DownloadableResource;

/** A resource whose text is the transformed text of another resource (read as UTF-8). */
public abstract class CharSequenceDownloadableResource implements DownloadableResource {
    private final DownloadableResource myOriginal;

    protected CharSequenceDownloadableResource(DownloadableResource originalResource) { myOriginal = originalResource; }

    protected abstract CharSequence transform(CharSequence original);

    public boolean isResourceModified(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) {
        return myOriginal.isResourceModified(request, response);
    }

    public void serveResource(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws DownloadException {
        try {
            response.setContentType(getContentType());
            streamResource(response.getOutputStream());
        } catch (java.io.IOException e) {
            throw new DownloadException(e);
        }
    }

    public void streamResource(java.io.OutputStream out) throws DownloadException {
        java.io.ByteArrayOutputStream original = new java.io.ByteArrayOutputStream();
        myOriginal.streamResource(original);
        try {
            out.write(transform(original.toString(java.nio.charset.StandardCharsets.UTF_8)).toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new DownloadException(e);
        }
    }

    public String getContentType() { return myOriginal.getContentType(); }
}
