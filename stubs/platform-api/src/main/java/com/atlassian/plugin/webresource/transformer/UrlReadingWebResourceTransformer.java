/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.webresource.transformer;

public interface UrlReadingWebResourceTransformer {
    com.atlassian.plugin.servlet.DownloadableResource transform(TransformableResource transformableResource, com.atlassian.plugin.webresource.QueryParams params);
}
