/*
 * Simplifies a UnaryRelation tree through three recursive matcher passes that optimize chains with
 * supply. INLINE_NOT_EMPTY turns a complement whose inner relation matches empty into ALL.
 * CANCEL_OUT normalizes composition binaries, unwraps complements through UNWRAP_COMPLEMENT, and
 * flattens and prunes union and intersection children. SORT_BINDER_CHILDREN orders union and
 * intersection children by UnaryRelationCostComparator. Several cases return the very same object
 * when nothing changed, and later steps test this by reference to avoid rebuilding nodes. The
 * matchers are static constants that refer to one another, so declaration order matters wherever
 * one is used during initialization.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.La2;
import com.atlassian.fugue.Pair;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.almworks.jira.structure.query.model.UnaryRelationMatcher.jumpToComposition;
import static com.almworks.jira.structure.query.model.UnaryRelationMatcher.when;
import static com.almworks.jira.structure.query.model.UnaryRelationMatcherUtil.PROPAGATE_COMPLEMENT;
import static com.almworks.jira.structure.query.model.UnaryRelationMatcherUtil.PROPAGATE_COMPOSITION;
import static com.almworks.jira.structure.query.model.UnaryRelationMatcherUtil.PROPAGATE_INTERSECTION;
import static com.almworks.jira.structure.query.model.UnaryRelationMatcherUtil.PROPAGATE_UNION;
import static com.almworks.jira.structure.query.model.UnaryRelationMatcherUtil.SAME_RELATION;
import static com.almworks.jira.structure.query.model.UnaryRelationMatcherUtil.childrenProcessor;

public class RelationStructureOptimizer {
  public static UnaryRelation optimize(UnaryRelation relation) {
    return OPTIMIZE.la(relation);
  }

  static final UnaryRelationMatcher.MatchStep<UnaryRelation> INLINE_NOT_EMPTY =
    jumpToComposition(SAME_RELATION).composition(PROPAGATE_COMPOSITION)
    .complement(new UnaryRelationMatcher.CaseComplement<UnaryRelation>() {
      @Override
      public UnaryRelation la(UnaryRelationMatcher.MatchStep<UnaryRelation> f, Complement c) {
        // Complement(EMPTY) becomes ALL outright. Otherwise the inner relation is processed
        // recursively, and the Complement is rebuilt only if that returned a different object.
        UnaryRelation complemented = c.getRelation();
        if (when(complemented).empty(true).otherwise(false))
          return UnaryRelation.ALL;
        UnaryRelation processed = f.match(complemented);
        return processed == complemented ? c : new Complement(processed);
      }
    })
    .union(PROPAGATE_UNION).intersection(PROPAGATE_INTERSECTION);

  static final UnaryRelationMatcher.MatchStep<UnaryRelation> CANCEL_OUT =
    jumpToComposition(SAME_RELATION).composition(new UnaryRelationMatcher.CaseComposition<UnaryRelation>() {
      @Override public UnaryRelation la(UnaryRelationMatcher.MatchStep<UnaryRelation> f, Composition c) {
        // The binary is split into equivalence classes and sorted, so the same set of binaries in
        // any input order yields the same union; a single class yields its relation unwrapped. The
        // original node is kept when the normalized binary equals the old one and the unary came
        // back as the same object.
        List<BinaryRelations.EquivalenceClass> optBinEqcs = Lists.newArrayList(BinaryRelations.EQUIVALENCE_CLASS.match(c.getBinary()));
        Collections.sort(optBinEqcs);
        List<BinaryRelation> optBins = BinaryRelations.TO_RELATION.arrayList(optBinEqcs);
        BinaryRelation binary = optBins.size() == 1 ? optBins.get(0) : new BinaryUnion(optBins);
        UnaryRelation unary = f.match(c.getUnary());
        return BinaryRelations.equals(binary, c.getBinary()) && unary == c.getUnary() ? c : new Composition(binary, unary);
      }
    }).complement(new UnaryRelationMatcher.CaseComplement<UnaryRelation>() {
      @Override public UnaryRelation la(UnaryRelationMatcher.MatchStep<UnaryRelation> f, Complement c) {
        UnaryRelation original = c.getRelation();
        UnaryRelation processed = f.match(original);
        // When UNWRAP_COMPLEMENT returns something other than processed, that result replaces this
        // whole Complement instead of being wrapped again.
        UnaryRelation unwrapped = UNWRAP_COMPLEMENT.match(processed);
        if (processed != unwrapped) {
          return unwrapped;
        }
        return unwrapped == original ? c : new Complement(unwrapped);
      }
    }).union(new UnaryRelationMatcher.CaseUnion<UnaryRelation>() {
      @Override public UnaryRelation la(UnaryRelationMatcher.MatchStep<UnaryRelation> f, Union union) {
        List<UnaryRelation> children = union.getChildren();
        // The Boolean, seeded with true, is read by simplifyUnionIntersection: while it stays true
        // the original node is reused, otherwise a new Union is built from the processed children.
        // For unions, ALL absorbs everything, and an empty child list becomes EMPTY.
        Pair<List<UnaryRelation>, Boolean> processedChildren = UNION_CANCEL_OUT.la(Pair.pair(children, true));
        UnaryRelation simplified = simplifyUnionIntersection(union, processedChildren, UnaryRelation.ALL, UnaryRelation.EMPTY);
        return simplified != null ? simplified : new Union(processedChildren.left());
      }
    }).intersection(new UnaryRelationMatcher.CaseIntersection<UnaryRelation>() {
      @Override public UnaryRelation la(UnaryRelationMatcher.MatchStep<UnaryRelation> f, Intersection intersection) {
        List<UnaryRelation> children = intersection.getChildren();
        // This mirrors the union case with the roles swapped: EMPTY absorbs everything, and no
        // children gives ALL.
        Pair<List<UnaryRelation>,Boolean> processedChildren = INTERSECTION_CANCEL_OUT.la(Pair.pair(children, true));
        UnaryRelation simplified = simplifyUnionIntersection(intersection, processedChildren, UnaryRelation.EMPTY, UnaryRelation.ALL);
        return simplified != null ? simplified : new Intersection(processedChildren.left());
      }
    });

  private static final UnaryRelationMatcher.MatchStep<UnaryRelation> UNWRAP_COMPLEMENT =
          UnaryRelationMatcher.jumpToComplement(SAME_RELATION)
          .complement(UnaryRelation.EMPTY, La2.bind2(SAME_RELATION).create())
          .otherwise(SAME_RELATION);

  private static final La<Pair<List<UnaryRelation>, Boolean>, Pair<List<UnaryRelation>, Boolean>> FLATTEN_UNION =
          childrenProcessor(false, UnaryRelationMatcher.jumpToUnion(La.<UnaryRelation, List<UnaryRelation>>constant(null))
          .union(new UnaryRelationMatcher.CaseUnion<List<UnaryRelation>>() {
            @Override public List<UnaryRelation> la(UnaryRelationMatcher.MatchStep<List<UnaryRelation>> f, Union union) {
              return union.getChildren();
            }
          }).intersection((List<UnaryRelation>) null));

  private static final La<Pair<List<UnaryRelation>, Boolean>, Pair<List<UnaryRelation>, Boolean>> FLATTEN_INTERSECTION =
          childrenProcessor(false, UnaryRelationMatcher.jumpToIntersection(La.<UnaryRelation, List<UnaryRelation>>constant(null))
          .intersection(new UnaryRelationMatcher.CaseIntersection<List<UnaryRelation>>() {
            @Override public List<UnaryRelation> la(UnaryRelationMatcher.MatchStep<List<UnaryRelation>> f, Intersection intersection) {
              return intersection.getChildren();
            }
          }));

  private static final La<Pair<List<UnaryRelation>, Boolean>, Pair<List<UnaryRelation>, Boolean>> UNION_REMOVE_TRIVIAL =
          childrenProcessor(true, La.isEqual(UnaryRelation.EMPTY).not());

  private static final La<Pair<List<UnaryRelation>, Boolean>, Pair<List<UnaryRelation>, Boolean>> INTERSECTION_REMOVE_TRIVIAL =
          childrenProcessor(true, La.isEqual(UnaryRelation.ALL).not());

  private static final La<Pair<List<UnaryRelation>, Boolean>, Pair<List<UnaryRelation>, Boolean>> UNION_CANCEL_OUT =
          childrenProcessor(true, RelationStructureOptimizer.CANCEL_OUT)
          .supply(RelationStructureOptimizer.FLATTEN_UNION)
          .supply(UNION_REMOVE_TRIVIAL);

  private static final La<Pair<List<UnaryRelation>, Boolean>, Pair<List<UnaryRelation>, Boolean>> INTERSECTION_CANCEL_OUT =
          childrenProcessor(true, RelationStructureOptimizer.CANCEL_OUT)
          .supply(RelationStructureOptimizer.FLATTEN_INTERSECTION)
          .supply(INTERSECTION_REMOVE_TRIVIAL);

  private static final UnaryRelation simplifyUnionIntersection(UnaryRelation relation,
      Pair<List<UnaryRelation>, Boolean> processedChildren, UnaryRelation terminator, UnaryRelation trivial) {
    // Example for a union (terminator ALL, trivial EMPTY): [A, ALL] gives ALL, [A] gives A and []
    // gives EMPTY. An unchanged [A, B] returns the original node, while a changed one returns null
    // so the caller builds a new node. The terminator check runs first, so [ALL] returns ALL.
    List<UnaryRelation> children = processedChildren.left();
    if (La.isEqual(terminator).any(children)) {
      return terminator;
    } else if (children.size() == 1) {
      return children.get(0);
    } else if (children.size() == 0) {
      return trivial;
    } else if (processedChildren.right()) {
      return relation;
    } else {
      return null;
    }
  }

  static final UnaryRelationMatcher.MatchStep<UnaryRelation> SORT_BINDER_CHILDREN = jumpToComposition(SAME_RELATION)
    .composition(PROPAGATE_COMPOSITION)
    .complement(PROPAGATE_COMPLEMENT)
    .union(new UnaryRelationMatcher.CaseUnion<UnaryRelation>() {
      public UnaryRelation la(UnaryRelationMatcher.MatchStep<UnaryRelation> f, Union union) {
        // Unlike the other passes, this one always builds a new node, even when the order stays
        // the same.
        return new Union(sortChildren(union.getChildren(), f));
      }
    }).intersection(new UnaryRelationMatcher.CaseIntersection<UnaryRelation>() {
      public UnaryRelation la(UnaryRelationMatcher.MatchStep<UnaryRelation> f, Intersection intersection) {
        return new Intersection(sortChildren(intersection.getChildren(), f));
      }
    });

  private static List<UnaryRelation> sortChildren(List<UnaryRelation> oldChildren, UnaryRelationMatcher.MatchStep<UnaryRelation> f) {
    // Children are processed by f before sorting, so every nested level gets ordered too.
    // Collections.sort is stable, so children of equal cost keep their relative order.
    List<UnaryRelation> newChildren = new ArrayList<UnaryRelation>(oldChildren.size());
    for (UnaryRelation child : oldChildren) {
      newChildren.add(f.match(child));
    }
    Collections.sort(newChildren, UnaryRelationCostComparator.INSTANCE);
    return newChildren;
  }



  /**
   * Declared last so that all three passes are already initialized when supply combines them.
   */
  private static final La<UnaryRelation, UnaryRelation> OPTIMIZE =
    INLINE_NOT_EMPTY.supply(CANCEL_OUT).supply(SORT_BINDER_CHILDREN);
}
