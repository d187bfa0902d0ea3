/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package net.java.ao;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Accessor {
    String value();
}
