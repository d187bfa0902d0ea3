/*
 * Static helpers for rewriting unary relation trees without copying unchanged parts. The four
 * PROPAGATE cases apply a match step to a node's children and rebuild the node only when some
 * child result is a different object. Union and intersection children go through processChildren,
 * which copies the list lazily and reports in the pair's Boolean whether the list came back
 * unmodified. childrenProcessor wraps processChildren as a function so several passes can be
 * chained on the same pair.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.jira.structure.api.util.La;
import com.atlassian.fugue.Pair;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import static com.almworks.jira.structure.query.model.UnaryRelationMatcher.*;

public class UnaryRelationMatcherUtil {
  public static final La<UnaryRelation, UnaryRelation> SAME_RELATION = La.self();
  public static final CaseComposition<UnaryRelation> PROPAGATE_COMPOSITION = new CaseComposition<UnaryRelation>() {
    @Override
    public UnaryRelation la(MatchStep<UnaryRelation> f, Composition c) {
      UnaryRelation rOld = c.getUnary();
      UnaryRelation rNew = f.match(rOld);
      // Identity comparison is what keeps an untouched subtree as the same object, so parent cases
      // can detect "nothing changed" cheaply.
      return rOld == rNew ? c : new Composition(c.getBinary(), rNew);
    }
  };
  public static final CaseComplement<UnaryRelation> PROPAGATE_COMPLEMENT = new CaseComplement<UnaryRelation>() {
    @Override
    public UnaryRelation la(MatchStep<UnaryRelation> f, Complement c) {
      UnaryRelation rOld = c.getRelation();
      UnaryRelation rNew = f.match(rOld);
      return rOld == rNew ? c : new Complement(rNew);
    }
  };
  public static final CaseUnion<UnaryRelation> PROPAGATE_UNION = new CaseUnion<UnaryRelation>() {
    @Override
    public UnaryRelation la(MatchStep<UnaryRelation> f, Union union) {
      Pair<List<UnaryRelation>, Boolean> result = processChildren(union.getChildren(), f);
      // A true flag means every child came back as itself, so the original union object is
      // returned instead of a new one.
      return result.right() ? union : new Union(result.left());
    }
  };
  public static final CaseIntersection<UnaryRelation> PROPAGATE_INTERSECTION = new CaseIntersection<UnaryRelation>() {
    @Override
    public UnaryRelation la(MatchStep<UnaryRelation> f, Intersection intersection) {
      Pair<List<UnaryRelation>, Boolean> result = processChildren(intersection.getChildren(), f);
      return result.right() ? intersection : new Intersection(result.left());
    }
  };

  public static Pair<List<UnaryRelation>, Boolean> processChildren(List<UnaryRelation> children,
    MatchStep<UnaryRelation> f)
  {
    return processChildren(Pair.pair(children, true), true, f);
  }

  /**
   * The function's result decides each child: the child itself, null or TRUE keeps it; FALSE drops
   * it; otherwise it is a replacement relation (isSingle) or a collection spliced in. Example:
   * [a,b,c] with b→FALSE, c→c2 copies [a] at b, skips b, adds c2, and returns ([a,c2], false).
   */
  public static Pair<List<UnaryRelation>, Boolean> processChildren(Pair<List<UnaryRelation>, Boolean> childrenUnmodifiedPair,
    boolean isSingle, La<UnaryRelation, ?> f)
  {
    List<UnaryRelation> result = null;
    List<UnaryRelation> children = childrenUnmodifiedPair.left();
    for (int i = 0; i < children.size(); i++) {
      UnaryRelation child = children.get(i);
      Object processed = f.la(child);
      if (processed == child || processed == null || Boolean.TRUE.equals(processed)) {
        if (result != null)
          result.add(child);
      } else {
        if (result == null)
          result = Lists.newArrayList(children.subList(0, i));
        if (Boolean.FALSE.equals(processed)) {
          // omit
        } else if (isSingle) {
          //noinspection unchecked
          result.add((UnaryRelation) processed);
        } else {
          //noinspection unchecked
          result.addAll((Collection<? extends UnaryRelation>) processed);
        }
      }
    }
    // With no change the incoming flag is passed through, so a false from an earlier chained pass
    // is not reset to true.
    if (result == null)
      return Pair.pair(children, childrenUnmodifiedPair.right());
    else
      return Pair.pair(result, false);
  }

  public static La<Pair<List<UnaryRelation>, Boolean>, Pair<List<UnaryRelation>, Boolean>> childrenProcessor(boolean isSingle,
    La<UnaryRelation, ?> f)
  {
    final boolean isSingle1 = isSingle;
    final La<UnaryRelation, ?> f1 = f;
    return new La<Pair<List<UnaryRelation>, Boolean>, Pair<List<UnaryRelation>, Boolean>>() {
      @Override
      public Pair<List<UnaryRelation>, Boolean> la(Pair<List<UnaryRelation>, Boolean> children_unmodified) {
        return processChildren(children_unmodified, isSingle1, f1);
      }
    };
  }
}
