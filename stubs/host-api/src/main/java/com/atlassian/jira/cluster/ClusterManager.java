/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.cluster;

public interface ClusterManager {
    java.util.Collection<Node> findLiveNodes();
    String getNodeId();
    boolean isClustered();

    /** Reads the cluster's live nodes anew (a single node has nothing to refresh). */
    default void refreshLiveNodes() {
    }

    default java.util.Set<Node> getAllNodes() {
    return java.util.Collections.emptySet();
    }
}
