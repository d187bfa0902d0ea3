/*
 * Builds handlers for the seven kinds of UnaryRelation through a chain of step objects, where each
 * step stores one handler in the shared outer matcher and returns the next step, so the types fix
 * the order: empty, issue list, JQL, composition, complement, union, intersection. The last call,
 * intersection, returns whatever myFinalStepSupplier yields. That is a reusable MatchStep when the
 * chain starts from the static empty methods, or the result for one fixed relation when it starts
 * from when(). Matching goes through doMatch, which gives each recursive handler a MatchStep over
 * this same matcher so it can match child relations the same way.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.La2;
import com.atlassian.query.Query;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Pattern-matcher for {@link UnaryRelation}. Case handlers are given one by one in a fixed order:
 * empty, issue list, JQL, composition, complement, union, intersection. The {@code otherwise} methods
 * use one handler for all the remaining cases.
 *
 * @param <R> the result
 * @param <F> the value returned by the final step
 */
public class UnaryRelationMatcher<R, F> {

  /**
   * Relation matched by the final step when the chain starts from when(); null for matchers built
   * by the static empty methods, which match whatever MatchStep.match is given.
   */
  private final UnaryRelation myRelation;
  private final Supplier<R> myOnEmpty;
  /**
   * The handlers below are not final because the step objects set them one after another; each is
   * null until its step has run.
   */
  private La<? super IssueList, R> myOnIssueList;
  private La<? super JqlQuery, R> myOnJql;
  /**
   * The four recursive handlers take a MatchStep as their first argument so they can match nested
   * relations with this matcher.
   */
  private La2<MatchStep<R>, ? super Composition, R> myOnComposition;
  private La2<MatchStep<R>, ? super Complement, R> myOnComplement;
  private La2<MatchStep<R>, ? super Union, R> myOnUnion;
  private La2<MatchStep<R>, ? super Intersection, R> myOnIntersection;
  /**
   * Decides what intersection returns as F; both empty paths set it right after create(), before
   * any step can run.
   */
  private Supplier<F> myFinalStepSupplier;

  /**
   * Creates pattern-matcher for {@code matched}. The final step of the call sequence returns
   * the result of matching {@code matched}.
   */
  public static PreMatcherWithRelation when(UnaryRelation matched) {
    return new PreMatcherWithRelation(matched);
  }

  /**
   * Creates matcher from case handlers. The final step returns a {@link MatchStep}, which can be
   * {@link MatchStep#match(UnaryRelation) applied} to any relation, so the matcher can be used multiple times.
   */
  public static <R> UnaryRelationMatcher<R, MatchStep<R>> empty(R onEmpty) {
    // Suppliers.ofInstance makes every empty match return this same instance.
    return empty(Suppliers.ofInstance(onEmpty));
  }

  /**
   * Creates matcher from case handlers. The final step returns a {@link MatchStep}, which can be
   * {@link MatchStep#match(UnaryRelation) applied} to any relation, so the matcher can be used multiple times.
   */
  public static <R> UnaryRelationMatcher<R, MatchStep<R>> empty(Supplier<R> onEmpty) {
    // No relation is stored here; relations come later through MatchStep.match.
    UnaryRelationMatcher<R, MatchStep<R>> matcher = create(null, onEmpty);
    // The MatchStep is created once, so the final step returns this same instance each time it is
    // reached.
    matcher.myFinalStepSupplier = Suppliers.ofInstance(new MatchStep<R>(matcher));
    return matcher;
  }

  /**
   * Handles empty and issue-list relations with {@code defaultAns}.
   */
  public static <R> UnaryRelationMatcher<R, MatchStep<R>>.JqlStep jumpToJql(La<UnaryRelation, R> defaultAns) {
    // The empty answer is computed here, once, by applying defaultAns to UnaryRelation.EMPTY;
    // issue lists get defaultAns itself, which is applied on each match.
    return empty(defaultAns.la(UnaryRelation.EMPTY)).issueList(defaultAns);
  }

  /**
   * Handles empty, issue-list and JQL relations with {@code defaultAns}.
   */
  public static <R> UnaryRelationMatcher<R, MatchStep<R>>.CompositionStep jumpToComposition(La<UnaryRelation, R> defaultAns) {
    return jumpToJql(defaultAns).jql(defaultAns);
  }

  /**
   * Handles empty, issue-list, JQL and Composition relations with {@code defaultAns}.
   */
  public static <R> UnaryRelationMatcher<R, MatchStep<R>>.ComplementStep jumpToComplement(La<UnaryRelation, R> defaultAns) {
    // La2.bind2(defaultAns).create() turns the one-argument default into the two-argument handler
    // shape that the recursive cases take.
    return jumpToComposition(defaultAns).composition(La2.bind2(defaultAns).create());
  }

