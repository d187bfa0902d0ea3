/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.webresource.spi.transformer;

public interface UrlReadingWebResourceTransformer {
    com.atlassian.plugin.servlet.DownloadableResource transform(com.atlassian.plugin.webresource.transformer.TransformableResource transformableResource, com.atlassian.webresource.api.QueryParams params);
}
