package com.almworks.structure.commons.rest;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.util.TypeUtils;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.plugins.rest.common.interceptor.MethodInvocation;
import com.atlassian.plugins.rest.common.interceptor.ResourceInterceptor;
import com.sun.jersey.api.core.HttpResponseContext;

import java.lang.reflect.InvocationTargetException;

import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

/*
* Add a cookie argument X-Structure-DC-Meta to all REST responses in Data Center, including
* nodeId and a retry count based on the number of live Data Center nodes.
*
* The cookie is intended to allow REST clients to retry requests for which they've got a connection
* exception/timeout in a DC environment, i.e. when the cluster or some node in it is temporarily unavailable.
* */
public class DCRestInterceptor implements ResourceInterceptor {
  private static final String DC_META_COOKIE = "X-Structure-DC-Meta";

  private static final int MIN_RETRIES = 1;

  private final ClusterManager myClusterManager;

  private final Boolean myDisabled = DarkFeatures.getBoolean("structure.dcRestInterceptor.disabled");
  private final int myRetryMultiplier = DarkFeatures.getInteger("structure.dcRestInterceptor.retryMultiplier", 1);

  public DCRestInterceptor(ClusterManager clusterManager) {
    myClusterManager = clusterManager;
  }

  @Override
  public void intercept(MethodInvocation invocation) throws IllegalAccessException, InvocationTargetException {
    // The resource runs first; the cookie is added to whatever response it built.
    invocation.invoke();

    if (myDisabled || !CommonUtil.isDataCenter()) return;

    HttpResponseContext responseContext = invocation.getHttpContext().getResponse();
    Response response = responseContext.getResponse();

    // Live nodes times the multiplier, with at least 1; e.g. 3 nodes and multiplier 2 give 6, and
    // 0 live nodes give 1.
    int retries = Math.max(myClusterManager.findLiveNodes().size() * myRetryMultiplier, MIN_RETRIES);

    Response.ResponseBuilder builder = Response.fromResponse(response);

    String nodeId = TypeUtils.nn(myClusterManager.getNodeId());
    // The value is the node ID and retry count joined by '|' and URI-encoded, e.g. node1|6.
    builder.cookie(new NewCookie(DC_META_COOKIE, StructureUtil.encodeURIComponent(nodeId + '|' + retries), null, null, null, 0, false));

    responseContext.setResponse(builder.build());
  }
}
