/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.core;

import com.atlassian.core.bean.EntityObject;

public abstract class ContentEntityObject extends EntityObject {
    private String myTitle;
    private String myBody = "";

    public String getTitle() {
        return myTitle;
    }

    public void setTitle(String title) {
        myTitle = title;
    }

    public String getBodyAsString() {
        return myBody;
    }

    public void setBodyAsString(String body) {
        myBody = body;
    }
}
