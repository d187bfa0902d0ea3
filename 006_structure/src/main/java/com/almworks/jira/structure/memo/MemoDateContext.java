/*
 * Immutable pair of a time zone and a flag that disables date shifting, both set at construction
 * and only read back through getters.
 */
package com.almworks.jira.structure.memo;

import java.util.TimeZone;

public class MemoDateContext {
    private final TimeZone myTimeZone;
    private final boolean myDateShiftDisabled;

    public MemoDateContext(TimeZone timeZone, boolean dateShiftDisabled) {
        myTimeZone = timeZone;
        myDateShiftDisabled = dateShiftDisabled;
    }

    public TimeZone getTimeZone() {
        return myTimeZone;
    }

    public boolean isDateShiftDisabled() {
        return myDateShiftDisabled;
    }
}
