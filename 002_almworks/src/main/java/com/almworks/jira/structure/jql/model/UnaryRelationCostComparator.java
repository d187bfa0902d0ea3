package com.almworks.jira.structure.jql.model;

import com.almworks.jira.structure.util.La2;

import java.util.Comparator;

/**
 * Arguably artificial, but this allows us to sort computation order such that
 * we minimise redundant computation if possible, and postpone expensive JQLs.
 * <p />
 * First compare by number of JQLs (fewer is better)
 * On tie, compare by composition count (fewer is better)
 * On tie, compare by complement count (fewer is better)
 */
class UnaryRelationCostComparator implements Comparator<UnaryRelation> {
  public static final UnaryRelationCostComparator INSTANCE = new UnaryRelationCostComparator();

  @Override
  public int compare(UnaryRelation o1, UnaryRelation o2) {
    return compareComposite(o1, o2);
  }

  /**
   * Each count walks the whole relation tree, adding the leaf weights through every composite. For
   * example, Union(Jql, Composition(Jql, IssueList)) has a JQL count of 2.
   */
  private static int compareComposite(UnaryRelation c1, UnaryRelation c2) {
    UnaryRelationMatcher.MatchStep<Integer> jqlCount = UnaryRelationMatcher.empty(0)
      .issueList(0).jql(1).composition(0, La2.sum).complement(0, La2.sum).union(0, La2.sum).intersection(0, La2.sum);
    int jqlCount1 = jqlCount.match(c1);
    int jqlCount2 = jqlCount.match(c2);

    if (jqlCount1 < jqlCount2) {
      return -1;
    } else if (jqlCount2 < jqlCount1) {
      return 1;
    }

    // Composition and complement counts break ties only when neither side has a JQL. Equal
    // non-zero JQL counts compare as 0.
    if (jqlCount1 == 0) {
      UnaryRelationMatcher.MatchStep<Integer> compositionCount = UnaryRelationMatcher.empty(0)
        .issueList(0).jql(0).composition(1, La2.sum).complement(0, La2.sum).union(0, La2.sum).intersection(0, La2.sum);
      int composCount1 = compositionCount.match(c1);
      int composCount2 = compositionCount.match(c2);

      if (composCount1 < composCount2) {
        return -1;
      } else if (composCount2 < composCount1) {
        return 1;
      }

      UnaryRelationMatcher.MatchStep<Integer> complementCount = UnaryRelationMatcher.empty(0)
        .issueList(0).jql(0).composition(0, La2.sum).complement(1, La2.sum).union(0, La2.sum).intersection(0, La2.sum);
      int complCount1 = complementCount.match(c1);
      int complCount2 = complementCount.match(c2);

      if (complCount1 < complCount2) {
        return -1;
      } else if (complCount2 < complCount1) {
        return 1;
      }
    }
    return 0;
  }
}
