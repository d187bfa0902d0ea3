/*
 * Ready-made matches over BinaryRelation trees, used for equality, SJQL text and trace output.
 * Some are built once as static MatchStep objects; others are built per call with
 * BinaryRelationMatcher.when. SHALLOW_EQUIVALENCE maps a tree to nested lists of base classes and
 * markers, for structural comparison. EQUIVALENCE_CLASS flattens a tree into the base classes it
 * covers, with each inversion applied to the leaf classes. debugId and TO_STRING_WITH_DEBUG_IDS
 * produce short labels for trace logs. EquivalenceClass ties every base relation, and the inverse
 * of each, to an enum constant paired with its inverse.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.La2;
import com.almworks.jira.structure.util.DelegatingArrayBackedList;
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
   * Appends term to sum in place and returns it, so a folded list grows from the marker list its
   * supplier gave.
   */
  static final La2<List<Object>, Object, List<Object>> listAdd = new La2<List<Object>, Object, List<Object>>() {
    @Override
    public List<Object> la(List<Object> sum, Object term) {
      sum.add(term);
      return sum;
    }
  };

  /**
   * Equates all identical trees of base relations.
   */
  public static final BinaryRelationMatcher.MatchStep<List<Object>> SHALLOW_EQUIVALENCE =
    BinaryRelationMatcher.self(list(EquivalenceClass.SELF))
      .issue(list(EquivalenceClass.ISSUE))
      .parent(list(EquivalenceClass.PARENT))
      .ancestor(list(EquivalenceClass.ANCESTOR))
      .prevSibling(list(EquivalenceClass.PREV_SIBLING))
      .inverse(listSup("~"), listAdd)
      .union(listSup("|"), listAdd);

  /**
   * Inverse(PARENT) maps to [~, [parent]], and a union of PARENT and ANCESTOR maps to [|,
   * [parent], [ancestor]], compared by List.equals. So the order of union children counts, and
   * Inverse(Inverse(PARENT)) does not equal PARENT.
   */
  public static boolean equals(BinaryRelation r1, BinaryRelation r2) {
    return SHALLOW_EQUIVALENCE.match(r1).equals(SHALLOW_EQUIVALENCE.match(r2));
  }

  static List<Object> list(final Object... objects) {
    return DelegatingArrayBackedList.<Object>create(objects);
  }

  /**
   * Calls list on every get, so each inverse or union fold starts from the result of its own list
   * call rather than from one shared constant.
   */
  static Supplier<List<Object>> listSup(final Object... objects) {
    return new Supplier<List<Object>>() {
      @Override
      public List<Object> get() {
        return list(objects);
      }
    };
  }

  public static final BinaryRelationMatcher.MatchStep<Iterable<EquivalenceClass>> EQUIVALENCE_CLASS =
    BinaryRelationMatcher.self(EquivalenceClass.SELF.iterable())
    .issue(EquivalenceClass.ISSUE.iterable())
    .parent(EquivalenceClass.PARENT.iterable())
    .ancestor(EquivalenceClass.ANCESTOR.iterable())
    .prevSibling(EquivalenceClass.PREV_SIBLING.iterable())
    .inverse(new BinaryRelationMatcher.CaseInverse<Iterable<EquivalenceClass>>() {
      @Override
      public Iterable<EquivalenceClass> la(BinaryRelationMatcher.MatchStep<Iterable<EquivalenceClass>> match, Inverse inv) {
        // Inverts each class the inner relation covers. Inverse(ANCESTOR) gives [descendant]; the
        // inverse of a union of PARENT and PREV_SIBLING gives [child, next_sibling].
        Iterable<EquivalenceClass> classes = match.match(inv.getRelation());
        La<EquivalenceClass, EquivalenceClass> inverseFn = EQC_INVERSE;
        return Iterables.transform(classes, inverseFn::la);
      }
    })
    .union(new BinaryRelationMatcher.CaseUnion<Iterable<EquivalenceClass>>() {
      @Override
      public Iterable<EquivalenceClass> la(BinaryRelationMatcher.MatchStep<Iterable<EquivalenceClass>> match,
        BinaryUnion relation)
      {
        List<? extends BinaryRelation> relations = relation.getChildren();
        La<BinaryRelation, Iterable<EquivalenceClass>> matchF = match.matchF;
        // Concatenates the children's classes in child order as a lazy view, so nested unions
        // flatten: PARENT|(ANCESTOR|SELF) gives parent, ancestor, self.
        return Iterables.concat(Iterables.transform(relations, matchF::la));
      }
    });

  public static String toSjqlString(BinaryRelation rel) {
    // Joins the lowercase constant names; a union of PARENT and Inverse(ANCESTOR) becomes
    // parent|descendant.
    return Joiner.on("|").join(EQUIVALENCE_CLASS.match(rel));
  }

  public static String debugId(BinaryRelation rel) {
    return BinaryRelationMatcher.when(rel)
        .self("I")
        .issue("IS")
        .parent("P")
        .ancestor("A")
        .prevSibling("PS")
        .inverse(new BinaryRelationMatcher.CaseInverse<String>() {
          @Override
          public String la(BinaryRelationMatcher.MatchStep<String> match, Inverse inv) {
            return BinaryRelationMatcher.when(inv.getRelation())
                .self("I")
                .issue("IS")
                .parent("C")
                .ancestor("D")
                .prevSibling("NS")
                .otherwise("~" + match.match(inv.getRelation()).charAt(0) + Util.shortHash(rel));
          }
        })
        .union("|" + Util.shortHash(rel));
  }

  private static final BinaryRelationMatcher.MatchStep<StringBuilder> TO_STRING_WITH_DEBUG_IDS =
      BinaryRelationMatcher.self(groundDebugId (EquivalenceClass.SELF))
          .issue(groundDebugId(EquivalenceClass.ISSUE))
          .parent(groundDebugId(EquivalenceClass.PARENT))
          .ancestor(groundDebugId(EquivalenceClass.ANCESTOR))
          .prevSibling(groundDebugId(EquivalenceClass.PREV_SIBLING))
          .inverse(new BinaryRelationMatcher.CaseInverse<StringBuilder>() {
            @Override
            public StringBuilder la(BinaryRelationMatcher.MatchStep<StringBuilder> match, Inverse inv) {
              StringBuilder sb = new StringBuilder(debugId(inv));
              // Ids of at most two characters come from base relations or their direct inverses
              // and stand alone. Longer ids are followed by the inner relation's rendering in
              // parentheses.
              return sb.length() <= 2 ? sb : sb.append("(").append(match.match(inv.getRelation())).append(")");
            }
          })
          .union(new BinaryRelationMatcher.CaseUnion<StringBuilder>() {
            @Override
            public StringBuilder la(BinaryRelationMatcher.MatchStep<StringBuilder> match, BinaryUnion union) {
              // A union renders as its id, then its children's renderings joined by | inside
              // parentheses; a union of PARENT and ANCESTOR gives the | id with (P|A).
              StringBuilder builder = new StringBuilder(debugId(union)).append("(");
              return builder.append(Joiner.on("|").join(Iterables.transform(union.getChildren(), match.matchF::la))).append(")");
            }
          });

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
    // Guarded so that the debug ids and the SJQL string are built only when tracing is on.
    if (log.isTraceEnabled())
      log.trace(String.format("%s %s => %s", debugId(parentRel), BinaryRelations.toSjqlString(child), Sequences.debugId(sequence)));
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

  /**
   * An enum to represent atoms of equivalence between any two binary relations, so that it is easier to produce
   * a stable list of equivalence class constants that can be compared to sets of other the atoms to match the
   * entire class.
   */
  public enum EquivalenceClass {
    SELF(SelfRelation.SELF) {
      // SELF and ISSUE are their own inverses. Every other constant pairs with exactly one other,
      // so applying inverse twice returns the starting constant.
      @Override public EquivalenceClass inverse() { return SELF; }
    },
    ISSUE(IssueRelation.ISSUE) {
      @Override public EquivalenceClass inverse() { return ISSUE; }
    },
    PARENT(ParentAncestor.PARENT) {
      @Override public EquivalenceClass inverse() { return CHILD; }
    },
    /**
     * The inverse constants wrap a new Inverse node around the base relation, so toRelation of
     * CHILD returns an Inverse rather than a distinct relation type.
     */
    CHILD(new Inverse(ParentAncestor.PARENT)) {
      @Override public EquivalenceClass inverse() { return PARENT; }
    },
    ANCESTOR(ParentAncestor.ANCESTOR) {
      @Override public EquivalenceClass inverse() { return DESCENDANT; }
    },
    DESCENDANT(new Inverse(ParentAncestor.ANCESTOR)) {
      @Override public EquivalenceClass inverse() { return ANCESTOR; }
    },
    PREV_SIBLING(PrevSibling.PREV_SIBLING) {
      @Override public EquivalenceClass inverse() { return NEXT_SIBLING; }
    },
    NEXT_SIBLING(new Inverse(PrevSibling.PREV_SIBLING)) {
      @Override public EquivalenceClass inverse() { return PREV_SIBLING; }
    },
    ;

    private final BinaryRelation myRel;

    EquivalenceClass(BinaryRelation rel) {
      myRel = rel;
    }

    abstract public EquivalenceClass inverse();

    public BinaryRelation toRelation() {
      return myRel;
    }

    @Override
    public String toString() {
      // These lowercase names are what toSjqlString emits, so PREV_SIBLING becomes prev_sibling.
      // Locale.US keeps the mapping independent of the default locale.
      return super.toString().toLowerCase(Locale.US);
    }

    public Iterable<EquivalenceClass> iterable() {
      // A one-element view, used as the leaf value of EQUIVALENCE_CLASS.
      return Collections.singleton(this);
    }
  }
}
