/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.fugue.retry;

/** Looks at an exception of a failed attempt; throws it to stop retrying. */
public interface ExceptionHandler {
    void handle(RuntimeException e);
}
