/*
 * Collects one handler per BinaryRelation kind through a fixed chain of step objects: issue,
 * parent, ancestor, prevSibling, inverse, union. Each step writes its handler into a field of the
 * shared matcher and returns the next step. Every union overload ends by returning what
 * myFinalStepSupplier gives. With when(relation), that final step evaluates the match on the
 * relation at once, so F is R. The static issue entry instead yields a reusable MatchStep for any
 * relation. Inverse and union handlers receive a MatchStep so they can recurse into nested
 * relations.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.La2;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import org.jetbrains.annotations.Nullable;

/**
 * Builds, step by step, a match over the cases of a {@link BinaryRelation}.
 */
public class BinaryRelationMatcher<R, F> {
  private final BinaryRelation myRelation;

  private final Supplier<R> myOnIssue;

  private Supplier<R> myOnParent;

  private Supplier<R> myOnAncestor;

  private Supplier<R> myOnPrevSibling;

  private La2<MatchStep<R>, ? super Inverse, R> myOnInverse;

  private La2<MatchStep<R>, ? super BinaryUnion, R> myOnUnion;

  private Supplier<F> myFinalStepSupplier;

  /**
   * Entry point for matching one known relation; its issue methods make the closing union call
   * return the match result.
   */
  public static PreMatcherWithRelation when(BinaryRelation relation) {
    return new PreMatcherWithRelation(relation);
  }

  public static <R> BinaryRelationMatcher<R, MatchStep<R>> issue(R onIssue) {
    return issue(Suppliers.ofInstance(onIssue));
  }

  /**
   * Without a relation, the chain yields this one MatchStep instance, which is created now but
   * used only after union has set the last handler.
   */
  public static <R> BinaryRelationMatcher<R, MatchStep<R>> issue(Supplier<R> onIssue) {
    BinaryRelationMatcher<R, MatchStep<R>> matcher = create(null, onIssue);
    matcher.myFinalStepSupplier = Suppliers.ofInstance(new MatchStep<R>(matcher));
    return matcher;
  }

  private BinaryRelationMatcher(@Nullable BinaryRelation relation, Supplier<R> onIssue) {
    myRelation = relation;
    myOnIssue = onIssue;
  }

  private static <R, F> BinaryRelationMatcher<R, F> create(BinaryRelation relation, Supplier<R> onIssue) {
    return new BinaryRelationMatcher<R, F>(relation, onIssue);
  }

  public static class PreMatcherWithRelation {
    private final BinaryRelation myRelation;

    public PreMatcherWithRelation(BinaryRelation relation) {
      myRelation = relation;
    }

    public <R> BinaryRelationMatcher<R, R> issue(R onIssue) {
      return issue(Suppliers.ofInstance(onIssue));
    }

    public <R> BinaryRelationMatcher<R, R> issue(Supplier<R> onIssue) {
      BinaryRelationMatcher<R, R> matcher = create(myRelation, onIssue);
      // Deferred in a Supplier because doMatch needs myOnUnion, which is assigned inside union
      // just before this supplier is called.
      matcher.myFinalStepSupplier = matcher.finalStepMatch();
      return matcher;
    }
  }

  public BinaryRelationMatcher<R, F>.AncestorStep parent(R onParent) {
    return parent(Suppliers.ofInstance(onParent));
  }

  public BinaryRelationMatcher<R, F>.AncestorStep parent(Supplier<R> onParent) {
    myOnParent = onParent;
    return new AncestorStep();
  }

  /**
   * Fills every remaining case with one value by chaining through each later step's otherwise,
   * ending with inverse and union given that constant.
   */
  public F otherwise(R onOtherwise) {
    return parent(onOtherwise).otherwise(onOtherwise);
  }

  public class AncestorStep {
    public BinaryRelationMatcher<R, F>.PrevSiblingStep ancestor(R onAncestor) {
      return ancestor(Suppliers.ofInstance(onAncestor));
    }

    public BinaryRelationMatcher<R, F>.PrevSiblingStep ancestor(Supplier<R> onAncestor) {
      myOnAncestor = onAncestor;
      return new PrevSiblingStep();
    }

    public F otherwise(R onOtherwise) {
      return ancestor(onOtherwise).otherwise(onOtherwise);
    }
  }

  public class PrevSiblingStep {
    public BinaryRelationMatcher<R, F>.InverseStep prevSibling(R onPrevSibling) {
      return prevSibling(Suppliers.ofInstance(onPrevSibling));
    }

    public BinaryRelationMatcher<R, F>.InverseStep prevSibling(Supplier<R> onPrevSibling) {
      myOnPrevSibling = onPrevSibling;
      return new InverseStep();
    }

