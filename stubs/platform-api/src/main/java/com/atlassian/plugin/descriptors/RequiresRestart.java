/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.descriptors;

/** Marks a module descriptor type whose modules take effect only after the host restarts. */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE)
public @interface RequiresRestart {
}
