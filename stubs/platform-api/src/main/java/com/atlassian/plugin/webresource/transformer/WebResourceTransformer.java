/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.elements.ResourceLocation;
import org.w3c.dom.Element;

/** Changes the content of a web resource. */
public interface WebResourceTransformer {
    Object transform(Element configElement, ResourceLocation location, String filePath, Object nextResource);
}
