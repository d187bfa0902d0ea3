/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.applinks.api.application.confluence;

import com.atlassian.applinks.api.ApplicationType;

/** The type of an application link to a wiki. */
public interface ConfluenceApplicationType extends ApplicationType {
}
