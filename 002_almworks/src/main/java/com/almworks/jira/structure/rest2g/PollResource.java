/*
 * Serves a POST that polls many forests and the item tracker in one round trip. Request forest
 * specs are converted up front, and then the work runs as an async job through the job manager.
 * For each forest it asks the forest source for an update since the client's version, and for
 * items it asks the tracker for an update since the client's item version. A single serializer
 * instance builds every part of the response and, at the end, supplies the table of item types it
 * wrote, alongside extension data.
 */
package com.almworks.jira.structure.rest2g;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestForestPollRequest;
import com.almworks.jira.structure.rest2g.data.RestPollRequest;
import com.almworks.jira.structure.rest2g.data.RestPollResponse;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.almworks.structure.commons.rest.ItemSerializer;
import com.almworks.structure.commons.rest.RestForestUpdate;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This resource is for requesting updates for one or more forests. When you request an update, Structure either returns
 * a bunch of modifications that you can apply to your forest to get a new one, or gives you a fresh forest.
 *
 * Several forests can be polled in a single request, together with item updates.
 */
@Path("/poll")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
public class PollResource extends AbstractStructurePluginResource {
  private static final Logger logger = LoggerFactory.getLogger(PollResource.class);
  /**
   * Converts one poll entry into a forest spec. It gives null both for a null entry and for a spec
   * the conversion rejects with IllegalArgumentException, which is logged as a warning instead of
   * failing the request.
   */
  private static final La<RestForestPollRequest, ForestSpec> REQUEST_SPEC = new La<RestForestPollRequest, ForestSpec>() {
    public ForestSpec la(RestForestPollRequest from) {
      if (from == null) return null;
      try {
        return ForestSpec.fromRest(from.spec);
      } catch (IllegalArgumentException e) {
        logger.warn("invalid forest spec requested: " + RestForestSpec.toString(from.spec));
        return null;
      }
    }
  };

  private final ForestService myForestService;
  private final RowManager myRowManager;
  private final ItemTracker myItemTracker;
  private final ItemTypeRegistry myTypeRegistry;
  private final ExtensionService myExtensionService;
  private final StructureJobManager myJobManager;

  public PollResource(StructurePluginHelper pluginHelper, ForestService forestService, RowManager rowManager,
    ItemTracker itemTracker, ItemTypeRegistry typeRegistry, ExtensionService extensionService, StructureJobManager jobManager)
  {
    super(pluginHelper);
    myForestService = forestService;
    myRowManager = rowManager;
    myItemTracker = itemTracker;
    myTypeRegistry = typeRegistry;
    myExtensionService = extensionService;
    myJobManager = jobManager;
  }

  @SuppressWarnings("UnusedDeclaration") // invoked via REST
  @POST
  public RestPollResponse poll(final RestPollRequest request)
    throws StructureException, InvalidDataException, StructureJobException, ErrorResponseException
  {
    // Spec conversion happens in callable(), before the returned callable runs, and its result is
    // captured for poll0, where the actual polling is done.
    return async(request, myJobManager, "generator", new AsyncRequest<RestPollRequest, RestPollResponse>() {
      @Override
      @NotNull
      public CallableE<RestPollResponse, ?> callable(@NotNull final RestPollRequest request)
          throws StructureException, InvalidDataException
      {
        final List<ForestSpec> specs = request.forests != null ? REQUEST_SPEC.arrayList(request.forests) : null;
        return new SimpleCallable<RestPollResponse>() {
          @Override
          public RestPollResponse call() {
            return poll0(request, specs);
          }
        };
      }
    });
  }

  /**
   * Here happens the actual work
   */
  private RestPollResponse poll0(RestPollRequest request, List<ForestSpec> forestSpecs) {
    RestPollResponse result = new RestPollResponse();
    final ItemSerializer serializer = new ItemSerializer(myTypeRegistry, myRowManager);
    if (request.forests != null) {
      // The specs list must line up one-to-one with request.forests, since the two are walked in
      // step below.
      assert forestSpecs != null && forestSpecs.size() == request.forests.size();
      Iterator<ForestSpec> specIt = forestSpecs.iterator();
      result.forestUpdates = new ArrayList<RestForestUpdate>();
      for (RestForestPollRequest forest : request.forests) {
        ForestSpec spec = specIt.next();
        // Entries whose spec was null or rejected are skipped with no update. So forestUpdates can
        // be shorter than request.forests, and its positions need not match.
        if (spec == null) continue;
        VersionedForestUpdate update = null;
        StructureException error = null;
        // A failing forest is recorded as an error in its own entry rather than stopping the poll,
        // so the other forests still get updates.
        try {
          ForestSource forestSource = myForestService.getForestSource(spec);
          update = forestSource.getUpdate(forest.version.toModel());
        } catch (StructureException e) {
          if (logger.isDebugEnabled())
            logger.debug("cannot get update for forest: " + forest.spec, e);
          error = e;
        }
        // With a null update, the entry carries only the spec, the client's version and the error.
        RestForestUpdate rfu = serializer.buildForestUpdate(forest.spec, forest.version, update, error, false);
        result.forestUpdates.add(rfu);
      }
    }
    if (request.items != null) {
      // The item update is taken after all forest updates are built.
      ItemVersionUpdate update = myItemTracker.getUpdate(request.items.version.toModel());
      result.itemsUpdate = serializer.buildItemsUpdate(update);
    }
    // Must run after every forest and item update is serialized, since it reports only the item
    // types those calls wrote; it also empties the serializer's set.
    result.itemTypes = serializer.flushItemTypes();
    result.extensionData = getExtensionData(myExtensionService, request.extensionRequests);
    return result;
  }
}
