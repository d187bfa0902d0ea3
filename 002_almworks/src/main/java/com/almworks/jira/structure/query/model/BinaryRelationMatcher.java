/*
 * Builds a BinaryRelation.Cases table through a fixed chain of steps: self, issue, parent,
 * ancestor, prevSibling, inverse, union. Every step writes its handler into fields of the one
 * shared matcher. Calling otherwise at any step fills all remaining handlers with one value. The
 * union step ends the chain by returning myFinalStepSupplier's value. Started from self, that
 * value is a reusable MatchStep. Started from when(relation), it is the match result for that
 * relation, computed at once. Each match builds a fresh Cases holding a MatchStep bound to this
 * matcher, so inverse and union handlers can recurse into nested relations.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.La2;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import org.jetbrains.annotations.Nullable;

/**
 * Builds a match over the cases of a {@link BinaryRelation} step by step, starting with {@linkplain #when}
 * or {@linkplain #self}.
 *
 * @param <R> type of the result
 * @param <F> type returned by the final step of the chain
 */
public class BinaryRelationMatcher<R, F> {
  private final BinaryRelation myRelation;

  private final Supplier<R> myOnSelf;
  private Supplier<R> myOnIssue;
  private Supplier<R> myOnParent;
  private Supplier<R> myOnAncestor;
  private Supplier<R> myOnPrevSibling;
  private La2<MatchStep<R>, ? super Inverse, R> myOnInverse;
  private La2<MatchStep<R>, ? super BinaryUnion, R> myOnUnion;

  /**
   * Set by the entry point. All handler fields must be filled before it is used, which the step
   * chain ensures by calling it only from union.
   */
  private Supplier<F> myFinalStepSupplier;

  public static PreMatcherWithRelation when(BinaryRelation relation) {
    return new PreMatcherWithRelation(relation);
  }

  public static <R> BinaryRelationMatcher<R, MatchStep<R>> self(R onSelf) {
    return self(Suppliers.ofInstance(onSelf));
  }

  public static <R> BinaryRelationMatcher<R, MatchStep<R>> self(Supplier<R> onSelf) {
    // A null relation here means the matcher matches whatever relation is later passed to
    // MatchStep.match.
    BinaryRelationMatcher<R, MatchStep<R>> matcher = create(null, onSelf);
    // The MatchStep is created now but is only handed out by union, after every handler has been
    // set.
    matcher.myFinalStepSupplier = Suppliers.ofInstance(new MatchStep<R>(matcher));
    return matcher;
  }

  private BinaryRelationMatcher(@Nullable BinaryRelation relation, Supplier<R> onSelf) {
    myRelation = relation;
    myOnSelf = onSelf;
  }

  private static <R, F> BinaryRelationMatcher<R, F> create(BinaryRelation relation, Supplier<R> onSelf) {
    return new BinaryRelationMatcher<R, F>(relation, onSelf);
  }

  public static class PreMatcherWithRelation {
    private final BinaryRelation myRelation;

    public PreMatcherWithRelation(BinaryRelation relation) {
      myRelation = relation;
    }

    public <R> BinaryRelationMatcher<R, R> self(R onSelf) {
      return self(Suppliers.ofInstance(onSelf));
    }

    public <R> BinaryRelationMatcher<R, R> self(Supplier<R> onSelf) {
      BinaryRelationMatcher<R, R> matcher = create(myRelation, onSelf);
      // Binds the final step to an immediate match on the stored relation, so union(...) returns R
      // directly.
      matcher.myFinalStepSupplier = matcher.finalStepMatch();
      return matcher;
    }
  }

  public IssueStep issue(R onIssue) {
    return issue(Suppliers.ofInstance(onIssue));
  }

  public IssueStep issue(Supplier<R> onIssue) {
    myOnIssue = onIssue;
    return new IssueStep();
  }

  public F otherwise(R onOtherwise) {
    // Cascades down every later step, giving each handler other than self the same value.
    return issue(onOtherwise).otherwise(onOtherwise);
  }

  public class IssueStep {
    public AncestorStep parent(R onParent) {
      return parent(Suppliers.ofInstance(onParent));
    }

    public AncestorStep parent(Supplier<R> onParent) {
      myOnParent = onParent;
      return new AncestorStep();
    }

    public F otherwise(R onOtherwise) {
      return parent(onOtherwise).otherwise(onOtherwise);
    }
  }

  public class AncestorStep {
    public PrevSiblingStep ancestor(R onAncestor) {
      return ancestor(Suppliers.ofInstance(onAncestor));
    }

    public PrevSiblingStep ancestor(Supplier<R> onAncestor) {
      myOnAncestor = onAncestor;
      return new PrevSiblingStep();
    }

