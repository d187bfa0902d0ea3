/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.Page;
import com.atlassian.core.bean.EntityObject;

public class Space extends EntityObject {
    private String myKey;
    private String myName;
    private Page myHomePage;

    public Space(long id, String key, String name) {
        setId(id);
        myKey = key;
        myName = name;
    }

    public String getKey() {
        return myKey;
    }

    public String getName() {
        return myName;
    }

    public Page getHomePage() {
        return myHomePage;
    }

    public void setHomePage(Page homePage) {
        myHomePage = homePage;
    }

    @Override
    public String toString() {
        return "Space " + myKey;
    }
}
