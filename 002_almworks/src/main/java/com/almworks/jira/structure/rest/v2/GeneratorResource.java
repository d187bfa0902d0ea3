/*
 * Serves a read-only JSON endpoint that lists structure generators. The GET handler takes the
 * descriptors from the injected extension service and converts each one to its REST form. It
 * returns only the ones that convert to a non-null value.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.extension.GeneratorDescriptor;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestGeneratorsResponse;
import com.almworks.jira.structure.rest.v2.data.RestStructureGenerator;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Anonymous access is allowed, so callers need not be logged in to read the generator list.
 */
@Path("/generator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
public class GeneratorResource extends AbstractStructurePluginResource {
  private final ExtensionService myExtensionService;

  public GeneratorResource(StructurePluginHelper helper, ExtensionService extensionService) {
    super(helper);
    myExtensionService = extensionService;
  }

  @GET
  public RestGeneratorsResponse getGenerators() {
    RestGeneratorsResponse response = new RestGeneratorsResponse();
    Collection<GeneratorDescriptor> descriptors = myExtensionService.getStructureGenerators().getDescriptors();
    // The descriptor count is only an upper bound on the list size. Descriptors whose conversion
    // returns null are skipped, so the list can be shorter than the descriptors, or empty.
    response.generators = new ArrayList<>(descriptors.size());
    for (GeneratorDescriptor descriptor : descriptors) {
      RestStructureGenerator restStructureGenerator = RestStructureGenerator.fromDescriptor(descriptor);
      if (restStructureGenerator != null) {
        response.generators.add(restStructureGenerator);
      }
    }
    return response;
  }
}
