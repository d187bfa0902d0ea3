/*
 * Holds the fetched details of one Confluence page: its id, title, space, creator and last updater
 * with their timestamps and update message, labels, position, and ancestor and child lists. Values
 * are set once in the constructor and returned as given. The lists are stored by reference, so any
 * later change by whoever built them shows through the getters. UserInfo groups a user's name,
 * display name and icon URL the same way.
 */
package com.almworks.structure.pages;

import com.almworks.integers.LongList;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ConfluencePageInfo {
    private final ConfluencePageId myId;
    private final String myTitle;
    private final String mySpaceKey;
    private final UserInfo myLastUpdater;
    private final long myLastUpdated;
    private final String myLastUpdateMessage;
    private final UserInfo myCreator;
    private final long myCreated;
    private final List<String> myLabels;
    private final LongList myAncestors;
    private final int myPosition;
    private final LongList myChildren;

    public ConfluencePageInfo(@NotNull ConfluencePageId id, @NotNull String title, @NotNull String spaceKey, @NotNull UserInfo lastUpdater,
        long lastUpdated, @NotNull String lastUpdateMessage, @NotNull UserInfo creator, long created,
        @NotNull List<String> labels, @NotNull LongList ancestors, int position, @NotNull LongList children)
    {
        myId = id;
        myTitle = title;
        mySpaceKey = spaceKey;
        myLastUpdater = lastUpdater;
        myLastUpdated = lastUpdated;
        myLastUpdateMessage = lastUpdateMessage;
        myCreator = creator;
        myCreated = created;
        myLabels = labels;
        myAncestors = ancestors;
        myPosition = position;
        myChildren = children;
    }

    public String getTitle() {
        return myTitle;
    }

    public ConfluencePageId getId() {
        return myId;
    }

    public String getSpaceKey() {
        return mySpaceKey;
    }

    public UserInfo getLastUpdater() {
        return myLastUpdater;
    }

    public long getLastUpdated() {
        return myLastUpdated;
    }

    public String getLastUpdateMessage() {
        return myLastUpdateMessage;
    }

    public UserInfo getCreator() {
        return myCreator;
    }

    public long getCreated() {
        return myCreated;
    }

    public List<String> getLabels() {
        return myLabels;
    }

    public LongList getAncestors() {
        return myAncestors;
    }

    public int getPosition() {
        return myPosition;
    }

    public LongList getChildren() {
        return myChildren;
    }

    /**
     * Immutable holder for a user attached to the page, such as its creator or last updater.
     */
    public static class UserInfo {
        private final String myUsername;
        private final String myDisplayName;
        private final String myIconUrl;

        public UserInfo(@NotNull String username, @NotNull String displayName, @NotNull String iconUrl) {
            myUsername = username;
            myDisplayName = displayName;
            myIconUrl = iconUrl;
        }

        public String getUsername() {
            return myUsername;
        }

        public String getDisplayName() {
            return myDisplayName;
        }

        public String getIconUrl() {
            return myIconUrl;
        }
    }
}
