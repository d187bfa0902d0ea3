/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.webresource.transformer;

public interface TransformableResource {
    com.atlassian.plugin.servlet.DownloadableResource nextResource();
    com.atlassian.plugin.elements.ResourceLocation location();
}
