/*
 * Manages attribute subscriptions over REST. A client creates one for a window of forest,
 * attributes and rows, then reads, replaces or patches that window, and drops it when done. Each
 * reply echoes the current window. When valuesUpdate is true, the reply waits a bounded time for
 * values to load and returns the changes since the version the client passed. The timeout is
 * passed as a supplier, so it is computed only when values are actually loaded.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscription;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscriptionService;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscriptionUpdate;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestSubscriptionData;
import com.almworks.jira.structure.rest.v2.data.RestSubscriptionUpdate;
import com.almworks.jira.structure.rest.v2.data.RestSubscriptionWindow;
import com.almworks.structure.commons.rest.interceptor.InterceptorDynamicBinding;
import com.almworks.structure.commons.rest.interceptor.jira9.DCRestInterceptorJ9;
import com.almworks.structure.commons.rest.interceptor.jira9.NoCacheRestInterceptorJ9;
import com.almworks.structure.commons.rest.interceptor.jira9.StructureRestInterceptorJ9;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.Nullable;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.APPLICATION_XML;

/**
 * Replies are produced as JSON or XML, while request bodies must be JSON.
 */
@Path("attribute/subscription")
@Produces({APPLICATION_JSON, APPLICATION_XML})
@Consumes(APPLICATION_JSON)
@AnonymousAllowed
@AnonymousSiteAccess
@InterceptorChain({NoCacheRestInterceptorJ9.class, StructureRestInterceptorJ9.class, DCRestInterceptorJ9.class})
@InterceptorDynamicBinding({
  "com.almworks.structure.commons.rest.interceptor.jira10.NoCacheRestInterceptorJ10",
  "com.almworks.structure.commons.rest.interceptor.jira10.StructureRestInterceptorJ10",
  "com.almworks.structure.commons.rest.interceptor.jira10.DCRestInterceptorJ10"
})
public class AttributeSubscriptionResource extends AbstractStructurePluginResource {
  // Upper bound for a requested wait, in milliseconds (one minute).
  private static final int TIMEOUT_HARD_LIMIT = 60 * 1000;
  private final AttributeSubscriptionService mySubscriptionService;
  // Wait used when a request gives no valuesTimeout, in milliseconds: 1000 unless the dark feature
  // sets another value.
  private final long myDefaultValuesTimeout = DarkFeatures.getLong("structure.rest.attribute.valuesTimeout", 1000);

  @Inject
  public AttributeSubscriptionResource(StructurePluginHelper helper, AttributeSubscriptionService subscriptionService) {
    super(helper);
    mySubscriptionService = subscriptionService;
  }

  @POST
  public RestSubscriptionData create(@QueryParam("valuesUpdate") Boolean valuesUpdate,
    @QueryParam("valuesTimeout") Long valuesTimeout, RestSubscriptionWindow window)
  {
    // A new subscription has its whole window set from the body. The reply passes no signature or
    // version, so any update is taken from DataVersion.ZERO.
    AttributeSubscription subscription = mySubscriptionService.createSubscription();
    updateSubscription(subscription, window);
    return createReply(subscription, valuesUpdate, () -> getTimeout(valuesTimeout), null, null, false);
  }

  @GET
  @Path("{id}")
  public RestSubscriptionData get(@PathParam("id") Long id, @QueryParam("valuesUpdate") Boolean valuesUpdate,
    @QueryParam("valuesTimeout") Long valuesTimeout, @QueryParam("signature") Integer signature, @QueryParam("version") Integer version,
    @QueryParam("skipLoading") Boolean skipLoading) throws StructureException
  {
    AttributeSubscription subscription = mySubscriptionService.getSubscription(id);
    // skipLoading, offered only here, returns what is already loaded without calling loadValues or
    // waiting.
    return createReply(subscription, valuesUpdate, () -> getTimeout(valuesTimeout), signature, version, skipLoading != null && skipLoading);
  }

  @PUT
  @Path("{id}")
  public RestSubscriptionData update(@PathParam("id") Long id, @QueryParam("valuesUpdate") Boolean valuesUpdate,
    @QueryParam("valuesTimeout") Long valuesTimeout, @QueryParam("signature") Integer signature, @QueryParam("version") Integer version,
    RestSubscriptionWindow window) throws StructureException
  {
    AttributeSubscription subscription = mySubscriptionService.getSubscription(id);
    // Unlike patch, every part of the window is replaced from the body.
    updateSubscription(subscription, window);
    return createReply(subscription, valuesUpdate, () -> getTimeout(valuesTimeout) , signature, version, false);
  }

