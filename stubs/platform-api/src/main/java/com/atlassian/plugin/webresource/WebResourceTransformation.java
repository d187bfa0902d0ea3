/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.webresource;

/** The transformers of the resources of one type in a web resource. */
public class WebResourceTransformation {
    private final String myExtension;

    public WebResourceTransformation(String extension) {
        myExtension = extension;
    }

    public String getExtension() {
        return myExtension;
    }
}