  /**
   * Handles empty, issue-list, JQL, Composition and Complement relations with {@code defaultAns}.
   */
  public static <R> UnaryRelationMatcher<R, MatchStep<R>>.UnionStep jumpToUnion(La<UnaryRelation, R> defaultAns) {
    return jumpToComplement(defaultAns).complement(La2.bind2(defaultAns).create());
  }

  /**
   * Handles empty, issue-list, JQL, Composition, Complement and Union relations with {@code defaultAns}.
   */
  public static <R> UnaryRelationMatcher<R, MatchStep<R>>.IntersectionStep jumpToIntersection(La<UnaryRelation, R> defaultAns) {
    return jumpToUnion(defaultAns).union(La2.bind2(defaultAns).create());
  }

  private UnaryRelationMatcher(UnaryRelation relation, Supplier<R> onEmpty) {
    myRelation = relation;
    myOnEmpty = onEmpty;
  }

  private static <R, F> UnaryRelationMatcher<R, F> create(UnaryRelation relation, Supplier<R> onEmpty) {
    return new UnaryRelationMatcher<R, F>(relation, onEmpty);
  }

  /**
   * Holds the relation given to when() until empty() is called, which is where the matcher and its
   * R type are created. The jumpTo methods mirror the static ones but end in the result for that
   * relation rather than a MatchStep.
   */
  public static class PreMatcherWithRelation {
    private final UnaryRelation myRelation;

    public PreMatcherWithRelation(UnaryRelation relation) {
      myRelation = relation;
    }

    public <R> UnaryRelationMatcher<R, R> empty(R onEmpty) {
      return empty(Suppliers.ofInstance(onEmpty));
    }

    public <R> UnaryRelationMatcher<R, R> empty(Supplier<R> onEmpty) {
      final UnaryRelationMatcher<R, R> matcher = UnaryRelationMatcher.create(myRelation, onEmpty);
      // Finishing the chain with intersection then matches myRelation at once and returns its
      // result, so F is R here.
      matcher.myFinalStepSupplier = matcher.finalStepMatch();
      return matcher;
    }

    /**
     * Handles empty and issue-list relations with {@code defaultAns}.
     */
    public <R> UnaryRelationMatcher<R, R>.JqlStep jumpToJql(La<UnaryRelation, R> defaultAns) {
      return empty(defaultAns.la(UnaryRelation.EMPTY)).issueList(defaultAns);
    }

    /**
     * Handles empty, issue-list and JQL relations with {@code defaultAns}.
     */
    public <R> UnaryRelationMatcher<R, R>.CompositionStep jumpToComposition(La<UnaryRelation, R> defaultAns) {
      return jumpToJql(defaultAns).jql(defaultAns);
    }

    /**
     * Handles empty, issue-list, JQL and Composition relations with {@code defaultAns}.
     */
    public <R> UnaryRelationMatcher<R, R>.ComplementStep jumpToComplement(La<UnaryRelation, R> defaultAns) {
      return jumpToComposition(defaultAns).composition(La2.bind2(defaultAns).create());
    }

    /**
     * Handles empty, issue-list, JQL, Composition and Complement relations with {@code defaultAns}.
     */
    public <R> UnaryRelationMatcher<R, R>.UnionStep jumpToUnion(La<UnaryRelation, R> defaultAns) {
      return jumpToComplement(defaultAns).complement(La2.bind2(defaultAns).create());
    }

    /**
     * Handles empty, issue-list, JQL, Composition, Complement and Union relations with {@code defaultAns}.
     */
    public <R> UnaryRelationMatcher<R, R>.IntersectionStep jumpToIntersection(La<UnaryRelation, R> defaultAns) {
      return jumpToUnion(defaultAns).union(La2.bind2(defaultAns).create());
    }
  }

  /**
   * Starts the step chain; each step is an inner instance that shares this matcher's fields, so
   * every handler given to a step lands on this matcher.
   */
  public UnaryRelationMatcher<R, F>.JqlStep issueList(final La<? super IssueList, R> onIssueList) {
    myOnIssueList = onIssueList;
    return new JqlStep();
  }

  public UnaryRelationMatcher<R, F>.JqlStep issueList(final R onIssueList) {
    // Wraps the fixed answer with La.constant so it fits the handler field.
    return issueList(La.constant(onIssueList));
  }

  /**
   * Uses onOtherwise for every case from issue list on, while empty keeps the answer already
   * given; for example when(rel).empty("E").otherwise("X") yields "E" for an empty relation and
   * "X" for the other six kinds.
   */
  public F otherwise(R onOtherwise) {
    return issueList(onOtherwise).otherwise(onOtherwise);
  }


