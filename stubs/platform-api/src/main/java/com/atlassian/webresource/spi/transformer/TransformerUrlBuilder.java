/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.webresource.spi.transformer;

public interface TransformerUrlBuilder {
    void addToUrl(com.atlassian.webresource.api.url.UrlBuilder urlBuilder);
}
