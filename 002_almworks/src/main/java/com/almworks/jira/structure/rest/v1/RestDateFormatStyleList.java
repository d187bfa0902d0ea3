/*
 * Converts FormatHelper format descriptions into a JSON-ready list of style and sample pairs,
 * keeping the collection's iteration order.
 */
package com.almworks.jira.structure.rest.v1;

import com.almworks.jira.structure.util.FormatHelper;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class RestDateFormatStyleList {
  public List<RestDateFormatStyle> styles;

  public static RestDateFormatStyleList from(Collection<FormatHelper.FormatInfo> infos) {
    RestDateFormatStyleList r = new RestDateFormatStyleList();
    // An empty collection yields an empty list, not null.
    r.styles = infos.stream().map(RestDateFormatStyle::from).collect(Collectors.toList());
    return r;
  }

  public static class RestDateFormatStyle {
    public String style;
    public String sample;

    public static RestDateFormatStyle from(FormatHelper.FormatInfo info) {
      RestDateFormatStyle r = new RestDateFormatStyle();
      r.style = info.getStyle();
      r.sample = info.getSample();
      return r;
    }
  }
}