  /**
   * Lets a handler take issue ids and keys directly; la unpacks the IssueList before calling then.
   */
  public static abstract class CaseIssueList<R> extends La<IssueList, R> {
    public abstract R then(@NotNull LongList issueIds, @NotNull List<String> issueKeys);

    @Override
    public R la(IssueList issueList) {
      return then(issueList.getIssueIds(), issueList.getIssueKeys());
    }
  }

  public class JqlStep {
    public UnaryRelationMatcher<R, F>.CompositionStep jql(final La<? super JqlQuery, R> onJql) {
      myOnJql = onJql;
      return new CompositionStep();
    }

    public UnaryRelationMatcher<R, F>.CompositionStep jql(final R onJql) {
      return jql(La.constant(onJql));
    }

    public F otherwise(R onOtherwise) {
      return jql(onOtherwise).otherwise(onOtherwise);
    }

    /**
     * Unlike the R overload, this passes the matched relation itself to onOtherwise for each
     * remaining case.
     */
    public F otherwise(La<UnaryRelation, R> onOtherwise) {
      return jql(onOtherwise).otherwise(onOtherwise);
    }
  }

  /**
   * Unpacks a JqlQuery so the handler receives its Query directly.
   */
  public static abstract class CaseJql<R> extends La<JqlQuery, R> {
    public abstract R then(Query query);

    @Override
    public R la(JqlQuery jql) {
      return then(jql.getQuery());
    }
  }

  public class CompositionStep {
    public UnaryRelationMatcher<R, F>.ComplementStep composition(final La2<MatchStep<R>, ? super Composition, R> onComposition) {
      myOnComposition = onComposition;
      return new ComplementStep();
    }

    public UnaryRelationMatcher<R, F>.ComplementStep composition(final R onComposition) {
      return composition(La2.const2(onComposition).f());
    }

    /**
     * The result is combine(onComposition.get(), f.match(c.getUnary())); only the unary part is
     * matched recursively, and the binary part is not visited.
     */
    public UnaryRelationMatcher<R, F>.ComplementStep composition(final Supplier<R> onComposition, final La2<R, ? super R, R> combine) {
      return composition(new CaseComposition<R>() {
        public R la(MatchStep<R> f, Composition c) {
          return combine.la(onComposition.get(), f.match(c.getUnary()));
        }
      });
    }

    /**
     * Suppliers.ofInstance means each match starts from the same onComposition instance.
     */
    public UnaryRelationMatcher<R, F>.ComplementStep composition(final R onComposition, final La2<R, ? super R, R> combine) {
      return composition(Suppliers.ofInstance(onComposition), combine);
    }

    public F otherwise(R onOtherwise) {
      return composition(onOtherwise).otherwise(onOtherwise);
    }

    public F otherwise(La<UnaryRelation, R> onOtherwise) {
      // The La form is first adapted to the two-argument shape, then passed unchanged to the later
      // steps.
      return composition(La2.bind2(onOtherwise).create()).otherwise(onOtherwise);
    }
  }

  public static abstract class CaseComposition<R> extends La2<MatchStep<R>, Composition, R> {
    @Override
    public abstract R la(MatchStep<R> f, Composition c);
  }

  public class ComplementStep {
    public UnaryRelationMatcher<R, F>.UnionStep complement(final La2<MatchStep<R>, ? super Complement, R> onComplement) {
      myOnComplement = onComplement;
      return new UnionStep();
    }

    public UnaryRelationMatcher<R, F>.UnionStep complement(final R onComplement) {
      return complement(La2.const2(onComplement).f());
    }

    /**
     * The result is combine(base, match of the complemented relation), so the base value supplies
     * this node's part and the recursion supplies the child's.
     */
    public UnaryRelationMatcher<R, F>.UnionStep complement(final Supplier<R> onComplement, final La2<R, ? super R, R> combine) {
      return complement(new CaseComplement<R>() {
        @Override
        public R la(MatchStep<R> f, Complement c) {
          return combine.la(onComplement.get(), f.match(c.getRelation()));
        }
      });
    }

    public UnaryRelationMatcher<R, F>.UnionStep complement(final R onComplement, final La2<R, ? super R, R> combine) {
      return complement(Suppliers.ofInstance(onComplement), combine);
    }

    public F otherwise(R onOtherwise) {
      return complement(onOtherwise).otherwise(onOtherwise);
    }

    public F otherwise(La<UnaryRelation, R> onOtherwise) {
      return complement(La2.bind2(onOtherwise).create()).otherwise(onOtherwise);
    }
  }

