/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.core.logging;

import java.util.ArrayList;
import java.util.List;

/** Errors logged on this thread. */
public class ThreadLocalErrorCollection {
    private static final ThreadLocal<List<Object>> ERRORS = ThreadLocal.withInitial(ArrayList::new);

    public static void clear() {
        ERRORS.get().clear();
    }

    public static void add(Object event) {
        ERRORS.get().add(event);
    }

    public static List<Object> getList() {
        return ERRORS.get();
    }
}
