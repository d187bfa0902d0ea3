/*
 * Renders the Gantt macro on a Confluence page. The raw macro parameters and the rules in
 * myParameters go to parseParameters, which fills a Velocity model and an error list. If any error
 * comes back, its first entry is returned in place of the chart. Otherwise the model gets the Jira
 * application link's RPC URL, a title and an id from the render context, and is rendered through
 * the gantt-macro template.
 */
package com.almworks.structure.confluence.gantt.macro;

import com.almworks.structure.confluence.macro.AbstractMacro;
import com.almworks.structure.confluence.macro.MacroAppLinkClient;
import com.almworks.structure.confluence.macro.StructureMacroParameter;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GanttMacro extends AbstractMacro {
  /**
   * Width and height are optional and pass through correctSize with their own defaults. Applink is
   * required and valid only if the app-link client resolves it to a Jira link at check time.
   * Structure is required and must match LONG_PATTERN. Structurename is accepted as is.
   */
  private final List<StructureMacroParameter> myParameters = Arrays.asList(
      new StructureMacroParameter("width", false, "100%", AbstractMacro::validateSize, s -> correctSize(s, "100%")),
      new StructureMacroParameter("height", false, "300px", AbstractMacro::validateSize, s -> correctSize(s, "300px")),
      new StructureMacroParameter("applink", true, v -> myAppLinkClient.getJiraLink(v) != null),
      new StructureMacroParameter("structure", true, v -> LONG_PATTERN.matcher(v).matches()),
      new StructureMacroParameter("structurename")
  );

  public GanttMacro(MacroAppLinkClient appLinkClient, I18nResolver i18nResolver) {
    super("ganttmacro", appLinkClient, i18nResolver);
  }

  @Override
  public String execute(Map<String, String> parameters, String s, ConversionContext conversionContext) {
    Map<String, Object> velocityParameters = new HashMap<>();
    List<String> errors = new ArrayList<>();
    parseParameters(myParameters, parameters, velocityParameters, errors);
    // Only the first error is shown as the macro output, and later ones are dropped.
    if (!errors.isEmpty()) {
      return errors.get(0);
    }

    // The link is resolved again here. If it can no longer be found, "link" is left out of the
    // model rather than failing the render.
    ReadOnlyApplicationLink appLink = myAppLinkClient.getJiraLink(parameters.get("applink"));
    if (appLink != null) {
      velocityParameters.put("link", appLink.getRpcUrl());
    }
    // The title is built from the optional structurename, which may be null.
    velocityParameters.put("title", getMacroTitle(parameters.get("structurename")));
    velocityParameters.put("id", getMacroId(conversionContext));

    return VelocityUtils.getRenderedTemplate("templates/gantt/macro/gantt-macro.vm", velocityParameters);
  }
}