  public static abstract class CaseComplement<R> extends La2<MatchStep<R>, Complement, R> {
    @Override
    public abstract R la(MatchStep<R> f, Complement c);
  }

  public class UnionStep {
    public UnaryRelationMatcher<R, F>.IntersectionStep union(final La2<MatchStep<R>, ? super Union, R> onUnion) {
      myOnUnion = onUnion;
      return new IntersectionStep();
    }

    public UnaryRelationMatcher<R, F>.IntersectionStep union(final R onUnion) {
      return union(La2.const2(onUnion).f());
    }

    /**
     * Folds left over the children in order: start from onUnion.get(), then set value =
     * combine(value, match(child)); children A, B give combine(combine(base, a), b), and a union
     * with no children gives the base itself.
     */
    public UnaryRelationMatcher<R, F>.IntersectionStep union(final Supplier<R> onUnion, final La2<R, ? super R, R> combine) {
      return union(new CaseUnion<R>() {
        public R la(MatchStep<R> f, Union union) {
          R value = onUnion.get();
          for (UnaryRelation child : union.getChildren())
            value = combine.la(value, f.match(child));
          return value;
        }
      });
    }

    public UnaryRelationMatcher<R, F>.IntersectionStep union(final R onUnion, final La2<R, ? super R, R> combine) {
      return union(Suppliers.ofInstance(onUnion), combine);
    }

    /**
     * Also fills the intersection case, which ends the chain and returns F.
     */
    public F otherwise(R onOtherwise) {
      return union(onOtherwise).intersection(onOtherwise);
    }

    public F otherwise(La<UnaryRelation, R> onOtherwise) {
      // Adapted once and shared by both remaining cases.
      La2<MatchStep<R>, UnaryRelation, R> onOtherwise2 = La2.bind2(onOtherwise).create();
      return union(onOtherwise2).intersection(onOtherwise2);
    }
  }

  public static abstract class CaseUnion<R> extends La2<MatchStep<R>, Union, R> {
    @Override
    public abstract R la(MatchStep<R> f, Union union);
  }

  public class IntersectionStep {
    public F intersection(final La2<MatchStep<R>, ? super Intersection, R> onIntersection) {
      myOnIntersection = onIntersection;
      // Setting this last handler completes the matcher, so the final-step supplier is consulted
      // only now and yields either the reusable MatchStep or the result for the relation from
      // when().
      return myFinalStepSupplier.get();
    }

    public F intersection(final R onIntersection) {
      return intersection(La2.const2(onIntersection).f());
    }

    /**
     * Same left fold as union, over the intersection's children.
     */
    public F intersection(final Supplier<R> onIntersection, final La2<R, ? super R, R> combine) {
      return intersection(new CaseIntersection<R>() {
        @Override
        public R la(MatchStep<R> f, Intersection intersection) {
          R value = onIntersection.get();
          for (UnaryRelation child : intersection.getChildren())
            value = combine.la(value, f.match(child));
          return value;
        }
      });
    }

    public F intersection(final R onIntersection, final La2<R, ? super R, R> combine) {
      return intersection(Suppliers.ofInstance(onIntersection), combine);
    }
  }

  public static abstract class CaseIntersection<R> extends La2<MatchStep<R>, Intersection, R> {
    @Override
    public abstract R la(MatchStep<R> f, Intersection intersection);
  }


  /**
   * The supplier delays matching until the chain ends, since it is created before any handler has
   * been set.
   */
  private Supplier<R> finalStepMatch() {
    assert myRelation != null;
    return new Supplier<R>() {
      @Override
      public R get() {
        return doMatch(myRelation);
      }
    };
  }

  /**
   * Handle on a finished matcher; match may be called any number of times on any relation, and
   * recursive handlers use it for children.
   */
  public static class MatchStep<R> {
    private final UnaryRelationMatcher<R, ?> myMatcher;

    public MatchStep(UnaryRelationMatcher<R, ?> matcher) {
      myMatcher = matcher;
    }

    public R match(UnaryRelation rel) {
      return myMatcher.doMatch(rel);
    }
  }

  private R doMatch(UnaryRelation rel) {
    // A fresh MatchStep wraps this matcher so that nested relations reuse the same handlers.
    final MatchStep<R> matchStep = new MatchStep<R>(this);
    // Each recursive handler is applied to the MatchStep before it goes into Cases, and rel.match
    // then gets all seven handlers.
    return rel.match(new UnaryRelation.Cases<R>(
            myOnEmpty,
            myOnIssueList,
            myOnJql,
            myOnComposition.la(matchStep),
            myOnComplement.la(matchStep),
            myOnUnion.la(matchStep),
            myOnIntersection.la(matchStep)
    ));
  }
}
