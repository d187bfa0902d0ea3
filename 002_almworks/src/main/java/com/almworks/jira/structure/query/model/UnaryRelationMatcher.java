/*
 * Builds a typed pattern match over UnaryRelation as a fluent chain whose step classes force
 * handlers to be given in a fixed order: empty, issue list, JQL, constraint, composition,
 * complement, union, intersection. Each step stores its handler in fields of the shared outer
 * matcher and returns the next step. The intersection step ends the chain and returns F from
 * myFinalStepSupplier. when(relation) ends by matching that relation at once (F is R), while the
 * static empty() ends with a reusable MatchStep (F is MatchStep<R>).
 */
package com.almworks.jira.structure.query.model;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.La2;
import com.atlassian.query.Query;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class UnaryRelationMatcher<R, F> {
  private final UnaryRelation myRelation;
  private final Supplier<R> myOnEmpty;
  private La<? super IssueList, R> myOnIssueList;
  private La<? super JqlQuery, R> myOnJql;
  private La<? super Constraint, R> myOnConstraint;
  /**
   * Composite handlers take a MatchStep as their first argument, which doMatch binds to this
   * matcher so the handler can match child relations recursively.
   */
  private La2<MatchStep<R>, ? super Composition, R> myOnComposition;
  private La2<MatchStep<R>, ? super Complement, R> myOnComplement;
  private La2<MatchStep<R>, ? super Union, R> myOnUnion;
  private La2<MatchStep<R>, ? super Intersection, R> myOnIntersection;
  /**
   * Decides what the final intersection call returns; each empty() entry point sets it right after
   * construction, and it is read only when the chain is complete.
   */
  private Supplier<F> myFinalStepSupplier;

  public static PreMatcherWithRelation when(UnaryRelation matched) {
    return new PreMatcherWithRelation(matched);
  }

  public static class PreMatcherWithRelation {
    private final UnaryRelation myRelation;
    public PreMatcherWithRelation(UnaryRelation relation) {
      myRelation = relation;
    }

    public <R> UnaryRelationMatcher<R, R> empty(R onEmpty) {
      return empty(Suppliers.ofInstance(onEmpty));
    }

    public <R> UnaryRelationMatcher<R, R> empty(Supplier<R> onEmpty) {
      UnaryRelationMatcher<R, R> matcher = create(myRelation, onEmpty);
      // The supplier is lazy because only the empty handler is set yet; matching runs when
      // intersection calls it, after every field has been filled.
      matcher.myFinalStepSupplier = matcher.finalStepMatch();
      return matcher;
    }

    // voluntarily jump over matching of some case
    public <R> UnaryRelationMatcher<R, R>.JqlStep jumpToJql(La<UnaryRelation, R> defaultAns) {
      // Applies defaultAns to EMPTY once, eagerly, and uses the result as a constant empty answer;
      // later jumpTo methods extend this chain one case at a time, passing a two-argument form
      // from La2.bind2 for the composite cases.
      return empty(defaultAns.la(UnaryRelation.EMPTY)).issueList(defaultAns);
    }
    public <R> UnaryRelationMatcher<R, R>.ConstraintStep jumpToConstraint(La<UnaryRelation, R> defaultAns) {
      return jumpToJql(defaultAns).jql(defaultAns);
    }
    public <R> UnaryRelationMatcher<R, R>.CompositionStep jumpToComposition(La<UnaryRelation, R> defaultAns) {
      return jumpToConstraint(defaultAns).constraint(defaultAns);
    }
    public <R> UnaryRelationMatcher<R, R>.ComplementStep jumpToComplement(La<UnaryRelation, R> defaultAns) {
      return jumpToComposition(defaultAns).composition(La2.bind2(defaultAns).create());
    }
    public <R> UnaryRelationMatcher<R, R>.UnionStep jumpToUnion(La<UnaryRelation, R> defaultAns) {
      return jumpToComplement(defaultAns).complement(La2.bind2(defaultAns).create());
    }
    public <R> UnaryRelationMatcher<R, R>.IntersectionStep jumpToIntersection(La<UnaryRelation, R> defaultAns) {
      return jumpToUnion(defaultAns).union(La2.bind2(defaultAns).create());
    }
  }

  public static <R> UnaryRelationMatcher<R, MatchStep<R>> empty(R onEmpty) {
    return empty(Suppliers.ofInstance(onEmpty));
  }

  public static <R> UnaryRelationMatcher<R, MatchStep<R>> empty(Supplier<R> onEmpty) {
    UnaryRelationMatcher<R, MatchStep<R>> matcher = create(null, onEmpty);
    // With no relation to match, the chain ends by returning one MatchStep tied to this matcher;
    // it reads the handler fields only when match is called, so it sees handlers assigned after
    // its creation.
    matcher.myFinalStepSupplier = Suppliers.ofInstance(new MatchStep<R>(matcher));
    return matcher;
  }

  // voluntarily jump over matching of some case
  public static <R> UnaryRelationMatcher<R, MatchStep<R>>.JqlStep jumpToJql(La<UnaryRelation, R> defaultAns) {
    return empty(defaultAns.la(UnaryRelation.EMPTY)).issueList(defaultAns);
  }
  public static <R> UnaryRelationMatcher<R, MatchStep<R>>.ConstraintStep jumpToConstraint(La<UnaryRelation, R> defaultAns) {
    return jumpToJql(defaultAns).jql(defaultAns);
  }
  public static <R> UnaryRelationMatcher<R, MatchStep<R>>.CompositionStep jumpToComposition(La<UnaryRelation, R> defaultAns) {
    return jumpToConstraint(defaultAns).constraint(defaultAns);
  }
  public static <R> UnaryRelationMatcher<R, MatchStep<R>>.ComplementStep jumpToComplement(La<UnaryRelation, R> defaultAns) {
    return jumpToComposition(defaultAns).composition(La2.bind2(defaultAns).create());
  }
  public static <R> UnaryRelationMatcher<R, MatchStep<R>>.UnionStep jumpToUnion(La<UnaryRelation, R> defaultAns) {
    return jumpToComplement(defaultAns).complement(La2.bind2(defaultAns).create());
  }
  public static <R> UnaryRelationMatcher<R, MatchStep<R>>.IntersectionStep jumpToIntersection(La<UnaryRelation, R> defaultAns) {
    return jumpToUnion(defaultAns).union(La2.bind2(defaultAns).create());
  }

  private UnaryRelationMatcher(UnaryRelation relation, Supplier<R> onEmpty) {
    myRelation = relation;
    myOnEmpty = onEmpty;
  }

  /**
   * Generic factory so that F is inferred at each call site.
   */
  private static <R,F> UnaryRelationMatcher<R,F> create(UnaryRelation relation, Supplier<R> onEmpty) {
    return new UnaryRelationMatcher<R, F>(relation, onEmpty);
  }

  /**
   * Stores into the shared field; calling issueList again on the same matcher overwrites the
   * earlier handler.
   */
  public UnaryRelationMatcher<R, F>.JqlStep issueList(La<? super IssueList, R> onIssueList) {
    myOnIssueList = onIssueList;
    return new JqlStep();
  }

  public UnaryRelationMatcher<R, F>.JqlStep issueList(R onIssueList) {
    return issueList(La.constant(onIssueList));
  }

  /**
   * Gives every case after empty the same constant, chaining through each step down to
   * intersection.
   */
  public F otherwise(R onOtherwise) {
    return issueList(onOtherwise).otherwise(onOtherwise);
  }

  /**
   * Adapter that lets a handler receive an issue list already split into its ids and keys.
   */
  public static abstract class CaseIssueList<R> extends La<IssueList, R> {
    public abstract R then(@NotNull LongList issueIds, @NotNull List<String> issueKeys);
    @Override
    public R la(IssueList issueList) {
      return then(issueList.getIssueIds(), issueList.getIssueKeys());
    }
  }

  /**
   * Non-static so its setter writes into the enclosing matcher; the later step classes work the
   * same way.
   */
  public class JqlStep {
    public UnaryRelationMatcher<R, F>.ConstraintStep jql(La<? super JqlQuery, R> onJql) {
      myOnJql = onJql;
      return new ConstraintStep();
    }

    public UnaryRelationMatcher<R, F>.ConstraintStep jql(R onJql) {
      return jql(La.constant(onJql));
    }

    public F otherwise(R onOtherwise) {
      return jql(onOtherwise).otherwise(onOtherwise);
    }

    /**
     * Reuses one handler over any UnaryRelation for this case and all later ones.
     */
    public F otherwise(La<UnaryRelation, R> onOtherwise) {
      return jql(onOtherwise).otherwise(onOtherwise);
    }
  }

  /**
   * Adapter that passes only the JQL query object to the handler.
   */
  public static abstract class CaseJql<R> extends La<JqlQuery, R> {
    public abstract R then(Query query);
    @Override
    public R la(JqlQuery jql) {
      return then(jql.getQuery());
    }
  }

  public class ConstraintStep {
    public UnaryRelationMatcher<R, F>.CompositionStep constraint(La<? super Constraint, R> onConstraint) {
      myOnConstraint = onConstraint;
      return new CompositionStep();
    }

    public UnaryRelationMatcher<R, F>.CompositionStep constraint(R onConstraint) {
      return constraint(La.constant(onConstraint));
    }

    public F otherwise(R onOtherwise) {
      return constraint(onOtherwise).otherwise(onOtherwise);
    }

    public F otherwise(La<UnaryRelation, R> onOtherwise) {
      return constraint(onOtherwise).otherwise(onOtherwise);
    }
  }

  /**
   * Adapter that passes the constraint's name and argument list to the handler.
   */
  public static abstract class CaseConstraint<R> extends La<Constraint, R> {
    public abstract R then(String name, List<String> arguments);
    @Override
    public R la(Constraint rel) {
      return then(rel.getName(), rel.getArguments());
    }
  }

  public class CompositionStep {
    public UnaryRelationMatcher<R, F>.ComplementStep composition(La2<MatchStep<R>, ? super Composition, R> onComposition){
      myOnComposition = onComposition;
      return new ComplementStep();
    }

    public UnaryRelationMatcher<R, F>.ComplementStep composition(R onComposition) {
      return composition(La2.const2(onComposition).f());
    }

    /**
     * Folding form: the result combines a value for the composition node itself with the match
     * result of its inner relation. For example, with SUM a composition over a JQL leaf gives
     * COMPOSITION plus JQL. The supplier is called on every match, not once.
     */
    public UnaryRelationMatcher<R, F>.ComplementStep composition(
      final Supplier<R> onComposition, final La2<R, ? super R, R> combine)
    {
      return composition(new CaseComposition<R>() {
        @Override
        public R la(MatchStep<R> step, Composition composition) {
          // step.match reuses the whole matcher, so the child may be of any kind, including
          // another composition.
          return combine.la(onComposition.get(), step.match(composition.getUnary()));
        }
      });
    }

    public UnaryRelationMatcher<R, F>.ComplementStep composition(
      final R onComposition, final La2<R, ? super R, R> combine)
    {
      return composition(Suppliers.ofInstance(onComposition), combine);
    }

    public F otherwise(R onOtherwise) {
      return composition(onOtherwise).otherwise(onOtherwise);
    }

    /**
     * For composite cases the one-argument handler is lifted into a two-argument one with
     * La2.bind2 before it is stored.
     */
    public F otherwise(La<UnaryRelation, R> onOtherwise) {
      return composition(La2.bind2(onOtherwise).create()).otherwise(onOtherwise);
    }

    /**
     * Every remaining composite case folds its own value with its children's results; no leaf
     * cases follow this step.
     */
    public F otherwise(final Supplier<R> onSelf, final La2<R, ? super R, R> combine) {
      return composition(onSelf, combine).otherwise(onSelf, combine);
    }
  }

  public static abstract class CaseComposition<R> extends La2<MatchStep<R>, Composition, R> {
    @Override
    public abstract R la(MatchStep<R> step, Composition composition);
  }

  public class ComplementStep {
    public UnaryRelationMatcher<R, F>.UnionStep complement(La2<MatchStep<R>, ? super Complement, R> onComplement){
      myOnComplement = onComplement;
      return new UnionStep();
    }

    public UnaryRelationMatcher<R, F>.UnionStep complement(R onComplement) {
      return complement(La2.const2(onComplement).f());
    }

    public UnaryRelationMatcher<R, F>.UnionStep complement(
      final Supplier<R> onComplement, final La2<R, ? super R, R> combine)
    {
      return complement(new CaseComplement<R>() {
        @Override
        public R la(MatchStep<R> step, Complement complement) {
          // Same fold as for composition, applied to the complemented relation.
          return combine.la(onComplement.get(), step.match(complement.getRelation()));
        }
      });
    }

    public UnaryRelationMatcher<R, F>.UnionStep complement(
      final R onComplement, final La2<R, ? super R, R> combine)
    {
      return complement(Suppliers.ofInstance(onComplement), combine);
    }

    public F otherwise(R onOtherwise) {
      return complement(onOtherwise).otherwise(onOtherwise);
    }

    public F otherwise(La<UnaryRelation, R> onOtherwise) {
      return complement(La2.bind2(onOtherwise).create()).otherwise(onOtherwise);
    }

    public F otherwise(final Supplier<R> onSelf, final La2<R, ? super R, R> combine) {
      return complement(onSelf, combine).otherwise(onSelf, combine);
    }
  }

  public static abstract class CaseComplement<R> extends La2<MatchStep<R>, Complement, R> {
    @Override
    public abstract R la(MatchStep<R> step, Complement complement);
  }

  public class UnionStep {
    public UnaryRelationMatcher<R, F>.IntersectionStep union(La2<MatchStep<R>, ? super Union, R> onUnion){
      myOnUnion = onUnion;
      return new IntersectionStep();
    }

    public UnaryRelationMatcher<R, F>.IntersectionStep union(R onUnion) {
      return union(La2.const2(onUnion).f());
    }

    public UnaryRelationMatcher<R, F>.IntersectionStep union(
      final Supplier<R> onUnion, final La2<R, ? super R, R> combine)
    {
      return union(new CaseUnion<R>() {
        @Override
        public R la(MatchStep<R> step, Union union) {
          R value = onUnion.get();
          // Left fold from the supplied seed: a union of children a and b gives
          // combine(combine(seed, match(a)), match(b)), and a union without children returns the
          // seed alone.
          for (UnaryRelation child : union.getChildren()) value = combine.la(value, step.match(child));
          return value;
        }
      });
    }

    public UnaryRelationMatcher<R, F>.IntersectionStep union(
      final R onUnion, final La2<R, ? super R, R> combine)
    {
      return union(Suppliers.ofInstance(onUnion), combine);
    }

    public F otherwise(R onOtherwise) {
      // Intersection is the last case, so this otherwise fills it directly and returns the final
      // result.
      return union(onOtherwise).intersection(onOtherwise);
    }

    public F otherwise(La<UnaryRelation, R> onOtherwise) {
      final La2<MatchStep<R>, UnaryRelation, R> onOtherwise2 = La2.bind2(onOtherwise).create();
      return union(onOtherwise2).intersection(onOtherwise2);
    }

    public F otherwise(final Supplier<R> onSelf, final La2<R, ? super R, R> combine) {
      return union(onSelf, combine).intersection(onSelf, combine);
    }
  }

  public static abstract class CaseUnion<R> extends La2<MatchStep<R>, Union, R> {
    @Override
    public abstract R la(MatchStep<R> step, Union union);
  }

  public class IntersectionStep {
    public F intersection(La2<MatchStep<R>, ? super Intersection, R> onIntersection){
      myOnIntersection = onIntersection;
      // Setting the last handler completes the matcher, so the final step can run now: a match of
      // the stored relation for when(), or the prebuilt MatchStep for the static entry point.
      return myFinalStepSupplier.get();
    }

    public F intersection(R onIntersection) {
      return intersection(La2.const2(onIntersection).f());
    }

    public F intersection(
      final Supplier<R> onIntersection, final La2<R, ? super R, R> combine)
    {
      return intersection(new CaseIntersection<R>() {
        @Override
        public R la(MatchStep<R> step, Intersection intersection) {
          R value = onIntersection.get();
          // Folded the same way as union, over the intersection's children.
          for (UnaryRelation child : intersection.getChildren()) value = combine.la(value, step.match(child));
          return value;
        }
      });
    }

    public F intersection(
      final R onIntersection, final La2<R, ? super R, R> combine)
    {
      return intersection(Suppliers.ofInstance(onIntersection), combine);
    }
  }

  public static abstract class CaseIntersection<R> extends La2<MatchStep<R>, Intersection, R> {
    @Override
    public abstract R la(MatchStep<R> step, Intersection intersection);
  }

  /**
   * Used only on the when() path, where a relation is supplied; the returned supplier matches that
   * relation each time get is called.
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
   * Function view of a matcher, handed to composite handlers for recursion and returned by static
   * chains; la delegates to match so it fits wherever an La over relations is expected.
   */
  public static class MatchStep<R> extends La<UnaryRelation, R> {
    private final UnaryRelationMatcher<R, ?> myMatcher;

    private MatchStep(UnaryRelationMatcher<R, ?> matcher) {
      myMatcher = matcher;
    }

    public R match(UnaryRelation rel) {
      return myMatcher.doMatch(rel);
    }

    @Override
    public R la(UnaryRelation rel) {
      return match(rel);
    }
  }

  /**
   * Builds the Cases bundle afresh on each call, partially applying each composite handler to a
   * new MatchStep for this matcher, so all four composite handlers must already be set; the
   * relation's own match then picks the handler for its kind.
   */
  private R doMatch(UnaryRelation rel) {
    MatchStep<R> matchStep = new MatchStep<R>(this);
    return rel.match(new UnaryRelation.Cases<R>(
      myOnEmpty, myOnIssueList, myOnJql, myOnConstraint,
      myOnComposition.la(matchStep),
      myOnComplement.la(matchStep),
      myOnUnion.la(matchStep),
      myOnIntersection.la(matchStep)));
  }
}
