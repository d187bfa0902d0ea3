/*
 * Pairs a page of search items with the page size used to fetch them. The items collection is
 * stored without copying.
 */
package com.almworks.structure.gantt.rest.data;

import com.almworks.structure.gantt.services.SearchItem;

import java.util.Collection;

public class RestSearchResult {
  public int pageSize;
  public Collection<SearchItem> items;

  public static RestSearchResult of(int pageSize, Collection<SearchItem> items) {
    RestSearchResult v = new RestSearchResult();
    v.pageSize = pageSize;
    v.items = items;
    return v;
  }
}
