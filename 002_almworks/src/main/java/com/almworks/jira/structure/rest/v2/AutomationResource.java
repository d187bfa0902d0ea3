/*
 * Serves one GET endpoint that lists the structure generators and effectors registered with the
 * extension service, converted to REST objects. It also reports whether the calling user may
 * configure each kind. The handler reads descriptors from the extension service and maps each
 * through its REST type's fromDescriptor. It then asks the plugin helper for the two configuration
 * permissions, for the user taken from StructureAuth.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.extension.EffectorDescriptor;
import com.almworks.jira.structure.extension.GeneratorDescriptor;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestAutomationResponse;
import com.almworks.jira.structure.rest.v2.data.RestEffector;
import com.almworks.jira.structure.rest.v2.data.RestStructureGenerator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
@Path("/automation")
public class AutomationResource extends AbstractStructurePluginResource {
  private final ExtensionService myExtensionService;

  public AutomationResource(StructurePluginHelper helper, ExtensionService extensionService) {
    super(helper);
    myExtensionService = extensionService;
  }

  @GET
  public RestAutomationResponse getAutomations() {
    ApplicationUser user = StructureAuth.getUser();
    RestAutomationResponse response = new RestAutomationResponse();
    Collection<GeneratorDescriptor> generatorDescriptors = myExtensionService.getStructureGenerators().getDescriptors();
    // The list is sized to the descriptor count as an upper bound; descriptors whose conversion
    // returns null are skipped, so the list can end up shorter.
    response.generators = new ArrayList<RestStructureGenerator>(generatorDescriptors.size());
    for (GeneratorDescriptor descriptor: generatorDescriptors) {
      RestStructureGenerator restStructureGenerator = RestStructureGenerator.fromDescriptor(descriptor);
      if (restStructureGenerator != null)
        response.generators.add(restStructureGenerator);
    }

    Collection<EffectorDescriptor> effectorDescriptors = myExtensionService.getStructureEffectors().getDescriptors();
    response.effectors = new ArrayList<>(effectorDescriptors.size());
    for (EffectorDescriptor descriptor: effectorDescriptors) {
      // Effectors follow the same conversion pattern as generators: null results are left out
      // rather than added.
      RestEffector restStructureGenerator = RestEffector.fromDescriptor(descriptor);
      if (restStructureGenerator != null)
        response.effectors.add(restStructureGenerator);
    }

    // Both permission flags are computed for the user read at the start, whether or not any
    // generators or effectors were found.
    response.generatorConfigurationAllowed = myHelper.isAllowed(CoreAppPermissions.CONFIGURE_GENERATORS, user);
    response.effectorConfigurationAllowed = myHelper.isAllowed(CoreAppPermissions.CONFIGURE_EFFECTORS, user);
    return response;
  }
}
