/*
 * Serves a read-only JSON list of the structure generators registered with the extension service,
 * and anonymous callers may use it. The single GET handler walks every descriptor, converts each
 * one into its REST form and collects the results into one response object.
 */
package com.almworks.jira.structure.rest2g;

import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.generator.GeneratorDescriptor;
import com.almworks.jira.structure.rest.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest2g.data.RestGeneratorsResponse;
import com.almworks.jira.structure.rest2g.data.RestStructureGenerator;
import com.almworks.jira.structure.services.ExtensionService;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/generator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
public class GeneratorResource extends AbstractStructurePluginResource {
  /**
   * Source of the generator descriptors. It is read on every request, so the response shows
   * whatever is registered at call time.
   */
  private final ExtensionService myExtensionService;

  public GeneratorResource(StructurePluginHelper pluginHelper, ExtensionService extensionService) {
    super(pluginHelper);
    myExtensionService = extensionService;
  }

  @GET
  public RestGeneratorsResponse getGenerators() {
    RestGeneratorsResponse restGeneratorsResponse = new RestGeneratorsResponse();
    Collection<GeneratorDescriptor> generatorDescriptors = myExtensionService.getStructureGenerators().getDescriptors();
    // Sized to the descriptor count as an upper bound; the list can end up shorter because of the
    // null check below.
    restGeneratorsResponse.generators = new ArrayList<RestStructureGenerator>(generatorDescriptors.size());
    for (GeneratorDescriptor descriptor : generatorDescriptors) {
      RestStructureGenerator restStructureGenerator = RestStructureGenerator.fromDescriptor(descriptor);
      // A descriptor whose conversion yields null is dropped rather than sent as a null entry.
      if (restStructureGenerator != null) {
        restGeneratorsResponse.generators.add(restStructureGenerator);
      }
    }

    return restGeneratorsResponse;
  }
}
