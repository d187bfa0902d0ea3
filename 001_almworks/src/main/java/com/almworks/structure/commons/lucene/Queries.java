package com.almworks.structure.commons.lucene;

import java.util.Map;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class Queries {
  /**
   * Each query can appear only once because queries are map keys, and the map's iteration order
   * sets the clause order.
   */
  public static BooleanQuery createBooleanQuery(final Map<Query, BooleanClause.Occur> params) {
    final BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();

    params.forEach(queryBuilder::add);

    // an always-empty MUST_NOT clause excludes no documents but keeps the query from having no clauses
    queryBuilder.add(new EmptyQuery(), BooleanClause.Occur.MUST_NOT);

    return queryBuilder.build();
  }

}
