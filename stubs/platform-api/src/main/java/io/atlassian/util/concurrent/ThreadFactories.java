/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package io.atlassian.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadFactories {
    private ThreadFactories() {
    }

    /** Daemon threads named name:thread-N. */
    public static ThreadFactory namedThreadFactory(String name) {
        AtomicInteger counter = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + ":thread-" + counter.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
