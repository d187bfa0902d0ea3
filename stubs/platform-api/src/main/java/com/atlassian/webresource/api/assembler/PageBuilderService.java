/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.webresource.api.assembler;

public interface PageBuilderService {
    /** The resources of the page being built for the current request. */
    WebResourceAssembler assembler();
}
