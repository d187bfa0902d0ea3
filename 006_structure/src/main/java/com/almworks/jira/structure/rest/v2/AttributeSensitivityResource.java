/*
 * Exposes the attribute sensitivity settings over REST. A read returns the mode by its code and
 * the non-sensitive specs sorted by id. An update replaces mode and specs together by storing a
 * new immutable settings bean. A separate endpoint checks one attribute spec sent as raw JSON.
 * Failures come back as bad requests carrying a message rather than as thrown errors.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.settings.AttributeSensitivityMode;
import com.almworks.jira.structure.api.settings.AttributeSensitivitySettings;
import com.almworks.jira.structure.api.settings.ImmutableAttributeSensitivitySettingsBean;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestAttributeSensitivity;
import com.almworks.structure.commons.rest.AdminRequired;
import com.almworks.structure.commons.rest.RestEmpty;
import com.atlassian.jira.util.I18nHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

@Path("/attribute-sensitivity")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AdminRequired
public class AttributeSensitivityResource extends AbstractStructurePluginResource {
  private final StructureConfiguration myConfiguration;
  private final I18nHelper myI18nHelper;

  @Inject
  public AttributeSensitivityResource(StructurePluginHelper helper) {
    super(helper);
    myConfiguration = helper.getConfiguration();
    myI18nHelper = helper.getI18n();
  }

  @POST
  @Path("/validate")
  public Response checkAttributeSpec(String json) {
    // A null or empty body is rejected with the localized spec-empty message before any parsing.
    if(json == null || json.isEmpty()) {
      return badRequest(myI18nHelper.getText("str.admin.attrSensitivity.error.specEmpty"));
    } else {
      try {
        RestAttributeSpec restSpec = StructureUtil.fromJson(json, RestAttributeSpec.class);
        // The converted spec is discarded; the call is made only for its checks. Any exception
        // from it or from parsing becomes a bad request with its localized message.
        RestAttributeSpec.fromRestNotNull(restSpec);
      } catch (Exception e) {
        return badRequest(e.getLocalizedMessage());
      }
      return ok(RestEmpty.EMPTY);
    }
  }

  @GET
  public RestAttributeSensitivity sensitivitySettings() {
    AttributeSensitivitySettings settings = myConfiguration.getAttributeSensitivitySettings();
    return createResponse(settings);
  }

  private RestAttributeSensitivity createResponse(@NotNull AttributeSensitivitySettings settings) {
    RestAttributeSensitivity result = new RestAttributeSensitivity();
    result.sensitivityMode = settings.getSensitivityMode().getCode();
    // Sorting by id gives the returned specs the same order on every read of unchanged settings.
    result.nonSensitiveAttributeSpecs = settings.getNonSensitiveAttributes().stream()
      .sorted(Comparator.comparing(AttributeSpec::getId))
      .map(RestAttributeSpec::toRest)
      .collect(Collectors.toList());
    return result;
  }

  @PUT
  public Response update(RestAttributeSensitivity settings) {
    if (settings == null) {
      return badRequest();
    }

    try {
      final AttributeSensitivityMode updatedMode = AttributeSensitivityMode.valueOf(settings.sensitivityMode);
      final List<RestAttributeSpec> restSpecs = settings.nonSensitiveAttributeSpecs;
      final Set<AttributeSpec<?>> updatedNonSensitiveSpecs;
      // A missing or empty list clears the non-sensitive specs. Equal specs in the list collapse
      // into one set entry.
      if (restSpecs != null && !restSpecs.isEmpty()) {
        updatedNonSensitiveSpecs = restSpecs.stream()
            .map(RestAttributeSpec::fromRestNotNull)
            .collect(Collectors.toSet());
      } else {
        updatedNonSensitiveSpecs = Collections.emptySet();
      }

      this.myConfiguration.setAttributeSensitivitySettings(
        new ImmutableAttributeSensitivitySettingsBean(updatedMode, updatedNonSensitiveSpecs));

      return noContent();
    } catch (IllegalArgumentException e) {
      return badRequest(myI18nHelper.getText("str.admin.attrSensitivity.error.invalidInput", e.getMessage()));
    } catch (Exception e) {
      return badRequest(e.getMessage());
    }
  }
}
