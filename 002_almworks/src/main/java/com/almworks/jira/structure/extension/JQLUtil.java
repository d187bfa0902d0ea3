package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JQL typed into the forms of generators and effectors: cleaned up, parsed and validated for the
 * current user, with the problems reported against the form field.
 */
public class JQLUtil {
  private JQLUtil() {}

  /**
   * The form's JQL parameter, sanitized. A blank query is an error unless {@code emptyAllowed} (then null is
   * returned); a query that does not parse or does not validate adds its messages to the field and is still
   * returned, so that the form shows what the user typed.
   */
  @Nullable
  public static String getJQLParameter(@NotNull Map<String, Object> form, @NotNull String name, @NotNull ErrorCollection errors,
    @NotNull I18nHelper i18n, @NotNull JqlQueryParser queryParser, @NotNull SearchService searchService, boolean emptyAllowed)
  {
    String jql = sanitizeJQL(StructureUtil.getSingleParameter(form, name));
    if (StringUtils.isBlank(jql)) {
      if (!emptyAllowed) {
        errors.addError(name, i18n.getText("s.jql.error.no-jql"));
      }
      return null;
    }
    try {
      // The query is validated as the current user. Each validation message is added to the field
      // separately.
      for (String message : searchService.validateQuery(StructureAuth.getUser(), queryParser.parseQuery(jql)).getErrorMessages()) {
        errors.addError(name, message);
      }
    } catch (JqlParseException e) {
      // The message carries the sanitized query and the parser's localized reason.
      errors.addError(name, i18n.getText("s.jql.error.actual.jql", jql, e.getLocalizedMessage()));
    }
    return jql;
  }

  /** The text with its line breaks (a form's text area) turned into spaces and the ends trimmed; null stays null. */
  @Nullable
  public static String sanitizeJQL(@Nullable String jql) {
    // Each run of CR and LF becomes one space: "a\r\n\r\nb" gives "a b". Tabs and spaces inside
    // are kept.
    return jql == null ? null : jql.replaceAll("[\\r\\n]+", " ").trim();
  }
}
