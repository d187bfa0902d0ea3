/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.util.concurrent.atomic;

/** An atomic int. */
public class AtomicInteger extends java.util.concurrent.atomic.AtomicInteger {
    public AtomicInteger() {
    }

    public AtomicInteger(int initialValue) {
        super(initialValue);
    }
}
