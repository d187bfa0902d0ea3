/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.webresource.transformer;

/** The transformers every resource of a type goes through. */
public interface StaticTransformers {
}
