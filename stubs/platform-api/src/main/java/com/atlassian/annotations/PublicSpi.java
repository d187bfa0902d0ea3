/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface PublicSpi {
}
