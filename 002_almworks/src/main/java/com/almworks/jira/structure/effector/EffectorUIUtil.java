package com.almworks.jira.structure.effector;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.effector.instance.EffectorInstance;
import com.almworks.jira.structure.api.effector.process.EffectorProcess;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.attribute.EffectorSummaryLoader;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds display text and HTML snippets for effector processes.
 */
public class EffectorUIUtil {
  @NotNull
  public static String getProcessName(EffectorProcess process, ExtensionService extensionService,
    StructurePluginHelper helper)
  {
    // An undo process is named by a link to the audit page of the process it reverted. This takes
    // precedence over instances and a one-off module key.
    if (process.getRevertedProcessId() != null) {
      // %2$s is used twice, so the reverted id appears both in the URL and as the link text. The
      // first %s takes the base URL.
      String link = String.format("<a href=\"%s/secure/StructureEffectorAudit.jspa?processId=%2$s\" " +
        "target=\"_blank\">%2$s</a>", StructureUtil.getBaseUrl(), process.getRevertedProcessId());
      return "<span>" + helper.getI18n().getText("s.effector.processes.undo.of-process", link) + "</span>";
    }
    List<EffectorInstance> instances = EffectorProcessParameters.getEffectorInstances(process);
    // A process started from stored instances is named by their summaries. Otherwise the one-off
    // name is used, or "" if there is none.
    if (instances != null) {
      return getInstanceNames(extensionService, instances);
    }
    return StructureUtil.nnv(getOneOffProcessName(process, extensionService), "");
  }

  @Nullable
  public static String getOneOffProcessName(EffectorProcess process, ExtensionService extensionService)
  {
    String moduleKey = EffectorProcessParameters.getOneOffEffectorModuleKey(process);
    if (moduleKey == null) {
      return null;
    }
    return getEffectorName(extensionService, moduleKey, EffectorProcessParameters.getOneOffParameters(process));
  }

  /**
   * The result is already marked as HTML-safe, and should be output as it is. It also contains HTML that
   * cannot be escaped.
   */
  @HtmlSafe
  @NotNull
  public static String getInstanceNames(@NotNull ExtensionService extensionService,
    @Nullable List<EffectorInstance> instances)
  {
    // A null list gives "" with no span. An empty list gives "<span></span>". Several summaries
    // are joined with ", " inside one span.
    return instances == null ? "" : instances.stream()
      .map(instance -> EffectorSummaryLoader.getEffectorSummary(instance, extensionService))
      .collect(Collectors.joining(", ", "<span>", "</span>"));
  }

  /**
   * The result is marked as HTML-safe, and should be output as-is.
   */
  @HtmlSafe
  @NotNull
  public static String getEffectorName(@NotNull ExtensionService extensionService, @NotNull String moduleKey,
    Map<String, Object> parameters)
  {
    return StructureUtil.nnv(EffectorSummaryLoader.getEffectorSummary(moduleKey, parameters, extensionService), "");
  }

  /**
   * The result is marked as HTML-safe, and should be output as-is.
   */
  @HtmlSafe
  @NotNull
  public static String getStatusName(@Nullable EffectorProcess.Status status) {
    if (status == null) return "";
    // The i18n key is built from the enum constant's name, so renaming a constant changes which
    // key is looked up.
    return StructureUtil.getTextInCurrentUserLocale(String.format("s.effector.process.status.+%s+.name", status.name()));
  }

  /**
   * The result is marked as HTML-safe, and should be output as-is.
   */
  @HtmlSafe
  @NotNull
  public static String getStatusNameForCss(@Nullable EffectorProcess.Status status) {
    if (status == null) return "";
    // Locale.US keeps lowercasing independent of the server locale. A name like A_B becomes "a-b".
    return status.name().toLowerCase(Locale.US).replace('_', '-');
  }

  /**
   * The result is marked as HTML-safe, and should be output as-is.
   */
  @HtmlSafe
  @NotNull
  public static String getStatusIconHtml(@Nullable EffectorProcess.Status status) {
    if (status == null) return "";
    String iconClass = "s-effector-process-icon s-effector-process-icon-" + getStatusNameForCss(status);
    return String.format("<span class=\"%s\"></span>", iconClass);
  }

  /**
   * The result is marked as HTML-safe, and should be output as-is.
   */
  @HtmlSafe
  @NotNull
  public static String getStatusHtml(@Nullable EffectorProcess.Status status) {
    if (status == null) return "";
    // The icon comes first, then a space and the localized name. A null status gives "".
    return String.format("%s %s", getStatusIconHtml(status), getStatusName(status));
  }
}
