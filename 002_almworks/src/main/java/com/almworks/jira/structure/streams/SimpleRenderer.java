/*
 * Renders a streams entry from three fixed strings set at construction and ignores the entry it is
 * given; a title is always produced, while summary or content is absent when its string is null.
 */
package com.almworks.jira.structure.streams;

import com.atlassian.streams.api.Html;
import com.atlassian.streams.api.StreamsEntry;
import com.atlassian.streams.api.common.Option;

public class SimpleRenderer implements StreamsEntry.Renderer {
  private final String myTitle;
  private final String mySummary;
  private final String myContent;

  public SimpleRenderer(String title, String summary, String content) {
    this.myTitle = title;
    this.mySummary = summary;
    this.myContent = content;
  }

  @Override
  public Html renderTitleAsHtml(StreamsEntry entry) {
    return new Html(myTitle);
  }

  @Override
  public Option<Html> renderSummaryAsHtml(StreamsEntry entry) {
    return option(mySummary);
  }

  @Override
  public Option<Html> renderContentAsHtml(StreamsEntry entry) {
    return option(myContent);
  }

  /**
   * Option.option turns null into none, so only a present string is wrapped as Html.
   */
  private static Option<Html> option(String html) {
    return Option.option(html).map(Html.html());
  }
}
