/*
 * Renders a Confluence macro that embeds a Gantt chart served by a linked Jira. execute validates
 * the form parameters, pings the Jira to learn whether Gantt is installed and which version it
 * has, then builds a Velocity model with errors, sizes, a welcome screen when no structure is
 * chosen, and the URL of the Jira gadget page. The parsed map and a shared errors list flow from
 * prepareFormParams into prepareVelocityParams, which may add further errors.
 */
package com.almworks.structure.confluence.macro;

import com.almworks.structure.confluence.macro.parameter.CommonMacroParameters;
import com.almworks.structure.confluence.macro.parameter.MacroParameter;
import com.almworks.structure.confluence.macro.rest.data.GanttPingResponse;
import com.almworks.structure.confluence.macro.util.GanttChartOption;
import com.almworks.structure.confluence.macro.util.JacksonUtils;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GanttMacro extends AbstractMacro {

  private static final Logger log = LoggerFactory.getLogger(GanttMacro.class);
  /**
   * The chosen filtertype plus "filter" names the form key holding the query, e.g. "jql" reads
   * "jqlfilter".
   */
  private static final Set<String> FILTER_TYPES =  new HashSet<>(Arrays.asList("none", "text", "jql", "sjql"));
  /**
   * Baseline ids are digits with an optional leading "g", e.g. "12" or "g12".
   */
  private static final Pattern BASELINE_PATTERN = Pattern.compile("g?[0-9]+");

  private final List<MacroParameter> myParameters;
  /**
   * Maps interval names to milliseconds; used both to validate refreshInterval and to compute
   * refreshIntervalMills.
   */
  private final Map<String, Long> myRefreshIntervals = new HashMap<>();
  private final ObjectMapper objectMapper = JacksonUtils.defaultMapper();
  /**
   * A structure value equal to this shows the welcome screen instead of a chart.
   */
  private static final String UNSELECTED_STRUCTURE = "0";

  public GanttMacro(MacroAppLinkClient appLinkClient, I18nResolver i18nResolver) {
    super("ganttmacro", appLinkClient, i18nResolver);
    createRefreshIntervals();
    // parseParameters applies these rules in this order; the applink rule accepts only ids that
    // resolve to a Jira link.
    myParameters = Arrays.asList(
      CommonMacroParameters.macroSize("width", "100%"),
      new MacroParameter("height", false, "300", CommonMacroParameters::validatePixelSize, Function.identity()),
      new MacroParameter("applink", true, (v) -> myAppLinkClient.getJiraLink(v) != null),
      new MacroParameter("structure", true, v -> LONG_PATTERN.matcher(v).matches()),
      new MacroParameter("hierarchyLevel", false, "0", v -> LONG_PATTERN.matcher(v).matches(), Function.identity()),
      new MacroParameter("structurename"),
      new MacroParameter("timelineZoom", true, "days", v -> !v.isEmpty(), Function.identity()),
      new MacroParameter("timelineMode", true, "0", v -> !v.isEmpty(), Function.identity()),
      new MacroParameter("todayOffset", false, "0", v -> LONG_PATTERN.matcher(v).matches(), Function.identity()),
      CommonMacroParameters.date("fixedStartDate", "yyyy-MM-dd"),
      new MacroParameter("fiscalYearStartMonth", false, "-1", this::isValidYearStartMonth, Function.identity()),
      new MacroParameter("filtertype", false, "none", FILTER_TYPES::contains, Function.identity()),
      new MacroParameter("savedfilter", false, v -> LONG_PATTERN.matcher(v).matches()),
      new MacroParameter("textfilter"),
      new MacroParameter("jqlfilter"),
      new MacroParameter("sjqlfilter"),
      new MacroParameter("baseline", false, "0", v -> BASELINE_PATTERN.matcher(v).matches(), Function.identity()),
      new MacroParameter("sandbox", false, "0", v -> LONG_PATTERN.matcher(v).matches(), Function.identity()),
      CommonMacroParameters.pixelsOrAuto("wbsWidth", "0"),
      new MacroParameter("refreshInterval", false, "never", myRefreshIntervals::containsKey, Function.identity()),
      new MacroParameter("wbs")
    );
  }

  @Override
  public String execute(Map<String, String> formParams, String s, ConversionContext conversionContext) {
    List<String> errors = new ArrayList<>();
    // Must follow form parsing: the Velocity model reads the parsed map and the errors collected
    // there.
    Map<String, Object> parsedFormParams = prepareFormParams(formParams, conversionContext, errors);
    Map<String, Object> velocityParams = prepareVelocityParams(parsedFormParams, errors);

    return VelocityUtils.getRenderedTemplate("templates/macro/gantt-macro.vm", velocityParams);
  }

  private Map<String, Object> prepareFormParams(Map<String, String> formParams, ConversionContext conversionContext, List<String> errors) {
    Map<String, Object> parsedFormParams = new HashMap<>();
    parseParameters(myParameters, formParams, parsedFormParams, errors);
    // The link may be absent, e.g. a blank applink value; then ganttInstalled and ganttVersion are
    // never set and the chart options use a null version.
    ReadOnlyApplicationLink appLink = myAppLinkClient.getJiraLink((String) parsedFormParams.get("applink"));
    GanttInfo ganttInfo = GanttInfo.EMPTY;
    if (appLink != null) {
      ganttInfo = getGanttInfo(appLink);
      parsedFormParams.put("ganttInstalled", ganttInfo.installed);
      parsedFormParams.put("ganttVersion", ganttInfo.version);
    }

    parsedFormParams.put("id", getMacroId(conversionContext));
    // Read from the raw form, so only the exact string "false" turns the work breakdown off; a
    // missing value gives true.
    parsedFormParams.put("wbs", !"false".equals(formParams.get("wbs")));
    parsedFormParams.put("chartOptions", getChartOptions(formParams, ganttInfo.version));
    // Uses the raw filtertype, so a missing one looks up "nullfilter" and the query is normally
    // null.
    parsedFormParams.put("query", formParams.get(formParams.get("filtertype") + "filter"));
    return parsedFormParams;
  }

  private Map<String, Object> prepareVelocityParams(Map<String, Object> parsedFormParams, List<String> errors) {
    Map<String, Object> velocityParams = new HashMap<>();
    velocityParams.put("alttitle", myI18nResolver.getText("structuremacro.error.no-structure.title"));
    velocityParams.put("available", errors.isEmpty());
    velocityParams.put("errors", errors);
    velocityParams.put("title", getMacroTitle((String) parsedFormParams.get("structurename")));
    velocityParams.put("width", parsedFormParams.get("width"));
    velocityParams.put("height", parsedFormParams.get("height"));

    // An unknown or missing interval falls back to 0, the same value as "never".
    velocityParams.put("refreshIntervalMills", myRefreshIntervals.getOrDefault(parsedFormParams.get("refreshInterval"), 0L));

    // Compared as text, so the structure value "0" selects the welcome screen.
    boolean isStructSelected = !parsedFormParams.get("structure").toString().equals(UNSELECTED_STRUCTURE);
    if (isStructSelected == false) {
      velocityParams.put("welcomeScreen", true);
      velocityParams.put("title", myI18nResolver.getText("ganttmacro.structure.isnotselected"));
      velocityParams.put("welcomeScreenText", myI18nResolver.getText("ganttmacro.welcome.screen.text"));

    }

    ReadOnlyApplicationLink appLink = myAppLinkClient.getJiraLink((String) parsedFormParams.get("applink"));
    if (appLink != null && errors.isEmpty()) {
      //gantt specific
      if (Boolean.FALSE.equals(parsedFormParams.get("ganttInstalled"))) {
        velocityParams.put("available", false);
        errors.add(myI18nResolver.getText("ganttmacro.error.not-installed"));
      } else {
        // Built only when the link resolves, no error exists and Gantt did not report as missing.
        String macroUrl = buildMacroUrl(appLink.getRpcUrl().toString(), parsedFormParams);
        velocityParams.put("macroUrl", macroUrl);
      }
    }
    if (!errors.isEmpty()) {
      // Error output needs a CSS length, so a height of "300" becomes "300px".
      velocityParams.put("height", parsedFormParams.getOrDefault("height", "300") + "px");
    }
    return velocityParams;
  }

  /**
   * The LinkedHashMap keeps the query parameters in this order and renames internal keys, e.g.
   * structure to structureId and baseline to baselineId.
   */
  private String buildMacroUrl(String appLinkUrl, Map<String, Object> parsedFormParams) {
    Map<String, Object> urlParams = new LinkedHashMap<>();
    urlParams.put("structureId", parsedFormParams.get("structure"));
    urlParams.put("gadgetid", parsedFormParams.get("id"));
    urlParams.put("wbs", parsedFormParams.get("wbs"));
    urlParams.put("wbsMaxWidth", parsedFormParams.get("wbsWidth"));
    urlParams.put("width", parsedFormParams.get("width"));
    urlParams.put("zoomLevel", parsedFormParams.get("timelineZoom"));
    urlParams.put("timelineMode", parsedFormParams.get("timelineMode"));
    urlParams.put("chartOptions", parsedFormParams.get("chartOptions"));
    urlParams.put("hierarchyLevel", parsedFormParams.get("hierarchyLevel"));
    urlParams.put("todayOffset", parsedFormParams.get("todayOffset"));
    urlParams.put("fixedStartDate", parsedFormParams.get("fixedStartDate"));
    urlParams.put("height", parsedFormParams.get("height"));
    urlParams.put("fiscalYearStartMonth", parsedFormParams.get("fiscalYearStartMonth"));
    urlParams.put("baselineId", parsedFormParams.get("baseline"));
    urlParams.put("sandboxId", parsedFormParams.get("sandbox"));
    urlParams.put("filterQuery", parsedFormParams.get("query"));
    urlParams.put("filterType", parsedFormParams.get("filtertype"));
    return MacroUtil.buildUrlWithParams(appLinkUrl + "/secure/GanttExternalGadget.jspa", urlParams);
  }

  @NotNull
  private String getChartOptions(Map<String, String> map, @Nullable String version) {
    List<String> result = new ArrayList<>();
    for (GanttChartOption option : GanttChartOption.getOptionsForVersion(version)) {
      if (!"false".equals(map.get(option.name))) {
        result.add(String.valueOf(option.id));
      }
    }
    return String.join("|", result);
  }

  private void createRefreshIntervals() {
    // Values are 0, 900000, 1800000, 3600000 and 7200000 milliseconds.
    myRefreshIntervals.put("never", 0L);
    myRefreshIntervals.put("every15minutes", TimeUnit.MINUTES.toMillis(15));
    myRefreshIntervals.put("every30minutes", TimeUnit.MINUTES.toMillis(30));
    myRefreshIntervals.put("everyHour", TimeUnit.HOURS.toMillis(1));
    myRefreshIntervals.put("every2Hours", TimeUnit.HOURS.toMillis(2));
  }

  /**
   * Accepts integers from -1 to 11, e.g. "0" and "11" pass while "12" and "abc" fail.
   */
  private boolean isValidYearStartMonth(String input) {
    try {
      int value = Integer.parseInt(input);
      return value >= -1 && value <= 11;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * Pings the linked Jira to find out whether Gantt is installed and which version it has.
   *
   * @param appLink is non-null
   * @return gantt response or not installed Gantt response
   */
  @NotNull
  private GanttInfo getGanttInfo(@NotNull ReadOnlyApplicationLink appLink) {
    // All failures are logged and yield EMPTY; responses needing credentials also arrive here,
    // since the handler returns them unchanged and isSuccessful decides.
    try {
      ApplicationLinkRequestFactory factory = appLink.createAuthenticatedRequestFactory();
      Response response = myAppLinkClient.get(factory, "/rest/structure-gantt/1.0/ganttmacro/ping");
      if (response.isSuccessful()) {
        String responseString = response.getResponseBodyAsString();
        GanttPingResponse pingResponse= objectMapper.readValue(responseString, GanttPingResponse.class);
        // A missing ganttInstalled value counts as not installed.
        return new GanttInfo(Boolean.TRUE.equals(pingResponse.ganttInstalled), pingResponse.ganttVersion);
      } else {
        log.debug("Gantt.Macro got unexpected response from Jira server: status={}, body='{}'", response.getStatusCode(), response.getResponseBodyAsString());
      }
    } catch (ResponseException e) {
      log.warn("response exception while checking if Gantt is installed", e);
    } catch (CredentialsRequiredException | RuntimeException e) {
      log.warn("cannot check whether the gantt plugin with correct version is installed", e);
    } catch (JsonProcessingException e) {
      log.warn("cannot parse ping response from Gantt chart", e);
    }
    return GanttInfo.EMPTY;
  }

  /**
   * EMPTY means not installed and no version.
   */
  private static class GanttInfo {
    private static final GanttInfo EMPTY = new GanttInfo(false, null);
    public boolean installed;
    public String version;

    public GanttInfo(boolean installed, @Nullable String version) {
      this.installed = installed;
      this.version = version;
    }
  }

}
