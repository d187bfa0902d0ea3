/*
 * Orders relations by a rough evaluation cost, based on how many nodes of each kind their trees
 * contain. COUNT walks a relation with a UnaryRelationMatcher and folds a TypeCounters tally with
 * SUM. compare looks at the JQL count first, and only when neither side has JQL does it look at
 * compositions, complements and constraints in turn. Fewer costly nodes sort first.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.jira.structure.api.util.La2;

import java.util.Comparator;

class UnaryRelationCostComparator implements Comparator<UnaryRelation> {
  public static final UnaryRelationCostComparator INSTANCE = new UnaryRelationCostComparator();

  @Override
  public int compare(UnaryRelation o1, UnaryRelation o2) {
    return compareComposite(o1, o2);
  }

  private static int compareComposite(UnaryRelation r1, UnaryRelation r2) {
    TypeCounters c1 = COUNT.match(r1);
    TypeCounters c2 = COUNT.match(r2);
    // Example: a JQL leaf counts (1,0,0,0) and a constraint counts (0,0,0,1), so compare(1,0) is
    // positive and the JQL relation sorts later; equal nonzero JQL counts tie at 0 without reading
    // the other counters.
    if (c1.jql != c2.jql) return Integer.compare(c1.jql, c2.jql);
    if (c1.jql == 0) { // both not jql-containing
      int cmp;
      cmp = Integer.compare(c1.composition, c2.composition);
      if (cmp != 0) return cmp;
      cmp = Integer.compare(c1.complement, c2.complement);
      if (cmp != 0) return cmp;
      cmp = Integer.compare(c1.constraint, c2.constraint);
      if (cmp != 0) return cmp;
    }
    return 0;
  }

  private static final La2<TypeCounters, TypeCounters, TypeCounters> SUM = new La2<TypeCounters, TypeCounters, TypeCounters>() {
    @Override
    public TypeCounters la(TypeCounters c1, TypeCounters c2) {
      // Identity checks against ZERO return the other operand without allocating, so results can
      // be the shared constants themselves; their fields are mutable but must never be changed.
      if (c1 == TypeCounters.ZERO) {
        return c2;
      } else if (c2 == TypeCounters.ZERO) {
        return c1;
      } else {
        return new TypeCounters(
          c1.jql + c2.jql,
          c1.composition + c2.composition,
          c1.complement + c2.complement,
          c1.constraint + c2.constraint);
      }
    }
  };
  private static final UnaryRelationMatcher.MatchStep<TypeCounters> COUNT;
  static {
    // Leaves count one of their own kind, and empty and issue lists count nothing; composition and
    // complement add their own unit to the child's tally, while union and intersection just sum
    // their children. Example: a complement of a composition of a JQL query yields (1,1,1,0).
    UnaryRelationMatcher.MatchStep<TypeCounters> count = UnaryRelationMatcher.empty(TypeCounters.ZERO)
      .issueList(TypeCounters.ZERO)
      .jql(TypeCounters.JQL)
      .constraint(TypeCounters.CONSTRAINT)
      .composition(TypeCounters.COMPOSITION, SUM)
      .complement(TypeCounters.COMPLEMENT, SUM)
      .union(TypeCounters.ZERO, SUM)
      .intersection(TypeCounters.ZERO, SUM);
    COUNT = count;
  }

  static class TypeCounters {
    static final TypeCounters ZERO = new TypeCounters(0,0,0,0);
    static final TypeCounters JQL = new TypeCounters(1,0,0,0);
    static final TypeCounters COMPOSITION = new TypeCounters(0,1,0,0);
    static final TypeCounters COMPLEMENT = new TypeCounters(0,0,1,0);
    static final TypeCounters CONSTRAINT = new TypeCounters(0,0,0,1);
    int jql, composition, complement, constraint;

    public TypeCounters(int jql, int composition, int complement, int constraint) {
      this.jql = jql;
      this.composition = composition;
      this.complement = complement;
      this.constraint = constraint;
    }
  }
}
