/*
 * Serves a GET endpoint, open to anonymous callers, that lists the default formula presets as
 * JSON. The handler reads every preset from the injected provider, sorts them by name, converts
 * each to its REST form and returns the list in an ok response.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.preset.DefaultFormulaPresets;
import com.almworks.jira.structure.preset.FormulaPreset;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestFormulaPreset;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.Comparator;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/formula-preset")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
public class FormulaPresetResource extends AbstractStructurePluginResource {
  /**
   * Provider of the presets; the endpoint lists only what it returns.
   */
  private final DefaultFormulaPresets myDefaultPresets;

  public FormulaPresetResource(StructurePluginHelper helper, DefaultFormulaPresets defaultPresets) {
    super(helper);
    myDefaultPresets = defaultPresets;
  }

  @GET
  public Response getFormulaPresets() {
    // Sorting by name gives a stable order whatever order the provider uses.
    return ok(myDefaultPresets.getPresets().stream()
      .sorted(Comparator.comparing(FormulaPreset::getName))
      .map(RestFormulaPreset::fromPreset)
      .collect(Collectors.toList()));
  }
}
