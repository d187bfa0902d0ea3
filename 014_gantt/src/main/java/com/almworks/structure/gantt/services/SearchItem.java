/*
 * Mutable holder of one search result with public fields; of sets all five fields in one call.
 */
package com.almworks.structure.gantt.services;

import com.atlassian.annotations.PublicApi;

@PublicApi
public class SearchItem {
  public long id;
  public String key;
  public String summary;
  public String icon;
  public boolean linkable;

  public static SearchItem of(long id, String key, String summary, String icon, boolean linkable) {
    SearchItem v = new SearchItem();
    v.id = id;
    v.key = key;
    v.summary = summary;
    v.icon = icon;
    v.linkable = linkable;
    return v;
  }
}
