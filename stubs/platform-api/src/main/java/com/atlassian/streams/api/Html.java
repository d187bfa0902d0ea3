/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.streams.api;

import com.google.common.base.Function;

/** Text that is HTML already. */
public final class Html {
    private final String myValue;

    public Html(String value) {
        myValue = value;
    }

    public static Function<String, Html> html() {
        return Html::new;
    }

    @Override
    public String toString() {
        return myValue;
    }
}
