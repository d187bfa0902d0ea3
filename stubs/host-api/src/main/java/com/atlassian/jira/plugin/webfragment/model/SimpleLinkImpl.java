/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.webfragment.model;

/** A link of a web section. */
public class SimpleLinkImpl implements SimpleLink {
    private final String myId;
    private final String myLabel;
    private final String myTitle;
    private final String myIconUrl;
    private final String myStyleClass;
    private final String myUrl;
    private final String myAccessKey;

    public SimpleLinkImpl(String id, String label, String title, String iconUrl, String styleClass, String url, String accessKey) {
        myId = id;
        myLabel = label;
        myTitle = title;
        myIconUrl = iconUrl;
        myStyleClass = styleClass;
        myUrl = url;
        myAccessKey = accessKey;
    }

    public String getId() { return myId; }
    public String getLabel() { return myLabel; }
    public String getTitle() { return myTitle; }
    public String getIconUrl() { return myIconUrl; }
    public String getStyleClass() { return myStyleClass; }
    public String getUrl() { return myUrl; }
}
