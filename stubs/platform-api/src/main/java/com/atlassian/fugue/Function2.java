/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.fugue;

public interface Function2<F1, F2, T> {
    T apply(F1 arg1, F2 arg2);
}
