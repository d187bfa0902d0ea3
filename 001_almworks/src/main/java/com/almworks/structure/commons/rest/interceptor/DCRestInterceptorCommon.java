package com.almworks.structure.commons.rest.interceptor;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.util.TypeUtils;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.cluster.ClusterManager;

import javax.ws.rs.core.NewCookie;

import org.jetbrains.annotations.Nullable;

/**
 * The cookie X-Structure-DC-Meta that REST responses carry in Data Center: the node id and a retry
 * count based on the number of live nodes, so that a client may retry a request that met a
 * connection error while the cluster or a node was briefly unavailable.
 */
public class DCRestInterceptorCommon {
  private static final String DC_META_COOKIE = "X-Structure-DC-Meta";
  private static final int MIN_RETRIES = 1;

  private final ClusterManager myClusterManager;
  /**
   * Both values are read once at construction, so a changed dark feature needs a new instance.
   */
  private final Boolean myDisabled = DarkFeatures.getBoolean("structure.dcRestInterceptor.disabled");
  /**
   * The multiplier defaults to 1.
   */
  private final int myRetryMultiplier = DarkFeatures.getInteger("structure.dcRestInterceptor.retryMultiplier", 1);

  public DCRestInterceptorCommon(ClusterManager clusterManager) {
    myClusterManager = clusterManager;
  }

  /**
   * Null when the cookie is switched off or the host is not a Data Center.
   */
  @Nullable
  public NewCookie createDCMetaCookie() {
    if (myDisabled || !CommonUtil.isDataCenter()) return null;
    // Live nodes times the multiplier, with at least 1.
    int retries = Math.max(myClusterManager.findLiveNodes().size() * myRetryMultiplier, MIN_RETRIES);
    String nodeId = TypeUtils.nn(myClusterManager.getNodeId());
    // The value is "nodeId|retries" encoded as one URI component; no path or domain is set, and
    // the cookie is not marked secure.
    return new NewCookie(DC_META_COOKIE, StructureUtil.encodeURIComponent(nodeId + '|' + retries), null, null, null, 0, false);
  }
}
