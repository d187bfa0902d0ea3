/*
 * Builds a UnaryRelation expression from fluent StructureQueryBuilder calls, in disjunctive form:
 * myRelations holds a list of AND groups, and build0 unions the intersections of those groups.
 * Each head (QueryHead, QueryImplHead, RelationHead, and SubImpl for nested groups) owns one
 * RelationBuilder, registers itself as its myBuilder, and passes two start steps to its
 * superclass: one that appends to the current group and one that opens a new group. Constraint
 * steps pass each leaf relation through combine, which adds negation or a composition with a
 * chosen binary relation. addRelation then stores the result and returns the head so the chain can
 * continue, and the head finishes by calling build0.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.query.StructureQuery;
import com.almworks.jira.structure.api.query.StructureQueryBuilder;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.query.RelationBasedStructureQuery;
import com.almworks.jira.structure.query.StructureQueryImpl;
import com.almworks.jira.structure.util.DelegatingSingleElementList;
import com.atlassian.query.Query;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelationBuilder<B extends StructureQueryBuilder<B>> {
  private static final Logger log = LoggerFactory.getLogger(RelationBuilder.class);

  /**
   * AND groups joined by OR. The list starts with one empty group so addRelation can always call
   * getLast, and build0 skips any group that stayed empty.
   */
  private final LinkedList<List<UnaryRelation>> myRelations = Lists.newLinkedList();
  /**
   * The head that every addRelation returns. The head's constructor sets it after super() has
   * built the start steps, which works because the steps read this field only when a constraint is
   * added.
   */
  private B myBuilder;

  public static StructureQueryBuilder.StartStep<StructureQueryBuilder.Head> query(StructureQueryImpl.Services queryServices) {
    return new QueryHead(queryServices).and;
  }

  public static StructureQueryBuilder.StartStep<QueryImplHead> queryImpl(StructureQueryImpl.Services queryServices) {
    return new QueryImplHead(queryServices).and;
  }

  public static StructureQueryBuilder.StartStep<RelationHead> relation() {
    return new RelationHead().and;
  }

  protected RelationBuilder() {
    myRelations.add(new ArrayList<UnaryRelation>());
  }

  /**
   * Groups [[A],[B,C]] give Union(A, Intersection(B,C)), and [[A]] gives A itself. If every group
   * is empty the result is UnaryRelation.EMPTY. myRelations is not cleared, so a later call sees
   * the same groups plus any added since.
   */
  protected UnaryRelation build0() {
    List<UnaryRelation> orChildren = Lists.newArrayList();
    for (List<UnaryRelation> andChildren : myRelations) {
      if (andChildren.size() > 1)
        orChildren.add(new Intersection(andChildren));
      else if (andChildren.size() == 1)
        orChildren.add(andChildren.get(0));
    }
    UnaryRelation rel;
    if (orChildren.size() > 1)
      rel = new Union(orChildren);
    else if (orChildren.size() == 1)
      rel = orChildren.get(0);
    else
      rel = UnaryRelation.EMPTY;
    return rel;
  }

  /**
   * With connectWithOr true, each constraint opens a new OR group unless the last group is still
   * empty. With false, it appends to the last group.
   */
  protected StartStepImpl startStep(boolean connectWithOr) {
    return new StartStepImpl(connectWithOr, null, false);
  }

  private static class SubImpl<B extends StructureQueryBuilder<B>> extends StructureQueryBuilder.Sub<B> {
    private final La<UnaryRelation, B> myAddRelation;
    private final RelationBuilder<StructureQueryBuilder.Sub<B>> myBuilder;

    private SubImpl(La<UnaryRelation, B> relation) {
      this(relation, new RelationBuilder<StructureQueryBuilder.Sub<B>>());
    }

    private SubImpl(La<UnaryRelation, B> relation, RelationBuilder<StructureQueryBuilder.Sub<B>> builder) {
      super(builder.startStep(false), builder.startStep(true));
      myAddRelation = relation;
      myBuilder = builder;
      myBuilder.myBuilder = this;
    }

    @Override
    public B endsub() {
      // The whole nested expression becomes one operand of the outer step that called sub(), so
      // that step's negation or composition applies to it.
      return myAddRelation.la(myBuilder.build0());
    }
  }

  public static class QueryHead extends StructureQueryBuilder.Head {
    private final RelationBuilder<StructureQueryBuilder.Head> myBuilder;
    private final StructureQueryImpl.Services myQueryServices;

    private QueryHead(StructureQueryImpl.Services queryServices) {
      this(new RelationBuilder<StructureQueryBuilder.Head>(), queryServices);
    }

    private QueryHead(RelationBuilder<StructureQueryBuilder.Head> builder, StructureQueryImpl.Services queryServices) {
      super(builder.startStep(false), builder.startStep(true));
      myBuilder = builder;
      myBuilder.myBuilder = this;
      myQueryServices = queryServices;
    }

    @Override
    public StructureQueryImpl end() {
      // No query string is passed here; QueryImplHead.end is the variant that carries one.
      return new StructureQueryImpl(myBuilder.build0(), null, myQueryServices);
    }

    abstract static class StartStepHelper<B extends StructureQueryBuilder<B>>
      extends StructureQueryBuilder.StartStepHelper<B> {}

    abstract static class RelationStepHelper<B extends StructureQueryBuilder<B>>
      extends StructureQueryBuilder.RelationStepHelper<B> {}
  }

  public static class QueryImplHead extends StructureQueryBuilder<QueryImplHead> {
    private final RelationBuilder<QueryImplHead> myBuilder;
    private final StructureQueryImpl.Services myQueryServices;

    private QueryImplHead(StructureQueryImpl.Services queryServices) {
      this(new RelationBuilder<QueryImplHead>(), queryServices);
    }

    private QueryImplHead(RelationBuilder<QueryImplHead> builder, StructureQueryImpl.Services queryServices) {
      super(builder.startStep(false), builder.startStep(true));
      myBuilder = builder;
      myBuilder.myBuilder = this;
      myQueryServices = queryServices;
    }

    public StructureQueryImpl end(@Nullable String queryString) {
      return new StructureQueryImpl(myBuilder.build0(), queryString, myQueryServices);
    }
  }

  public static class RelationHead extends StructureQueryBuilder<RelationHead> {
    private final RelationBuilder<RelationHead> myBuilder;

    private RelationHead() {
      this(new RelationBuilder<RelationHead>());
    }

    private RelationHead(RelationBuilder<RelationHead> builder) {
      super(builder.startStep(false), builder.startStep(true));
      myBuilder = builder;
      myBuilder.myBuilder = this;
    }

    public UnaryRelation build() {
      return myBuilder.build0();
    }
  }


  private class StartStepImpl extends BasicConstraintStepImpl {
    private final boolean myNegated;

    public StartStepImpl(boolean connectWithOr, RelationStepHelperImpl orNeighbour, boolean negated) {
      super(new StartStepHelperImpl(connectWithOr, orNeighbour, negated));
      myNegated = negated;
    }

    /**
     * A plain start step only applies not(). An odd number of not() calls leaves this step
     * negated, which wraps the relation in a Complement.
     */
    UnaryRelation combine(UnaryRelation unary) {
      if (myNegated)
        unary = new Complement(unary);
      return unary;
    }
  }

  private class StartStepHelperImpl extends QueryHead.StartStepHelper<B> {
    private final boolean myConnectWithOr;
    private final RelationStepHelperImpl myOrNeighbour;
    private final boolean myNegated;

    private StartStepHelperImpl(boolean connectWithOr, RelationStepHelperImpl orNeighbour, boolean negated) {
      myConnectWithOr = connectWithOr;
      myOrNeighbour = orNeighbour;
      myNegated = negated;
      // Each relation field is an OpStep whose helper keeps this start step, so it inherits the
      // step's connect mode, negation and or-neighbour chain. child, descendant and nextSibling
      // are the inverses of PARENT, ANCESTOR and PREV_SIBLING, and sibling unions both sibling
      // directions.
      self = bs(SelfRelation.SELF);
      issue = bs(IssueRelation.ISSUE);
      child = bs(new Inverse(ParentAncestor.PARENT));
      parent = bs(ParentAncestor.PARENT);
      descendant = bs(new Inverse(ParentAncestor.ANCESTOR));
      ancestor = bs(ParentAncestor.ANCESTOR);
      prevSibling = bs(PrevSibling.PREV_SIBLING);
      nextSibling = bs(new Inverse(PrevSibling.PREV_SIBLING));
      sibling = bs(new BinaryUnion(PrevSibling.PREV_SIBLING, new Inverse(PrevSibling.PREV_SIBLING)));
    }

    private StructureQueryBuilder.OpStep<B> bs(BinaryRelation rel) {
      return new StructureQueryBuilder.OpStep<B>(new RelationStepHelperImpl(rel, this));
    }

    public StructureQueryBuilder.StartStep<B> not() {
      // Returns a fresh step with negation flipped, so not().not() cancels out; the connect mode
      // and or-neighbour are kept.
      return new StartStepImpl(myConnectWithOr, myOrNeighbour, !myNegated);
    }
  }

  private class RelationStepHelperImpl extends QueryHead.RelationStepHelper<B> {
    private final BinaryRelation myBinary;
    private final StartStepHelperImpl myStartStep;

    private RelationStepHelperImpl(BinaryRelation binary, StartStepHelperImpl startStep) {
      myBinary = binary;
      myStartStep = startStep;
      // The three constraint steps differ only in combine: invComp and comp compose with the
      // inverted or plain binary, and invCompNeg also complements the result. All three share the
      // start step helper, so their connect mode comes from it.
      invComp = new BasicConstraintStepImpl(startStep) {
        @Override
        UnaryRelation combine(UnaryRelation unary) {
          return composition(true, unary);
        }
      };
      invCompNeg = new BasicConstraintStepImpl(startStep) {
        @Override
        UnaryRelation combine(UnaryRelation unary) {
          return new Complement(composition(true, unary));
        }
      };
      comp = new BasicConstraintStepImpl(startStep) {
        @Override
        UnaryRelation combine(UnaryRelation unary) {
          return composition(false, unary);
        }
      };
    }

    private UnaryRelation composition(boolean inverse, UnaryRelation unary) {
      // An operand that matches empty is not composed directly; it becomes
      // Complement(Composition(binary, Complement(EMPTY))). Any other operand is composed as
      // given. The start step's negation is applied last, outside the composition.
      BinaryRelation binary = getBinaryRelation(inverse);
      UnaryRelation rel = UnaryRelationMatcher.when(unary)
        .<UnaryRelation>empty(new Complement(new Composition(binary, new Complement(UnaryRelation.EMPTY))))
        .otherwise(new Composition(binary, unary));
      return myStartStep.myNegated ? new Complement(rel) : rel;
    }

    private BinaryRelation getBinaryRelation(boolean inverse) {
      // Walks the or-neighbour chain back from this step, then reverses it so the union lists
      // binaries in call order. Example: select child, call or(), then select parent. The list is
      // [PARENT, Inverse(PARENT)], which reverses to BinaryUnion(Inverse(PARENT), PARENT). A lone
      // relation is used unwrapped, and inverse wraps the whole union.
      DelegatingSingleElementList<BinaryRelation> list = DelegatingSingleElementList.create(myBinary);
      for (RelationStepHelperImpl bs = myStartStep.myOrNeighbour; bs != null; bs = bs.myStartStep.myOrNeighbour)
        list.add(bs.myBinary);
      BinaryRelation binary = list.size() == 1 ? list.get(0) : new BinaryUnion(Lists.reverse(list));
      if (inverse)
        binary = new Inverse(binary);
      return binary;
    }

    public StructureQueryBuilder.StartStep<B> or() {
      // The next start step remembers this helper as its or-neighbour, so the relation chosen
      // after it is unioned with this one. Negation and connect mode carry over.
      return new StartStepImpl(myStartStep.myConnectWithOr, this, myStartStep.myNegated);
    }
  }

  private abstract class BasicConstraintStepImpl extends StructureQueryBuilder.StartStep<B> implements StructureQueryBuilder.BasicConstraintStep<B> {
    protected final boolean myConnectWithOr;

    protected BasicConstraintStepImpl(StartStepHelperImpl startStepHelper) {
      super(startStepHelper);
      myConnectWithOr = startStepHelper.myConnectWithOr;
    }

    abstract UnaryRelation combine(UnaryRelation unary);

    private B addRelation(UnaryRelation thisRel) {
      // combine first applies the step's negation or composition. For an OR step, groups [[A]]
      // gain a new group and become [[A],[B]], while [[]] becomes [[B]], so no empty group is left
      // in front.
      UnaryRelation relation = combine(thisRel);
      LinkedList<List<UnaryRelation>> relations = myRelations;
      List<UnaryRelation> last = relations.getLast();
      if (myConnectWithOr && !last.isEmpty()) {
        last = Lists.newArrayList();
        relations.add(last);
      }
      last.add(relation);
      return myBuilder;
    }

    public B empty() {
      return addRelation(UnaryRelation.EMPTY);
    }

    public B all() {
      return addRelation(UnaryRelation.ALL);
    }

    public B jql(@Nullable Query query) {
      return addRelation(new JqlQuery(query));
    }

    public B issueKey(@NotNull String issueKey) {
      return issues(Collections.singleton(issueKey), null);
    }

    public B issueKeys(@NotNull Iterable<String> issueKeys) {
      return issues(issueKeys, null);
    }

    public B issueKeys(@NotNull String... issueKeys) {
      // A null varargs array is treated as no keys instead of reaching Arrays.asList as null;
      // issueIds does the same with LongList.EMPTY.
      return issueKeys(issueKeys == null ? Collections.<String>emptyList() : Arrays.asList(issueKeys));
    }

    public B issueId(long issueId) {
      return issues(null, LongArray.create(issueId));
    }

    public B issueIds(@NotNull LongList issueIds) {
      return issues(null, issueIds);
    }

    public B issueIds(@NotNull long... issueIds) {
      return issueIds(issueIds == null ? LongList.EMPTY : LongArray.create(issueIds));
    }

    public B issues(@Nullable Iterable<String> issueKeys, @Nullable LongList issueIds) {
      // Null arguments become empty collections. The keys are copied into a new list, and the ids
      // are passed to a new LongArray, before IssueList is built.
      if (issueIds == null)
        issueIds = new LongArray();
      if (issueKeys == null)
        issueKeys = Collections.emptySet();

      List<String> issueKeysCopy = Lists.newArrayList(issueKeys);
      LongList issueIdsCopy = new LongArray(issueIds);
      IssueList issueList = new IssueList(issueIdsCopy, issueKeysCopy);
      return addRelation(issueList);
    }

    public B leaf() {
      return addRelation(new Complement(new Composition(ParentAncestor.PARENT, UnaryRelation.ALL)));
    }

    public B root() {
      return addRelation(new Complement(new Composition(new Inverse(ParentAncestor.PARENT), UnaryRelation.ALL)));
    }

    public B constraint(@NotNull String name, @NotNull String... arguments) {
      return addRelation(new Constraint(name, Arrays.asList(arguments)));
    }

    public B constraint(@NotNull String name, @NotNull Iterable<String> arguments) {
      return addRelation(new Constraint(name, Lists.newArrayList(arguments)));
    }

    public B query(@NotNull StructureQuery query) {
      // Only a RelationBasedStructureQuery exposes a relation that can be embedded. Any other
      // query, including null, is logged and skipped, and the head is returned with nothing added,
      // so the chain still continues.
      if (query instanceof RelationBasedStructureQuery) {
        return addRelation(((RelationBasedStructureQuery) query).getRelation());
      }
      String queryClassName = query == null ? "null" : query.getClass().getName();
      log.warn("Cannot embed query {" + query + " } of type '" + queryClassName + "' into Structure query, ignoring it");
      return myBuilder;
    }

    @Override
    public StructureQueryBuilder.StartStep<StructureQueryBuilder.Sub<B>> sub() {
      // The sub-builder gets a callback that feeds its finished relation back through this step's
      // addRelation. The nested expression therefore joins the current group or a new one
      // according to this step's mode.
      La<UnaryRelation, B> addSubRelation = new La<UnaryRelation, B>() {
        public B la(UnaryRelation relation) {
          return addRelation(relation);
        }
      };
      return new SubImpl<B>(addSubRelation).and;
    }
  }
}
