/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.streams.spi;

import java.util.concurrent.Callable;

/** A task of the stream that can be stopped. */
public interface CancellableTask<T> extends Callable<T> {
    enum Result {
        CANCELLED, CANNOT_CANCEL, INTERRUPT
    }

    Result cancel();
}
