/*
 * Renders the Structure macro on a Confluence page. execute first parses the raw macro parameters
 * against a fixed parameter list, collecting validation messages into one shared errors list. It
 * adds derived values (id, readonly, query), then builds the Velocity model and renders the
 * template. Only when validation produced no errors and the application link resolves does it ping
 * the Jira side to confirm the plugin answers. A successful ping builds the external gadget URL,
 * while a failed one adds an error and marks the macro unavailable.
 */
package com.almworks.structure.confluence.macro;

import com.almworks.structure.confluence.macro.parameter.CommonMacroParameters;
import com.almworks.structure.confluence.macro.parameter.MacroParameter;
import com.almworks.structure.confluence.macro.rest.data.RestSettings;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureMacro extends AbstractMacro {
  private static final Logger log = LoggerFactory.getLogger(StructureMacro.class);

  /**
   * The query is read from the parameter named "<type>filter", so "text", "jql" and "sjql" pick
   * textfilter, jqlfilter and sjqlfilter. "saved" picks the saved filter id, and "none" finds no
   * such parameter and gives a null query.
   */
  private static final Set<String> FILTER_TYPES = new HashSet<>(Arrays.asList("none", "text", "jql", "sjql", "saved"));



  /**
   * An instance field rather than static, because the applink check uses myAppLinkClient. An
   * applink value passes only if it resolves to a Jira link, and structure, view and savedfilter
   * values must match LONG_PATTERN.
   */
  private final List<MacroParameter> myParameters = Arrays.asList(
    CommonMacroParameters.macroSize("width", "100%"),
    CommonMacroParameters.macroSize("height", "300px"),
    new MacroParameter("applink", true, v -> myAppLinkClient.getJiraLink(v) != null),
    new MacroParameter("structure", true, v -> LONG_PATTERN.matcher(v).matches()),
    new MacroParameter("view", false, v -> LONG_PATTERN.matcher(v).matches()),
    new MacroParameter("filtertype", false, "none", FILTER_TYPES::contains, Function.identity()),
    new MacroParameter("savedfilter", false, v -> LONG_PATTERN.matcher(v).matches()),
    new MacroParameter("textfilter"),
    new MacroParameter("jqlfilter"),
    new MacroParameter("sjqlfilter"),
    new MacroParameter("title"),
    new MacroParameter("editable"),
    new MacroParameter("structurename")
  );


  public StructureMacro(MacroAppLinkClient appLinkClient, I18nResolver i18nResolver) {
    super("structuremacro", appLinkClient, i18nResolver);
  }

  @Override
  public String execute(Map<String, String> formParams, String body, ConversionContext conversionContext) {
    // The same list is filled by parameter parsing and later by the Jira check, and the template
    // receives it.
    List<String> errors = new ArrayList<>();
    Map<String, Object> parsedFormParams = prepareFormParams(formParams, conversionContext, errors);
    Map<String, Object> velocityParams = prepareVelocityParams(parsedFormParams, errors);
    return VelocityUtils.getRenderedTemplate("templates/macro/structure-macro.vm", velocityParams);
  }

  private Map<String, Object> prepareFormParams(Map<String, String> formParams, ConversionContext conversionContext, List<String> errors) {
    Map<String, Object> parsedFormParams = new HashMap<>();
    parseParameters(myParameters, formParams, parsedFormParams, errors);
    parsedFormParams.put("id", getMacroId(conversionContext));
    // Read-only only when editable is exactly "false", so a missing or any other value leaves the
    // macro editable.
    parsedFormParams.put("readonly", "false".equals(formParams.get("editable")));
    // Uses the raw filtertype, not the parsed one, so a missing type looks up "nullfilter" and
    // yields null. For example, filtertype "jql" copies the jqlfilter text.
    parsedFormParams.put("query", formParams.get(formParams.get("filtertype") + "filter"));
    return parsedFormParams;
  }

  private Map<String, Object> prepareVelocityParams(Map<String, Object> parsedFormParams, List<String> errors) {
    Map<String, Object> velocityParams = new HashMap<>();
    // Starts from validation alone and may be switched to false below if the Jira check fails.
    velocityParams.put("available", errors.isEmpty());
    velocityParams.put("alttitle", myI18nResolver.getText("structuremacro.error.no-structure.title"));
    velocityParams.put("errors", errors);
    velocityParams.put("width", parsedFormParams.get("width"));
    velocityParams.put("height", parsedFormParams.get("height"));
    String title = (String)parsedFormParams.get("title");
    // An explicit title wins; otherwise the title is derived from the structure name.
    if (StringUtils.isNotBlank(title))
      velocityParams.put("title", title);
    else
      velocityParams.put("title", getMacroTitle((String)parsedFormParams.get("structurename")));
    ReadOnlyApplicationLink appLink = myAppLinkClient.getJiraLink((String)parsedFormParams.get("applink"));
    // Jira is contacted only for valid parameters and a resolvable link. Without a link neither
    // macroUrl nor a new error is set here.
    if (appLink != null && errors.isEmpty()) {
      if (!isStructureInstalled(appLink)) {
        velocityParams.put("available", false);
        errors.add(myI18nResolver.getText("structuremacro.error.no-structure.body"));
      } else {
        velocityParams.put("macroUrl", buildMacroUrl(appLink.getRpcUrl().toString(), parsedFormParams));
      }
    }
    return velocityParams;
  }

  private String buildMacroUrl(String appLinkUrl, Map<String, Object> parsedFormParams) {
    // A LinkedHashMap keeps these query parameters in insertion order in the built URL.
    Map<String, Object> urlParams = new LinkedHashMap<>();
    urlParams.put("s", parsedFormParams.get("structure"));
    urlParams.put("view", parsedFormParams.get("view"));
    urlParams.put("filter", parsedFormParams.get("filtertype"));
    urlParams.put("query", parsedFormParams.get("query"));
    urlParams.put("filterid", parsedFormParams.get("savedfilter"));
    urlParams.put("readonly", parsedFormParams.get("readonly"));
    urlParams.put("gadgetid", parsedFormParams.get("id"));
    return MacroUtil.buildUrlWithParams(appLinkUrl + "/secure/StructureExternalGadget.jspa", urlParams);
  }


  private boolean isStructureInstalled(@NotNull ReadOnlyApplicationLink appLink) {
    try {
      ApplicationLinkRequestFactory factory = appLink.createAuthenticatedRequestFactory();
      Response response = myAppLinkClient.get(factory, "/rest/structure/2.0/macro/settings?ping=true");
      // A 403 counts as installed, because the endpoint answered, so the gadget URL is still
      // built.
      if (response.getStatusCode() == 403)
        return true;
      // A successful response counts only if it reports the plugin installed or lists at least one
      // structure, view or saved filter.
      if (response.isSuccessful()) {
        RestSettings settings = response.getEntity(RestSettings.class);
        if (Boolean.TRUE.equals(settings.structureInstalled))
          return true;
        if (settings.structures != null && !settings.structures.isEmpty())
          return true;
        if (settings.views != null && !settings.views.isEmpty())
          return true;
        if (settings.savedfilters != null && !settings.savedfilters.isEmpty())
          return true;
        log.debug("Response from Jira server is successful but incomplete: {}", response.getResponseBodyAsString());
      } else {
        log.debug("Structure.Macro got unexpected response: status={}, body='{}'", response.getStatusCode(), response.getResponseBodyAsString());
      }
    } catch (ResponseException e) {
      log.warn("response exception while checking if structure is installed", e);
    } catch (CredentialsRequiredException | RuntimeException e) {
      log.warn("cannot check whether the structure plugin with correct version is installed", e);
    }
    // Every other outcome, including exceptions, returns false, which makes the caller add the
    // no-structure error.
    return false;
  }
}
