/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.fugue.retry;

import com.google.common.base.Supplier;

public final class RetryFactory {
    private RetryFactory() {
    }

    /** A supplier that tries the given one up to the number of tries, handing each failure to the handler; the last failure is thrown. */
    public static <A> Supplier<A> create(Supplier<A> supplier, int tries, ExceptionHandler handler) {
        if (tries < 1) throw new IllegalArgumentException("tries must be at least 1");
        return () -> {
            RuntimeException last = null;
            for (int i = 0; i < tries; i++) {
                try {
                    return supplier.get();
                } catch (RuntimeException e) {
                    handler.handle(e);
                    last = e;
                }
            }
            throw last;
        };
    }
}
