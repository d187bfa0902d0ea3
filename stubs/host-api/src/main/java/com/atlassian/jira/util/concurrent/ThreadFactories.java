/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadFactories {
    private ThreadFactories() {
    }

    /** Daemon threads named after the prefix and a number. */
    public static ThreadFactory namedThreadFactory(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + ":thread-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
