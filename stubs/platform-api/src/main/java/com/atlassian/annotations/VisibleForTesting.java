/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.annotations;

import java.lang.annotation.Documented;

/** Marks a member made wider than needed so that tests can reach it. */
@Documented
public @interface VisibleForTesting {
}
