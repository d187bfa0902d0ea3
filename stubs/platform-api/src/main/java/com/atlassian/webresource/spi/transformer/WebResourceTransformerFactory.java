/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.webresource.spi.transformer;

public interface WebResourceTransformerFactory {
    TransformerUrlBuilder makeUrlBuilder(com.atlassian.webresource.api.transformer.TransformerParameters parameters);
    UrlReadingWebResourceTransformer makeResourceTransformer(com.atlassian.webresource.api.transformer.TransformerParameters parameters);
}
