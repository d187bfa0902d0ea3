/*
 * Builds a Lucene BooleanQuery with one clause per map entry, adding each query with its mapped
 * occurrence.
 */
package com.almworks.structure.compat.lucene3;

import java.util.Map;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class Queries {
  public static BooleanQuery createBooleanQuery(Map<Query, BooleanClause.Occur> params) {
    BooleanQuery bq = new BooleanQuery();
    params.forEach(bq::add);
    return bq;
  }
}
