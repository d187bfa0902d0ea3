/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An entity a user used lately. */
public class UserHistoryItem {
    /** A kind of history. */
    public static final class Type {
        private static final Map<String, Type> TYPES = new ConcurrentHashMap<>();
        private final String myName;

        private Type(String name) {
            myName = name;
        }

        public static Type getInstance(String name) {
            return TYPES.computeIfAbsent(name, Type::new);
        }

        public String getName() {
            return myName;
        }

        @Override
        public String toString() {
            return myName;
        }
    }

    public static final Type ISSUE = Type.getInstance("Issue");
    public static final Type PROJECT = Type.getInstance("Project");
    public static final Type ASSIGNEE = Type.getInstance("Assignee");
    public static final Type USED_USER = Type.getInstance("UsedUser");

    private final Type myType;
    private final String myEntityId;
    private final long myLastViewed;

    public UserHistoryItem(Type type, String entityId, long lastViewed) {
        myType = type;
        myEntityId = entityId;
        myLastViewed = lastViewed;
    }

    public Type getType() { return myType; }
    public String getEntityId() { return myEntityId; }
    public long getLastViewed() { return myLastViewed; }
}
