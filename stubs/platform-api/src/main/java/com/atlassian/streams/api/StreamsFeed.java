/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.streams.api;

import com.atlassian.streams.api.common.Option;
import java.util.List;

/** The entries of a stream with its title. */
public class StreamsFeed {
    private final String myTitle;
    private final List<StreamsEntry> myEntries;
    private final Option<String> mySubtitle;

    public StreamsFeed(String title, Iterable<StreamsEntry> entries, Option<String> subtitle) {
        myTitle = title;
        myEntries = com.google.common.collect.ImmutableList.copyOf(entries);
        mySubtitle = subtitle;
    }

    public String getTitle() { return myTitle; }
    public List<StreamsEntry> getEntries() { return myEntries; }
}