    public F otherwise(R onOtherwise) {
      return prevSibling(onOtherwise).otherwise(onOtherwise);
    }
  }

  public class InverseStep {
    public BinaryRelationMatcher<R, F>.UnionStep inverse(R onInverse) {
      return inverse(La2.const2(onInverse).f());
    }

    public BinaryRelationMatcher<R, F>.UnionStep inverse(La2<MatchStep<R>, ? super Inverse, R> onInverseRec) {
      myOnInverse = onInverseRec;
      return new UnionStep();
    }

    /**
     * Example: with inverse(1, addition) and a parent handler returning 5, matching the inverse of
     * parent gives 1 + 5 = 6; the inner relation is matched with the same handlers.
     */
    public BinaryRelationMatcher<R, F>.UnionStep inverse(final Supplier<R> onInverse, final La2<R, ? super R, R> combine) {
      return inverse(new CaseInverse<R>() {
        @Override
        public R la(MatchStep<R> f, Inverse inv) {
          return combine.la(onInverse.get(), f.match(inv.getRelation()));
        }
      });
    }

    public BinaryRelationMatcher<R, F>.UnionStep inverse(R onInverse, La2<R, ? super R, R> combine) {
      return inverse(Suppliers.ofInstance(onInverse), combine);
    }

    public F otherwise(R onOtherwise) {
      return inverse(onOtherwise).union(onOtherwise);
    }
  }

  public static abstract class CaseInverse<R> extends La2<MatchStep<R>, Inverse, R> {
    @Override
    public abstract R la(MatchStep<R> step, Inverse inverse);
  }

  public class UnionStep {
    public F union(R onUnion) {
      return union(La2.const2(onUnion).f());
    }

    public F union(La2<MatchStep<R>, ? super BinaryUnion, R> onUnionRec) {
      myOnUnion = onUnionRec;
      return myFinalStepSupplier.get();
    }

    /**
     * Folds the children left to right, starting from onUnion. With onUnion 0, addition as
     * combine, and children parent→1 and ancestor→2, the result is (0+1)+2 = 3. An empty union
     * yields onUnion itself.
     */
    public F union(final Supplier<R> onUnion, final La2<R, ? super R, R> combine) {
      return union(new CaseUnion<R>() {
        @Override
        public R la(MatchStep<R> f, BinaryUnion union) {
          R value = onUnion.get();
          for (BinaryRelation child : union.getChildren())
            value = combine.la(value, f.match(child));
          return value;
        }
      });
    }

    public F union(R onUnion, La2<R, ? super R, R> combine) {
      return union(Suppliers.ofInstance(onUnion), combine);
    }
  }

  public static abstract class CaseUnion<R> extends La2<MatchStep<R>, BinaryUnion, R> {
    @Override
    public abstract R la(MatchStep<R> step, BinaryUnion binaryUnion);
  }

  private Supplier<R> finalStepMatch() {
    // The relation comes from PreMatcherWithRelation, the only caller of finalStepMatch.
    assert myRelation != null;
    return new Supplier<R>() {
      public R get() {
        return doMatch(myRelation);
      }
    };
  }

  @SuppressWarnings("ConstantConditions")
  public static class MatchStep<R> {
    private final BinaryRelationMatcher<R, ?> myMatcher;

    public MatchStep(BinaryRelationMatcher<R, ?> matcher) {
      myMatcher = matcher;
    }

    /**
     * Delegates to the matcher, so each call uses the handlers stored in it at that moment.
     */
    public R match(BinaryRelation rel) {
      return (R) myMatcher.doMatch(rel);
    }

    /**
     * The same matching as a function value, for code that takes a La over relations.
     */
    public final La<BinaryRelation, R> matchF = new La<BinaryRelation, R>() {
      @Override
      public R la(BinaryRelation rel) {
        return MatchStep.this.match(rel);
      }
    };
  }

  @SuppressWarnings("ConstantConditions")
  private R doMatch(BinaryRelation rel) {
    // A fresh MatchStep bound to this matcher is passed to the inverse and union handlers, so
    // their recursive calls reuse the whole set of handlers. Applying each two-argument handler to
    // it gives the one-argument functions that Cases expects.
    MatchStep<R> matchStep = new MatchStep<R>(this);
    BinaryRelation.Cases<R> cases = new BinaryRelation.Cases<R>(myOnIssue, myOnParent, myOnAncestor, myOnPrevSibling,
      myOnInverse.la(matchStep), myOnUnion.la(matchStep));
    return rel.match(cases);
  }
}
