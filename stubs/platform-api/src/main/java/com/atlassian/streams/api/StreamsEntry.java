/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.streams.api;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.streams.api.common.ImmutableNonEmptyList;
import com.atlassian.streams.api.common.Option;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import org.joda.time.DateTime;

/** One entry of an activity stream: who did what to which objects, when, rendered by its renderer. */
public class StreamsEntry {
    private final Parameters myParams;
    private final I18nResolver myI18nResolver;

    /**
     * This stub checks no part, so an unset one reads back as null; the library's entry requires
     * its id, date, authors, verb and renderer.
     */
    public StreamsEntry(Parameters params, I18nResolver i18nResolver) {
        myParams = params;
        myI18nResolver = i18nResolver;
    }

    public static Parameters params() {
        return new Parameters();
    }

    public URI getId() { return myParams.myId; }
    public DateTime getPostedDate() { return myParams.myPostedDate; }
    public ImmutableNonEmptyList<UserProfile> getAuthors() { return myParams.myAuthors; }
    public ActivityVerb getVerb() { return myParams.myVerb; }
    public Renderer getRenderer() { return myParams.myRenderer; }
    public String getApplicationType() { return myParams.myApplicationType; }
    public I18nResolver getI18nResolver() { return myI18nResolver; }

    /** The parts of an entry, set one by one. */
    public static class Parameters {
        private URI myId;
        private URI myAlternateLinkUri;
        private DateTime myPostedDate;
        private ImmutableNonEmptyList<UserProfile> myAuthors;
        private ActivityVerb myVerb;
        /**
         * Kept but never read back in this stub; the library's entry returns its activity objects.
         */
        private final List<ActivityObject> myActivityObjects = new ArrayList<>();
        private Renderer myRenderer;
        private String myApplicationType;

        public Parameters id(URI id) { myId = id; return this; }
        public Parameters alternateLinkUri(URI uri) { myAlternateLinkUri = uri; return this; }
        public Parameters postedDate(DateTime date) { myPostedDate = date; return this; }
        public Parameters authors(ImmutableNonEmptyList<UserProfile> authors) { myAuthors = authors; return this; }
        public Parameters verb(ActivityVerb verb) { myVerb = verb; return this; }
        public Parameters addActivityObject(ActivityObject object) { myActivityObjects.add(object); return this; }
        public Parameters renderer(Renderer renderer) { myRenderer = renderer; return this; }
        public Parameters applicationType(String applicationType) { myApplicationType = applicationType; return this; }
    }

    /** An object that an activity acts on. */
    public static class ActivityObject {
        private final ActivityObjectParameters myParams;

        public ActivityObject(ActivityObjectParameters params) {
            myParams = params;
        }

        public static ActivityObjectParameters params() {
            return new ActivityObjectParameters();
        }

        public Option<String> getId() { return Option.option(myParams.myId); }
        public Option<URI> getAlternateLinkUri() { return Option.option(myParams.myAlternateLinkUri); }
        public Option<String> getTitle() { return myParams.myTitle; }
        public Option<ActivityObjectType> getActivityObjectType() { return Option.option(myParams.myType); }
    }

    public static class ActivityObjectParameters {
        private String myId;
        private URI myAlternateLinkUri;
        private Option<String> myTitle = Option.none();
        private ActivityObjectType myType;

        public ActivityObjectParameters id(String id) { myId = id; return this; }
        public ActivityObjectParameters alternateLinkUri(URI uri) { myAlternateLinkUri = uri; return this; }
        public ActivityObjectParameters title(Option<String> title) { myTitle = title; return this; }
        public ActivityObjectParameters activityObjectType(ActivityObjectType type) { myType = type; return this; }
    }

    /** Renders an entry's title, summary and content. */
    public interface Renderer {
        Html renderTitleAsHtml(StreamsEntry entry);
        Option<Html> renderSummaryAsHtml(StreamsEntry entry);
        Option<Html> renderContentAsHtml(StreamsEntry entry);
    }
}
