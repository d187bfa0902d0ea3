package com.almworks.structure.lucene7;

import java.util.Map;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class Queries {
  /**
   * Builds a boolean query from the given clauses plus a MUST_NOT clause that matches nothing.
   */
  public static BooleanQuery createBooleanQuery(Map<Query, BooleanClause.Occur> params) {
    BooleanQuery.Builder builder = new BooleanQuery.Builder();
    params.forEach(builder::add);
    // This clause excludes nothing, so matches equal those of params alone. With an empty map the
    // query holds only a prohibited clause and matches no documents.
    builder.add(new EmptyQuery(), BooleanClause.Occur.MUST_NOT);
    return builder.build();
  }
}
