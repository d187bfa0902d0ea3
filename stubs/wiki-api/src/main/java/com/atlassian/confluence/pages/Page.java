/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.List;

public class Page extends ContentEntityObject {
    private Page myParent;
    private Space mySpace;
    private boolean myDeleted;
    private boolean myDraft;
    private final List<Page> myChildren = new ArrayList<>();

    public Page getParent() {
        return myParent;
    }

    public void setParent(Page parent) {
        myParent = parent;
    }

    public Space getSpace() {
        return mySpace;
    }

    public void setSpace(Space space) {
        mySpace = space;
    }

    /** In the trash. */
    public boolean isDeleted() {
        return myDeleted;
    }

    public void setDeleted(boolean deleted) {
        myDeleted = deleted;
    }

    /** A published page is indexed; a draft is not. */
    public boolean isIndexable() {
        return !myDraft;
    }

    public boolean isDraft() {
        return myDraft;
    }

    public void setDraft(boolean draft) {
        myDraft = draft;
    }

    /** Child pages in their order; changed through the page manager. */
    public List<Page> getChildren() {
        return myChildren;
    }

    @Override
    public String toString() {
        return "Page " + getId() + " " + getTitle();
    }
}