  @POST
  @Path("{id}/patch")
  public RestSubscriptionData patch(@PathParam("id") Long id, @QueryParam("valuesUpdate") Boolean valuesUpdate,
    @QueryParam("valuesTimeout") Long valuesTimeout, @QueryParam("signature") Integer signature, @QueryParam("version") Integer version,
    RestSubscriptionWindow window) throws StructureException
  {
    AttributeSubscription subscription = mySubscriptionService.getSubscription(id);
    // Only the parts present in the body are changed; a null forestSpec, attributes or rows keeps
    // its current value.
    subscription.changeSubscription(p -> {
      if (window.forestSpec != null) {
        p.setForest(ForestSpec.fromRest(window.forestSpec));
      }
      if (window.attributes != null) {
        p.setAttributes(RestAttributeSpec.fromRestCollection(window.attributes));
      }
      if (window.rows != null) {
        p.setRows(LongArray.create(window.rows));
      }
    });
    return createReply(subscription, valuesUpdate, () -> getTimeout(valuesTimeout), signature, version, false);
  }

  @DELETE
  @Path("{id}")
  public Response delete(@PathParam("id") Long id) throws StructureException {
    mySubscriptionService.dropSubscription(id);
    return noContent();
  }

  private void updateSubscription(AttributeSubscription subscription, RestSubscriptionWindow window) {
    subscription.changeSubscription(p -> {
      p.setForest(ForestSpec.fromRest(window.forestSpec));
      p.setAttributes(RestAttributeSpec.fromRestCollection(window.attributes));
      p.setRows(LongArray.create(window.rows));
    });
  }

  // Builds the reply: the id and current window always, and the values update only when requested.
  public static RestSubscriptionData createReply(AttributeSubscription subscription, @Nullable Boolean valuesUpdate, final Supplier<Long> valuesTimeout,
    @Nullable Integer signature, @Nullable Integer version, final boolean skipLoading)
  {
    RestSubscriptionData r = new RestSubscriptionData();
    r.id = subscription.getSubscriptionId();
    r.window = getWindow(subscription);
    r.valuesUpdate = maybeGetUpdate(subscription, valuesUpdate, valuesTimeout, signature, version, skipLoading);
    return r;
  }

  private static RestSubscriptionUpdate maybeGetUpdate(AttributeSubscription subscription, @Nullable Boolean valuesUpdate,
    final Supplier<Long> valuesTimeout, @Nullable Integer signature, @Nullable Integer version, final boolean skipLoading)
  {
    RestSubscriptionUpdate r = null;
    // Without valuesUpdate=true no load or wait happens, and valuesUpdate in the reply stays null.
    if (valuesUpdate != null && valuesUpdate) {
      // The wait happens before isLoadingValues is read, so stillLoading tells whether the load
      // finished within the timeout.
      if (!skipLoading) {
        loadValuesWithTimeout(subscription, valuesTimeout);
      }

      boolean stillLoading = subscription.isLoadingValues();
      // Both signature and version are needed to resume from a client version. If either is
      // missing, the update is computed from DataVersion.ZERO.
      DataVersion fromVersion = (signature == null || version == null) ? DataVersion.ZERO : new DataVersion(signature, version);
      AttributeSubscriptionUpdate update = subscription.getUpdate(fromVersion);
      r = RestV2Util.createSubscriptionUpdate(subscription.getSubscriptionId(), null, subscription, fromVersion, update, stillLoading);
    }
    return r;
  }

  private long getTimeout(@Nullable Long timeout) {
    // Clamps the wait to 0..60000 ms, using the default for null. For example, 120000 gives 60000,
    // -5 gives 0, and null gives 1000 unless the dark feature overrides it.
    return Math.max(0, Math.min(TIMEOUT_HARD_LIMIT, timeout == null ? myDefaultValuesTimeout : timeout));
  }

  private static void loadValuesWithTimeout(AttributeSubscription subscription, final Supplier<Long> valuesTimeout) {
    long timeoutMillis = valuesTimeout.get();
    // Starts value loading and waits for it up to the timeout. With a timeout of 0 the wait ends
    // at once unless loading is already done. The future is not cancelled when the wait ends.
    Future<DataVersion> future = subscription.loadValues();
    try {
      future.get(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (ExecutionException e) {
      // A failed load is only logged, and the reply is still built from whatever the subscription
      // holds.
      logger.warn("problem executing value loading", e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so the request thread still sees the interruption.
      Thread.currentThread().interrupt();
    } catch (TimeoutException | CancellationException e) {
      // not loaded in time; the reply reports that loading is still going on
    }
  }

  // Echoes the subscription's current forest, attributes and rows, not the request body, so the
  // client sees the window after any change.
  private static RestSubscriptionWindow getWindow(AttributeSubscription subscription) {
    RestSubscriptionWindow r = new RestSubscriptionWindow();
    r.forestSpec = subscription.getForest().toRest();
    r.attributes = subscription.getAttributes().stream().map(RestAttributeSpec::toRest).collect(Collectors.toList());
    r.rows = subscription.getRows().toList();
    return r;
  }
}