    public F otherwise(R onOtherwise) {
      return ancestor(onOtherwise).otherwise(onOtherwise);
    }
  }

  public class PrevSiblingStep {
    public InverseStep prevSibling(R onPrevSibling) {
      return prevSibling(Suppliers.ofInstance(onPrevSibling));
    }

    public InverseStep prevSibling(Supplier<R> onPrevSibling) {
      myOnPrevSibling = onPrevSibling;
      return new InverseStep();
    }

    public F otherwise(R onOtherwise) {
      return prevSibling(onOtherwise).otherwise(onOtherwise);
    }
  }

  public class InverseStep {
    public UnionStep inverse(R onInverse) {
      return inverse(La2.const2(onInverse).f());
    }

    public UnionStep inverse(La2<MatchStep<R>, ? super Inverse, R> onInverseRec) {
      myOnInverse = onInverseRec;
      return new UnionStep();
    }

    /**
     * combine gets a fresh onInverse value first and the inner relation's match second. For
     * example, with list-append and a "~" marker, Inverse(PARENT) becomes [~, parent's result].
     */
    public UnionStep inverse(final Supplier<R> onInverse, final La2<R, ? super R, R> combine) {
      return inverse(new CaseInverse<R>() {
        @Override
        public R la(MatchStep<R> match, Inverse inverse) {
          return combine.la(onInverse.get(), match.match(inverse.getRelation()));
        }
      });
    }

    public UnionStep inverse(R onInverse, La2<R, ? super R, R> combine) {
      return inverse(Suppliers.ofInstance(onInverse), combine);
    }

    public F otherwise(R onOtherwise) {
      // Constant handlers ignore the nested relation, so an otherwise result never recurses into
      // it.
      return inverse(onOtherwise).union(onOtherwise);
    }
  }

  public static abstract class CaseInverse<R> extends La2<MatchStep<R>, Inverse, R> {
    @Override
    abstract public R la(MatchStep<R> step, Inverse v1);
  }

  public class UnionStep {

    public F union(R onUnion) {
      return union(La2.const2(onUnion).f());
    }

    public F union(La2<MatchStep<R>, ? super BinaryUnion, R> onUnionRec) {
      myOnUnion = onUnionRec;
      // The last step returns the entry point's final value: either the MatchStep itself or the
      // match already computed.
      return myFinalStepSupplier.get();
    }

    public F union(final Supplier<R> onUnion, final La2<R, ? super R, R> combine) {
      return union(new CaseUnion<R>() {
        @Override
        public R la(MatchStep<R> match, BinaryUnion relation) {
          // Folds left over the children in order. For children a and b the result is
          // combine(combine(onUnion, m(a)), m(b)), and an empty union yields onUnion's value
          // alone.
          R ret = onUnion.get();
          for (BinaryRelation rel : relation.getChildren()) {
            ret = combine.la(ret, match.match(rel));
          }
          return ret;
        }
      });
    }

    public F union(R onUnion, La2<R, ? super R, R> combine) {
      return union(Suppliers.ofInstance(onUnion), combine);
    }

  }

  public static abstract class CaseUnion<R> extends La2<MatchStep<R>, BinaryUnion, R> {
    @Override
    abstract public R la(MatchStep<R> step, BinaryUnion u);
  }

  private Supplier<R> finalStepMatch() {
    assert myRelation != null;
    return new Supplier<R>() {
      @Override
      public R get() {
        return doMatch(myRelation);
      }
    };
  }

  public static class MatchStep<R> {
    private final BinaryRelationMatcher<R, ?> myMatcher;

    public MatchStep(BinaryRelationMatcher<R, ?> matcher) {
      myMatcher = matcher;
    }

    public R match(BinaryRelation rel) {
      return myMatcher.doMatch(rel);
    }

    /**
     * The function form of match, for use with Iterables.transform.
     */
    public final La<BinaryRelation, R> matchF = new La<BinaryRelation, R>() {
      @Override
      public R la(BinaryRelation v0) {
        return match(v0);
      }
    };
  }

  private R doMatch(BinaryRelation rel) {
    // The La2 handlers are partly applied to a MatchStep for this matcher, so recursive calls use
    // the same handlers. A new Cases table is built on every call, including each recursive one.
    MatchStep<R> matchStep = new MatchStep<R>(this);
    BinaryRelation.Cases<R> cases = new BinaryRelation.Cases<R>(myOnSelf, myOnIssue, myOnParent, myOnAncestor,
        myOnPrevSibling, myOnInverse.la(matchStep), myOnUnion.la(matchStep));
    return rel.match(cases);
  }
}
