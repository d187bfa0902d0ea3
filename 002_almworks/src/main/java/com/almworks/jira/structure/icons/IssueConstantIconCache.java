/*
 * Renders an img tag for a Jira issue constant. It uses the constant's icon URL, made absolute
 * with the base URL when it is relative, and its name translated through the context's i18n
 * helper. A null constant, or one whose icon URL is blank or exactly "/", renders as the empty
 * string. Keys combine the constant's class simple name, id and locale, so the same id is cached
 * separately for each constant type and locale.
 */
package com.almworks.jira.structure.icons;

import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.issue.IssueConstant;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.almworks.jira.structure.api.util.StructureUtil.getBaseUrl;

public class IssueConstantIconCache extends IconCache<IssueConstant> {
  @Override
  @NotNull
  String calculateIconHtml(@Nullable IssueConstant constant, AttributeContext context) {
    if (constant == null) {
      return "";
    }

    // no icon for constants without a usable icon URL
    String iconUrl = getCompleteIconUrl(constant);
    if ("/".equals(constant.getIconUrl()) || StringUtils.isEmpty(iconUrl)) {
      return "";
    }

    final String name = constant.getNameTranslation(context.getI18nHelper());
    // Both the URL and the name are HTML-encoded, and the positional argument lets the one encoded
    // name fill both alt and title.
    return String.format("<img src=\"%s\" alt=\"%2$s\" title=\"%2$s\">", Util.htmlEncode(iconUrl), Util.htmlEncode(name));
  }

  @NotNull
  @Override
  String getKey(@Nullable IssueConstant constant, AttributeContext context) {
    return constant == null ? "" :
        constant.getClass().getSimpleName() + ":" + constant.getId() + ":" + context.getLocale();
  }

  // works for both relative and absolute URLs
  public String getCompleteIconUrl(IssueConstant constant) {
    // A null or whitespace-only icon URL becomes null, which makes calculateIconHtml render
    // nothing.
    String iconUrl = StringUtils.stripToNull(constant.getIconUrl());
    if (iconUrl == null) {
      return null;
    }
    if (iconUrl.startsWith("http://") ||
        iconUrl.startsWith("https://"))
    {
      return iconUrl;
    }
    // A relative URL is prefixed with the trimmed base URL, or with nothing when that is null; for
    // example, "/images/x.png" with base "/jira" becomes "/jira/images/x.png".
    return StringUtils.trimToEmpty(getBaseUrl()) + iconUrl;
  }
}
