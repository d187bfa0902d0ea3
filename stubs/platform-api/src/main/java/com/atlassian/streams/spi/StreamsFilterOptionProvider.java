/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.streams.spi;

import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityVerb;

/** The filters and activities that a stream offers its readers. */
public interface StreamsFilterOptionProvider {
    Iterable<StreamsFilterOption> getFilterOptions();

    Iterable<ActivityOption> getActivities();

    /** An activity a reader can pick: an object type with a verb, and its display name. */
    class ActivityOption {
        private final String myDisplayName;
        private final ActivityObjectType myType;
        private final ActivityVerb myVerb;

        public ActivityOption(String displayName, ActivityObjectType type, ActivityVerb verb) {
            myDisplayName = displayName;
            myType = type;
            myVerb = verb;
        }

        public String getDisplayName() { return myDisplayName; }
        public ActivityObjectType getType() { return myType; }
        public ActivityVerb getVerb() { return myVerb; }

    }
}
