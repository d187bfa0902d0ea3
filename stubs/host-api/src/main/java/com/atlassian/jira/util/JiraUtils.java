/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

import com.atlassian.jira.component.ComponentAccessor;
import java.lang.reflect.Constructor;
import java.util.Collection;

public final class JiraUtils {
    private JiraUtils() {
    }

    /**
     * Makes an object of the class with its greediest public constructor, each argument taken from the given
     * components (the first of a fitting type), else from the host's components.
     */
    public static Object loadComponent(Class<?> clazz, Collection<?> extraComponents) {
        Constructor<?> best = null;
        for (Constructor<?> c : clazz.getConstructors()) {
            if (best == null || c.getParameterCount() > best.getParameterCount()) best = c;
        }
        if (best == null) throw new IllegalArgumentException("no public constructor: " + clazz.getName());
        Class<?>[] types = best.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = null;
            for (Object o : extraComponents) {
                if (types[i].isInstance(o)) { arg = o; break; }
            }
            args[i] = arg != null ? arg : ComponentAccessor.getComponent(types[i]);
        }
        try {
            return best.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make " + clazz.getName(), e);
        }
    }
}
