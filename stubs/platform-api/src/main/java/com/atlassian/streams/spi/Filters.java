/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.streams.spi;

import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.api.ActivityVerb;
import com.atlassian.streams.api.common.Option;
import com.atlassian.streams.api.common.Pair;
import com.google.common.base.Predicate;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/** Reads the filters of a request. */
public final class Filters {
    private Filters() {
    }

    /** The values of the filters with the IS operator. */
    public static Set<String> getIsValues(Iterable<Pair<ActivityRequest.Operator, Iterable<String>>> filters) {
        return valuesOf(filters, ActivityRequest.Operator.IS);
    }

    /** The values of the filters with the NOT operator. */
    public static Set<String> getNotValues(Iterable<Pair<ActivityRequest.Operator, Iterable<String>>> filters) {
        return valuesOf(filters, ActivityRequest.Operator.NOT);
    }

    public static Set<String> getIssueKeys(ActivityRequest request) {
        return getIsValues(request.getStandardFilters().get(StandardStreamsFilterOption.ISSUE_KEY.getKey()));
    }

    public static Set<String> getNotIssueKeys(ActivityRequest request) {
        return getNotValues(request.getStandardFilters().get(StandardStreamsFilterOption.ISSUE_KEY.getKey()));
    }

    public static Set<String> getProjectKeys(ActivityRequest request) {
        return getIsValues(request.getStandardFilters().get(StandardStreamsFilterOption.PROJECT_KEY.getKey()));
    }

    /** The earliest date asked for (AFTER, or the first of BETWEEN), as milliseconds in the text. */
    public static Option<Date> getMinDate(ActivityRequest request) {
        return dateOf(request, true);
    }

    /** The latest date asked for (BEFORE, or the second of BETWEEN). */
    public static Option<Date> getMaxDate(ActivityRequest request) {
        return dateOf(request, false);
    }

    /** Whether the request asks for the activity: all are asked for when it names none. */
    public static Predicate<Pair<ActivityObjectType, ActivityVerb>> inActivities(ActivityRequest request) {
        Set<String> is = getIsValues(request.getStandardFilters().get(StandardStreamsFilterOption.ACTIVITY_KEY.getKey()));
        Set<String> not = getNotValues(request.getStandardFilters().get(StandardStreamsFilterOption.ACTIVITY_KEY.getKey()));
        return activity -> {
            String key = activity.first().key() + ":" + activity.second().key();
            return (is.isEmpty() || is.contains(key)) && !not.contains(key);
        };
    }

    private static Set<String> valuesOf(Iterable<Pair<ActivityRequest.Operator, Iterable<String>>> filters, ActivityRequest.Operator op) {
        Set<String> values = new LinkedHashSet<>();
        if (filters == null) return values;
        for (Pair<ActivityRequest.Operator, Iterable<String>> f : filters) {
            if (f.first() == op) for (String v : f.second()) values.add(v);
        }
        return values;
    }

    private static Option<Date> dateOf(ActivityRequest request, boolean min) {
        Iterable<Pair<ActivityRequest.Operator, Iterable<String>>> filters = request.getStandardFilters().get(StandardStreamsFilterOption.UPDATE_DATE.getKey());
        if (filters == null) return Option.none();
        for (Pair<ActivityRequest.Operator, Iterable<String>> f : filters) {
            java.util.Iterator<String> it = f.second().iterator();
            if (!it.hasNext()) continue;
            String first = it.next();
            if (f.first() == ActivityRequest.Operator.BETWEEN) {
                String second = it.hasNext() ? it.next() : null;
                String v = min ? first : second;
                if (v != null) return Option.some(new Date(Long.parseLong(v)));
            } else if (f.first() == (min ? ActivityRequest.Operator.AFTER : ActivityRequest.Operator.BEFORE)) {
                return Option.some(new Date(Long.parseLong(first)));
            }
        }
        return Option.none();
    }
}
