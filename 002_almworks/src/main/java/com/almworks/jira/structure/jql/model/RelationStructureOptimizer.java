/*
 * Rewrites a UnaryRelation tree in three passes, each a recursive walk through
 * UnaryRelationMatcher. sortBinderChildren orders union and intersection members with
 * UnaryRelationCostComparator. cancelOut regroups the binary relations inside compositions and
 * reprocesses complements. inlineNotEmpty replaces complements of EMPTY with ALL. The matcher's
 * step f re-enters the same pass for children. The shared propagate handlers rebuild a node only
 * when a child comes back as a different object; otherwise they return the node itself, so ==
 * means unchanged.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.jira.structure.util.La;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RelationStructureOptimizer {
  public static UnaryRelation optimize(UnaryRelation relation) {
    return inlineNotEmpty(cancelOut(sortBinderChildren(relation)));
  }

  /**
   * Example: Composition(b, Complement(EMPTY)), which RelationBuilder produces for an empty
   * target, becomes Composition(b, ALL) through propagateComposition.
   */
  static UnaryRelation inlineNotEmpty(UnaryRelation relation) {
    return UnaryRelationMatcher.when(relation)
        .jumpToComposition(sameRelation)
        .composition(propagateComposition)
        .complement(new UnaryRelationMatcher.CaseComplement<UnaryRelation>() {
          @Override
          public UnaryRelation la(final UnaryRelationMatcher.MatchStep<UnaryRelation> f, Complement c) {
            UnaryRelation complemented = c.getRelation();
            // Checked before recursing, so Complement(EMPTY) is replaced outright by ALL.
            if (UnaryRelationMatcher.when(complemented).empty(true).otherwise(false)) return UnaryRelation.ALL;
            UnaryRelation processed = f.match(complemented);
            return processed == complemented ? c : new Complement(processed);
          }
        })
        .union(propagateUnion)
        .intersection(propagateIntersection);
  }

  static UnaryRelation cancelOut(UnaryRelation relation) {
    return UnaryRelationMatcher.when(relation)
        .jumpToComposition(sameRelation)
        .composition(new UnaryRelationMatcher.CaseComposition<UnaryRelation>() {
          @Override
          public UnaryRelation la(UnaryRelationMatcher.MatchStep<UnaryRelation> f, Composition c) {
            // The binary relation is split into equivalence classes, which are sorted and mapped
            // back to relations. One class is used directly and several become a BinaryUnion. A
            // new Composition is built every time, even when nothing changed.
            List<BinaryRelations.EquivalenceClass> optBinEqcs = Lists.newArrayList(BinaryRelations.EQUIVALENCE_CLASS.match(c.getBinary()));
            Collections.sort(optBinEqcs);
            List<BinaryRelation> optBins = BinaryRelations.TO_RELATION.arrayList(optBinEqcs);
            BinaryRelation binary = optBins.size() == 1 ? optBins.get(0) : new BinaryUnion(optBins);
            UnaryRelation unary = f.match(c.getUnary());
            return new Composition(binary, unary);
          }
        })
        .complement(new UnaryRelationMatcher.CaseComplement<UnaryRelation>() {
          @Override
          public UnaryRelation la(final UnaryRelationMatcher.MatchStep<UnaryRelation> f, Complement c) {
            // The inner relation is processed first. If matching returns original itself, a new
            // Complement is built around it; any other result replaces the whole complement.
            UnaryRelation original = f.match(c.getRelation());
            UnaryRelation unwrapped = UnaryRelationMatcher.when(original).jumpToComplement(sameRelation)
                .complement(original, bind2(sameRelation).create()).otherwise(sameRelation);
            return original == unwrapped ? new Complement(unwrapped) : unwrapped;
          }
        })
        .union(propagateUnion)
        .intersection(propagateIntersection);
  }

  /**
   * Union and Intersection nodes are always rebuilt; compositions and complements are rebuilt only
   * when a child changed.
   */
  static UnaryRelation sortBinderChildren(UnaryRelation relation) {
    return UnaryRelationMatcher.when(relation)
        .jumpToComposition(sameRelation)
        .composition(propagateComposition)
        .complement(propagateComplement)
        .union(new UnaryRelationMatcher.CaseUnion<UnaryRelation>() {
          @Override
          public UnaryRelation la(UnaryRelationMatcher.MatchStep<UnaryRelation> f, Union union) {
            return new Union(sortChildren(union.getChildren(), f));
          }
        })
        .intersection(new UnaryRelationMatcher.CaseIntersection<UnaryRelation>() {
          @Override
          public UnaryRelation la(UnaryRelationMatcher.MatchStep<UnaryRelation> f, Intersection intersection) {
            return new Intersection(sortChildren(intersection.getChildren(), f));
          }
        });
  }

  /**
   * Children are rewritten before sorting, so costs are compared on their new form.
   * Collections.sort is stable, so children of equal cost keep their order.
   */
  private static List<UnaryRelation> sortChildren(List<UnaryRelation> oldChildren, UnaryRelationMatcher.MatchStep<UnaryRelation> f) {
    List<UnaryRelation> newChildren = new ArrayList<UnaryRelation>(oldChildren.size());
    for (UnaryRelation child : oldChildren) {
      newChildren.add(f.match(child));
    }
    Collections.sort(newChildren, UnaryRelationCostComparator.INSTANCE);
    return newChildren;
  }

  private static final La<UnaryRelation, UnaryRelation> sameRelation = La.self();
  private static final La<BinaryRelation, BinaryRelation> sameRelation2 = La.self();

  private static final UnaryRelationMatcher.CaseComposition<UnaryRelation> propagateComposition = new UnaryRelationMatcher.CaseComposition<UnaryRelation>() {
    @Override
    public UnaryRelation la(final UnaryRelationMatcher.MatchStep<UnaryRelation> f, Composition c) {
      UnaryRelation rOld = c.getUnary();
      UnaryRelation rNew = f.match(rOld);
      return rOld == rNew ? c : new Composition(c.getBinary(), rNew);
    }
  };

  private static final UnaryRelationMatcher.CaseComplement<UnaryRelation> propagateComplement = new UnaryRelationMatcher.CaseComplement<UnaryRelation>() {
    @Override
    public UnaryRelation la(UnaryRelationMatcher.MatchStep<UnaryRelation> f, Complement c) {
      UnaryRelation rOld = c.getRelation();
      UnaryRelation rNew = f.match(rOld);
      return rOld == rNew ? c : new Complement(rNew);
    }
  };

  private static final UnaryRelationMatcher.CaseUnion<UnaryRelation> propagateUnion = new UnaryRelationMatcher.CaseUnion<UnaryRelation>() {
    @Override
    public UnaryRelation la(UnaryRelationMatcher.MatchStep<UnaryRelation> f, Union union) {
      List<UnaryRelation> processedChildren = collectProcessedChildren(union.getChildren(), f);
      return processedChildren == null ? union : new Union(processedChildren);
    }
  };

  private static final UnaryRelationMatcher.CaseIntersection<UnaryRelation> propagateIntersection = new UnaryRelationMatcher.CaseIntersection<UnaryRelation>() {
    @Override
    public UnaryRelation la(UnaryRelationMatcher.MatchStep<UnaryRelation> f, Intersection intersection) {
      List<UnaryRelation> processedChildren = collectProcessedChildren(intersection.getChildren(), f);
      return processedChildren == null ? intersection : new Intersection(processedChildren);
    }
  };

  /**
   * Returns null when every child comes back identical. At the first changed child, at index i, it
   * copies children 0..i-1 and then appends every later result. Example: [a, b, c] with only b
   * changed gives [a, b', c].
   */
  private static List<UnaryRelation> collectProcessedChildren(List<UnaryRelation> children, UnaryRelationMatcher.MatchStep<UnaryRelation> f) {
    List<UnaryRelation> processedChildren = null;
    for (int i = 0; i < children.size(); i++) {
      UnaryRelation child = children.get(i);
      UnaryRelation processedChild = f.match(child);
      if (processedChild != child) {
        if (processedChildren == null) {
          processedChildren = Lists.newArrayList(children.subList(0, i));
        }
        processedChildren.add(processedChild);
      } else if (processedChildren != null) {
        processedChildren.add(processedChild);
      }
    }
    return processedChildren;
  }
}
