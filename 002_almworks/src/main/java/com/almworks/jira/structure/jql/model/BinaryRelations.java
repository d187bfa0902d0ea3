/*
 * Classifies binary relations built from issue, parent, ancestor and previous-sibling relations,
 * their inverses and unions, and renders them as comparison keys, query text and debug strings.
 * Each matcher built with BinaryRelationMatcher gives a fixed value for the four base relations.
 * Its inverse and union cases recurse on the wrapped relation or children through the matcher they
 * are handed. Equality compares the shallow list forms, query text joins equivalence classes with
 * "|", and debug text uses short ids plus a hash of the relation.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.jira.structure.util.DelegatingArrayBackedList;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.La2;
import com.almworks.jira.structure.util.Util;
import com.google.common.base.Joiner;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryRelations {
  private static final Logger log = LoggerFactory.getLogger(BinaryRelations.class);

  /**
   * Each constant pairs a relation with the constant for its inverse; inverse() applied twice
   * returns the starting constant, and ISSUE is its own inverse.
   */
  public static enum EquivalenceClass {
    ISSUE(IssueRelation.ISSUE) {public EquivalenceClass inverse() {return ISSUE;}},
    PARENT(ParentAncestor.PARENT) {public EquivalenceClass inverse() {return CHILD;}},
    /**
     * CHILD, DESCENDANT and NEXT_SIBLING each hold a new Inverse around the matching base
     * relation.
     */
    CHILD(new Inverse(ParentAncestor.PARENT)) {public EquivalenceClass inverse() {return PARENT;}},
    ANCESTOR(ParentAncestor.ANCESTOR) {public EquivalenceClass inverse() {return DESCENDANT;}},
    DESCENDANT(new Inverse(ParentAncestor.ANCESTOR)) {public EquivalenceClass inverse() {return ANCESTOR;}},
    PREV_SIBLING(PrevSibling.PREV_SIBLING) {public EquivalenceClass inverse() {return NEXT_SIBLING;}},
    NEXT_SIBLING(new Inverse(PrevSibling.PREV_SIBLING)) {public EquivalenceClass inverse() {return PREV_SIBLING;}},
    ;

    private final BinaryRelation myRel;

    EquivalenceClass(BinaryRelation rel) {
      myRel = rel;
    }

    public abstract EquivalenceClass inverse();

    public BinaryRelation toRelation() {
      return myRel;
    }

    @Override
    public String toString() {
      // Locale.US keeps the lowercasing independent of the default locale, so PREV_SIBLING always
      // renders as "prev_sibling".
      return super.toString().toLowerCase(Locale.US);
    }

    /**
     * A one-element iterable, so base cases and unions share one type and can be concatenated.
     */
    public Iterable<EquivalenceClass> iterable() {
      return Collections.singleton(this);
    }
  }

  /**
   * Mutates and returns the running list; it relies on each match getting a new list from listSup.
   */
  static final La2<List<Object>, Object, List<Object>> listAdd = new La2<List<Object>, Object, List<Object>>() {
    @Override
    public List<Object> la(List<Object> sum, Object term) {
      sum.add(term);
      return sum;
    }
  };

  /**
   * Shallow form: a base relation maps to a one-element list such as [PARENT], while inverse and
   * union start from a new list holding "~" or "|" and add to it with listAdd.
   */
  public static final BinaryRelationMatcher.MatchStep<List<Object>> SHALLOW_EQUIVALENCE = BinaryRelationMatcher
    .issue(list(EquivalenceClass.ISSUE))
    .parent(list(EquivalenceClass.PARENT))
    .ancestor(list(EquivalenceClass.ANCESTOR))
    .prevSibling(list(EquivalenceClass.PREV_SIBLING))
    .inverse(listSup("~"), listAdd)
    .union(listSup("|"), listAdd);

  static List<Object> list(Object... objects) {
    return DelegatingArrayBackedList.create(objects);
  }

  /**
   * A supplier rather than a list, so every match starts from a new list instead of one shared
   * list that listAdd would keep growing.
   */
  static Supplier<List<Object>> listSup(final Object... objects) {
    return new Supplier<List<Object>>() {
      @Override
      public List<Object> get() {
        return list(objects);
      }
    };
  }

  /**
   * Compares two binary relations by their shallow structure.
   * @param r1 binary relation one
   * @param r2 binary relation two
   * @return if they are shallow equal
   */
  public static boolean equals(BinaryRelation r1, BinaryRelation r2) {
    // Two relations are equal when their shallow lists are equal element by element.
    return SHALLOW_EQUIVALENCE.match(r1).equals(SHALLOW_EQUIVALENCE.match(r2));
  }

  public static final BinaryRelationMatcher.MatchStep<Iterable<EquivalenceClass>> EQUIVALENCE_CLASS = BinaryRelationMatcher
    .issue(EquivalenceClass.ISSUE.iterable())
    .parent(EquivalenceClass.PARENT.iterable())
    .ancestor(EquivalenceClass.ANCESTOR.iterable())
    .prevSibling(EquivalenceClass.PREV_SIBLING.iterable())
    .inverse(new BinaryRelationMatcher.CaseInverse<Iterable<EquivalenceClass>>() {
      @Override
      public Iterable<EquivalenceClass> la(BinaryRelationMatcher.MatchStep<Iterable<EquivalenceClass>> f, Inverse inv) {
        // EQC_INVERSE is declared further down but is read only when this runs, not while this
        // field is built.
        return Iterables.transform(f.match(inv.getRelation()), EQC_INVERSE);
      }
    })
    .union(new BinaryRelationMatcher.CaseUnion<Iterable<EquivalenceClass>>() {
      @Override
      public Iterable<EquivalenceClass> la(BinaryRelationMatcher.MatchStep<Iterable<EquivalenceClass>> f, BinaryUnion union) {
        // A union yields the concatenated classes of its children, so Inverse(Union(PARENT,
        // ANCESTOR)) gives CHILD then DESCENDANT, and toSjqlString prints "child|descendant".
        return Iterables.concat(Iterables.transform(union.getChildren(), f.matchF));
      }
    });

  public static String toSjqlString(BinaryRelation rel) {
    return Joiner.on("|").join(EQUIVALENCE_CLASS.match(rel));
  }

  public static String debugId(final BinaryRelation rel) {
    return BinaryRelationMatcher.when(rel).issue("I").parent("P").ancestor("A").prevSibling("PS")
      .inverse(new BinaryRelationMatcher.CaseInverse<String>() {
        @Override
        public String la(BinaryRelationMatcher.MatchStep<String> f, Inverse inv) {
          return BinaryRelationMatcher.when(inv.getRelation()).issue("I").parent("C").ancestor("D").prevSibling("NS")
            .otherwise("~" + f.match(inv.getRelation()).charAt(0) + Util.shortHash(rel));
        }
      })
      .union("|" + Util.shortHash(rel));
  }

  private static final BinaryRelationMatcher.MatchStep<StringBuilder> TO_STRING_WITH_DEBUG_IDS = BinaryRelationMatcher
    .issue(groundDebugId(EquivalenceClass.ISSUE))
    .parent(groundDebugId(EquivalenceClass.PARENT))
    .ancestor(groundDebugId(EquivalenceClass.ANCESTOR))
    .prevSibling(groundDebugId(EquivalenceClass.PREV_SIBLING))
    .inverse(new BinaryRelationMatcher.CaseInverse<StringBuilder>() {
      @Override
      public StringBuilder la(BinaryRelationMatcher.MatchStep<StringBuilder> f, Inverse inv) {
        StringBuilder sb = new StringBuilder(debugId(inv));
        // An id of at most two characters, such as C or NS, is a plain inverse of a base relation
        // and needs nothing more. Longer ids are followed by the inner structure in parentheses.
        if (sb.length() <= 2) {
          return sb;
        } else {
          return sb.append("(").append(f.match(inv.getRelation())).append(")");
        }
      }
    })
    .union(new BinaryRelationMatcher.CaseUnion<StringBuilder>() {
      @Override
      public StringBuilder la(BinaryRelationMatcher.MatchStep<StringBuilder> f, BinaryUnion union) {
        // A union prints its own id, then its children's strings joined by "|" in parentheses.
        return new StringBuilder(debugId(union)).append("(").append(Joiner.on("|").join(Iterables.transform(union.getChildren(), f.matchF))).append(")");
    }});

  private static Supplier<StringBuilder> groundDebugId(final EquivalenceClass eqc) {
    return new Supplier<StringBuilder>() {
      @Override
      public StringBuilder get() {
        return new StringBuilder(debugId(eqc.toRelation()));
      }
    };
  }

  public static String toStringWithDebugIds(BinaryRelation rel) {
    return TO_STRING_WITH_DEBUG_IDS.match(rel).toString();
  }

  public static void logChildSequence(BinaryRelation parentRel, BinaryRelation child, Sequence sequence) {
    // Checking the level first skips building the debug strings when trace logging is off.
    if (log.isTraceEnabled()) {
      log.trace(String.format("%s %s => %s", debugId(parentRel), toSjqlString(child), Sequences.debugId(sequence)));
    }
  }

  public static final La<EquivalenceClass, EquivalenceClass> EQC_INVERSE = new La<EquivalenceClass, EquivalenceClass>() {
    @Override
    public EquivalenceClass la(EquivalenceClass eqc) {
      return eqc.inverse();
    }
  };

  public static final La<EquivalenceClass, BinaryRelation> TO_RELATION = new La<EquivalenceClass, BinaryRelation>() {
    @Override
    public BinaryRelation la(EquivalenceClass eqc) {
      return eqc.toRelation();
    }
  };
}
