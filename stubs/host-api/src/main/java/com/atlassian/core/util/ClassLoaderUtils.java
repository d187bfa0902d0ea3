/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.core.util;

import java.io.InputStream;

public final class ClassLoaderUtils {
    private ClassLoaderUtils() {
    }

    /** The resource from the thread's class loader, else the calling class's. */
    public static InputStream getResourceAsStream(String resourceName, Class<?> callingClass) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = loader == null ? null : loader.getResourceAsStream(resourceName);
        if (in == null) in = callingClass.getClassLoader().getResourceAsStream(resourceName);
        if (in == null) in = callingClass.getResourceAsStream(resourceName.startsWith("/") ? resourceName : "/" + resourceName);
        return in;
    }
}
