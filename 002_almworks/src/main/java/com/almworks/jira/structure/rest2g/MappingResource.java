/*
 * Answers a POST that maps a list of row ids onto each of several forests. For every requested
 * forest spec it loads the latest forest from the forest service, builds a row mapper for it
 * through the row manager, and maps each requested row in request order. It returns the per-forest
 * results together with the current item version.
 */
package com.almworks.jira.structure.rest2g;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.rest.RestVersion;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.RowMapper;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest2g.data.RestMappingRequest;
import com.almworks.jira.structure.rest2g.data.RestMappingResponse;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For a given set of forests and rowsIds this retrieves mapped versions of the rowIds for each of the provided forests.
 */
@Path("/mapping")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
public class MappingResource extends AbstractStructurePluginResource {
  private static final Logger logger = LoggerFactory.getLogger(MappingResource.class);
  private final ForestService myForestService;
  private final RowManager myRowManager;
  private final ItemTracker myItemTracker;

  public MappingResource(StructurePluginHelper pluginHelper, ForestService forestService, RowManager rowManager,
    ItemTracker itemTracker)
  {
    super(pluginHelper);
    myForestService = forestService;
    myRowManager = rowManager;
    myItemTracker = itemTracker;
  }

  @SuppressWarnings("UnusedDeclaration") // invoked via REST
  @POST
  public RestMappingResponse getMapping(RestMappingRequest mappingRequest) throws StructureException {
    RestMappingResponse result = new RestMappingResponse();
    // The request's row list is echoed back. Each mappedRows list is parallel to it: entry i is
    // the mapping of rows[i] in that forest.
    result.rows = mappingRequest.rows;
    result.mappings = new ArrayList<RestMappingResponse.MappingResponse>(mappingRequest.forestSpecs.size());
    // The item version is taken once, before any forest is loaded, and is shared by all mappings.
    result.itemsVersion = RestVersion.fromModel(myItemTracker.getCurrentVersion());

    for (RestForestSpec spec : mappingRequest.forestSpecs) {
      // A StructureException from the forest service is not caught here, so one failing spec fails
      // the whole request.
      VersionedForest forest = myForestService.getForestSource(ForestSpec.fromRest(spec)).getLatest();
      RowMapper rowMapper = myRowManager.createMapper(forest.getForest());
      RestMappingResponse.MappingResponse mapping = new RestMappingResponse.MappingResponse();
      // One mapping is added per spec, in spec order, so the mappings list lines up with
      // forestSpecs.
      result.mappings.add(mapping);
      mapping.forestSpec = spec;
      mapping.mappedRows = new ArrayList<Long>();
      for (Long rowId : mappingRequest.rows) {
        mapping.mappedRows.add(rowMapper.mapRow(rowId));
      }
    }
    return result;
  }
}
