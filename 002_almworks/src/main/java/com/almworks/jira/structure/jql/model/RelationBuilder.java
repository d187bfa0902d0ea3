/*
 * Turns a fluent StructureQueryBuilder chain into a UnaryRelation tree. Each static factory
 * creates a head: a full query, a query with a query string, or a bare relation. Each head owns a
 * RelationBuilder and points its myBuilder back at itself, so every constraint call returns that
 * head for chaining. Constraint steps store relations in myRelations as AND groups. An
 * OR-connected step opens a new group, and build0 folds the groups into a union of intersections.
 * Relation steps such as child or parent compose a binary relation with the constraint that
 * follows. In those steps or() unions binary relations, not() toggles complement, and sub() nests
 * a separate builder whose result is added back through the outer step.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.query.StructureQuery;
import com.almworks.jira.structure.api.query.StructureQueryBuilder;
import com.almworks.jira.structure.jql.RelationBasedStructureQuery;
import com.almworks.jira.structure.jql.StructureQueryImpl;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.DelegatingSingleElementList;
import com.almworks.jira.structure.util.La;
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

/**
 * B is the head type that every constraint call returns, so chained calls keep the caller's own
 * builder type.
 */
public class RelationBuilder<B extends StructureQueryBuilder<B>> {
  private static final Logger log = LoggerFactory.getLogger(RelationBuilder.class);

  /**
   * Each inner list is one AND group and the outer list is ORed together. The constructor seeds
   * one empty group so addRelation can always call getLast.
   */
  private final LinkedList<List<UnaryRelation>> myRelations = Lists.newLinkedList();
  /**
   * Assigned by the owning head or sub only after its start steps exist. It is read only when a
   * constraint is added, so it is set by then.
   */
  private B myBuilder;

  /**
   * The head gets an AND-style start step (connectWithOr false) and an OR-style one; chains begin
   * from its and field.
   */
  public static StructureQueryBuilder.StartStep<StructureQueryBuilder.Head> query(StructurePluginHelper helper, StructureStatisticsManager statisticsManager) {
    return new QueryHead(helper, statisticsManager).and;
  }

  public static StructureQueryBuilder.StartStep<QueryImplHead> queryImpl(StructurePluginHelper helper) {
    return new QueryImplHead(helper).and;
  }

  public static StructureQueryBuilder.StartStep<RelationHead> relation() {
    return new RelationHead().and;
  }

  protected RelationBuilder() {
    myRelations.add(new ArrayList<UnaryRelation>());
  }

  /**
   * Empty groups are skipped, a one-element group is used as is, and larger groups become an
   * Intersection. The outer Union collapses the same way, and no groups at all gives EMPTY.
   * Example: groups [[a, b], [], [c]] yield Union(Intersection(a, b), c).
   */
  protected UnaryRelation build0() {
    List<UnaryRelation> orChildren = Lists.newArrayList();
    for (List<UnaryRelation> andChildren : myRelations) {
      if (andChildren.size() > 1) {
        orChildren.add(new Intersection(andChildren));
      } else if (andChildren.size() == 1) {
        orChildren.add(andChildren.get(0));
      }
    }
    UnaryRelation rel;
    if (orChildren.size() > 1) {
      rel = new Union(orChildren);
    } else if (orChildren.size() == 1) {
      rel = orChildren.get(0);
    } else {
      rel = UnaryRelation.EMPTY;
    }
    return rel;
  }
  
  /**
   * A top-level step with no or()-chained binary relation and no negation.
   */
  protected StartStepImpl startStep(boolean connectWithOr) {
    return new StartStepImpl(connectWithOr, null, false);
  }

  /**
   * A nested group with its own RelationBuilder. endsub passes the built relation to the outer
   * step's callback, so that step's negation or composition and its AND/OR placement apply to the
   * whole group.
   */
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
      return myAddRelation.la(myBuilder.build0());
    }
  }

  public static class QueryHead extends StructureQueryBuilder.Head {
    private final RelationBuilder<StructureQueryBuilder.Head> myBuilder;
    private final StructurePluginHelper myHelper;
    private final StructureStatisticsManager myStatisticsManager;

    private QueryHead(StructurePluginHelper helper, StructureStatisticsManager statisticsManager) {
      this(new RelationBuilder<StructureQueryBuilder.Head>(), helper, statisticsManager);
    }

    private QueryHead(RelationBuilder<StructureQueryBuilder.Head> builder, StructurePluginHelper helper, StructureStatisticsManager statisticsManager) {
      super(builder.startStep(false), builder.startStep(true));
      myBuilder = builder;
      myBuilder.myBuilder = this;
      myHelper = helper;
      myStatisticsManager = statisticsManager;
    }

    @Override
    public StructureQueryImpl end() {
      // Passes null as the query string; QueryImplHead.end is the variant that accepts one.
      return new StructureQueryImpl(myBuilder.build0(), null, myHelper, myStatisticsManager);
    }

    /**
     * Empty subclasses that serve as base types for the private StartStepHelperImpl and
     * RelationStepHelperImpl below.
     */
    static abstract class StartStepHelper<B extends StructureQueryBuilder<B>> extends StructureQueryBuilder.StartStepHelper<B> {
    }

    static abstract class RelationStepHelper<B extends StructureQueryBuilder<B>> extends StructureQueryBuilder.RelationStepHelper<B> {
    }
  }

  /**
   * Unlike QueryHead, the statistics manager is supplied at end rather than at creation, and it
   * may be null.
   */
  public static class QueryImplHead extends StructureQueryBuilder<QueryImplHead> {
    private final RelationBuilder<QueryImplHead> myBuilder;
    private final StructurePluginHelper myHelper;

    private QueryImplHead(StructurePluginHelper helper) {
      this(new RelationBuilder<QueryImplHead>(), helper);
    }

    private QueryImplHead(RelationBuilder<QueryImplHead> builder, StructurePluginHelper helper) {
      super(builder.startStep(false), builder.startStep(true));
      myBuilder = builder;
      myBuilder.myBuilder = this;
      myHelper = helper;
    }

    public StructureQueryImpl end(@Nullable String queryString, @Nullable StructureStatisticsManager statisticsManager) {
      return new StructureQueryImpl(myBuilder.build0(), queryString, myHelper, statisticsManager);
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
    
    /**
     * Returns the raw relation without wrapping it in a query.
     */
    public UnaryRelation build() {
      return myBuilder.build0();
    }
  }

  /**
   * A constraint step reached straight from a start step; combine only applies not(). Example:
   * not().issueKey(k) adds Complement(IssueList).
   */
  private class StartStepImpl extends BasicConstraintStepImpl {
    private final boolean myNegated;

    public StartStepImpl(boolean connectWithOr, RelationStepHelperImpl orNeighbour, boolean negated) {
      super(new StartStepHelperImpl(connectWithOr, orNeighbour, negated));
      myNegated = negated;
    }

    @Override
    UnaryRelation combine(UnaryRelation unary) {
      if (myNegated) {
        unary = new Complement(unary);
      }
      return unary;
    }
  }

  /**
   * Each relation field is an OpStep whose helper keeps a reference to this start helper. That way
   * later constraints see its negation, its connective and its or() chain.
   */
  private class StartStepHelperImpl extends QueryHead.StartStepHelper<B> {
    private final boolean myConnectWithOr;
    private final RelationStepHelperImpl myOrNeighbour;
    private final boolean myNegated;

    private StartStepHelperImpl(boolean connectWithOr, RelationStepHelperImpl orNeighbour, boolean negated) {
      myConnectWithOr = connectWithOr;
      myOrNeighbour = orNeighbour;
      myNegated = negated;
      // child and descendant are the inverses of PARENT and ANCESTOR, and nextSibling is the
      // inverse of PREV_SIBLING.
      issue = bs(IssueRelation.ISSUE);
      child = bs(new Inverse(ParentAncestor.PARENT));
      parent = bs(ParentAncestor.PARENT);
      descendant = bs(new Inverse(ParentAncestor.ANCESTOR));
      ancestor = bs(ParentAncestor.ANCESTOR);
      prevSibling = bs(PrevSibling.PREV_SIBLING);
      nextSibling = bs(new Inverse(PrevSibling.PREV_SIBLING));
    }

    @SuppressWarnings("unchecked")
    private StructureQueryBuilder.OpStep<B> bs(BinaryRelation rel) {
      return new StructureQueryBuilder.OpStep<B>(new RelationStepHelperImpl(rel, this));
    }

    /**
     * Toggles negation rather than setting it, so not().not() cancels out; the or() chain and the
     * connective carry over.
     */
    public StructureQueryBuilder.StartStep<B> not() {
      return new StartStepImpl(myConnectWithOr, myOrNeighbour, !myNegated);
    }
  }

  /**
   * A chosen binary relation waiting for its target constraint. invComp and comp compose the
   * relation, inverted or not, with that constraint, and invCompNeg complements the result.
   */
  private class RelationStepHelperImpl extends QueryHead.RelationStepHelper<B> {
    private final BinaryRelation myBinary;
    private final StartStepHelperImpl myStartStep;

    private RelationStepHelperImpl(BinaryRelation binary, StartStepHelperImpl startStep) {
      myBinary = binary;
      myStartStep = startStep;
      invComp = new BasicConstraintStepImpl(startStep) {
        @Override
        UnaryRelation combine(UnaryRelation unary) {
          return composition(true, unary);
        }
      };
      invCompNeg = new BasicConstraintStepImpl(startStep) {
        @Override
        UnaryRelation combine(UnaryRelation unary) {
          // When the start step is negated, composition has already wrapped its result, so this
          // yields a double Complement.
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

    /**
     * The binary relation is built from the or() chain and inverted if asked, then composed with
     * the target. The start step's not() is applied last, around the whole composition.
     */
    private UnaryRelation composition(final boolean inverse, UnaryRelation unary) {
      BinaryRelation binary = getBinaryRelation(inverse);
      // empty relation optimization
      UnaryRelation rel = UnaryRelationMatcher.when(unary).empty(
        // for empty target we get complemented top (not-empty)
        new Complement(new Composition(binary, new Complement(UnaryRelation.EMPTY)))
      ).otherwise(new Composition(binary, unary));

      return myStartStep.myNegated ? new Complement(rel) : rel;
    }

    /**
     * Collects this relation and each earlier one linked by or(), newest first, then reverses them
     * so the union keeps written order. Example: child.or().parent gives [PARENT,
     * Inverse(PARENT)], which becomes BinaryUnion(Inverse(PARENT), PARENT). Inversion wraps the
     * whole union.
     */
    private BinaryRelation getBinaryRelation(boolean inverse) {
      DelegatingSingleElementList<BinaryRelation> list = DelegatingSingleElementList.create(myBinary);
      for (RelationStepHelperImpl bs = myStartStep.myOrNeighbour; bs != null; bs = bs.myStartStep.myOrNeighbour) {
        list.add(bs.myBinary);
      }
      BinaryRelation binary = list.size() == 1 ? list.get(0) : new BinaryUnion(Lists.reverse(list));
      if (inverse) {
        binary = new Inverse(binary);
      }
      return binary;
    }

    /**
     * Links a new start step back to this relation and keeps the original connective and negation.
     * This or() joins binary relations, not AND groups.
     */
    public StructureQueryBuilder.StartStep<B> or() {
      return new StartStepImpl(myStartStep.myConnectWithOr, this, myStartStep.myNegated);
    }
  }

  /**
   * Every terminal constraint goes through addRelation; subclasses decide through combine how the
   * raw constraint is wrapped.
   */
  private abstract class BasicConstraintStepImpl extends StructureQueryBuilder.StartStep<B> implements StructureQueryBuilder.BasicConstraintStep<B> {
    protected final boolean myConnectWithOr;

    protected BasicConstraintStepImpl(StartStepHelperImpl startStepHelper) {
      super(startStepHelper);
      myConnectWithOr = startStepHelper.myConnectWithOr;
    }

    abstract UnaryRelation combine(UnaryRelation unary);

    /**
     * An OR step opens a new group unless the last group is still empty, so a leading OR never
     * leaves an empty group behind. An AND step appends to the last group. Example: a, then AND b,
     * then OR c gives [[a, b], [c]].
     */
    private B addRelation(UnaryRelation thisRel) {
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

    @Override
    public B empty() {
      return addRelation(UnaryRelation.EMPTY);
    }

    public B all() {
      return addRelation(UnaryRelation.ALL);
    }

    @Override
    public B jql(@Nullable Query query) {
      return addRelation(new JqlQuery(query));
    }

    public B issueKey(@NotNull String issueKey) {
      return issues(Collections.<String>singleton(issueKey), null);
    }

    public B issueKeys(@NotNull Iterable<String> issueKeys) {
      return issues(issueKeys, null);
    }

    /**
     * A null varargs array is treated as no keys.
     */
    public B issueKeys(@NotNull String... issueKeys) {
      return issueKeys(issueKeys == null ? Collections.<String>emptyList() : Arrays.asList(issueKeys));
    }

    public B issueId(long issueId) {
      return issues(null, LongArray.singleton(issueId));
    }

    public B issueIds(@NotNull LongList issueIds) {
      return issues(null, issueIds);
    }

    /**
     * A null varargs array is treated as no ids.
     */
    public B issueIds(@NotNull long... issueIds) {
      return issueIds(issueIds == null ? LongList.EMPTY : LongArray.create(issueIds));
    }

    /**
     * Null arguments become empty collections. The keys are copied into a new list, and ids and
     * keys together form a single IssueList.
     */
    @Override
    public B issues(@Nullable Iterable<String> issueKeys, @Nullable LongList issueIds) {
      if (issueIds == null)
        issueIds = new LongArray();
      if (issueKeys == null)
        issueKeys = Collections.emptySet();

      List<String> issueKeysCopy = Lists.newArrayList(issueKeys);
      LongList issueIdsCopy = new LongArray(issueIds);
      IssueList issueList = new IssueList(issueIdsCopy, issueKeysCopy);
      return addRelation(issueList);
    }

    @Override
    public B leaf() {
      // The complement of composing PARENT with ALL; root below uses the same shape with
      // Inverse(PARENT).
      return addRelation(new Complement(new Composition(ParentAncestor.PARENT, UnaryRelation.ALL)));
    }

    @Override
    public B root() {
      return addRelation(new Complement(new Composition(new Inverse(ParentAncestor.PARENT), UnaryRelation.ALL)));
    }

    @Override
    public B query(@NotNull StructureQuery query) {
      // Only a RelationBasedStructureQuery can be embedded, through its relation. Any other type,
      // null included, is logged and skipped, and the builder returns with nothing added.
      if (query instanceof RelationBasedStructureQuery) {
        return addRelation(((RelationBasedStructureQuery) query).getRelation());
      } else {
        String queryClassName = query == null ? "null" : query.getClass().getName();
        log.warn("Cannot embed query {" + query + " } of type '" + queryClassName + "' into Structure query, ignoring it");
      }
      return myBuilder;
    }

    @Override
    public StructureQueryBuilder.StartStep<StructureQueryBuilder.Sub<B>> sub() {
      // Nothing is added to this step until endsub runs on the returned sub-builder.
      La<UnaryRelation, B> addSubRelation = new La<UnaryRelation, B>() {
        @Override
        public B la(UnaryRelation relation) {
          return addRelation(relation);
        }
      };
      return new SubImpl<B>(addSubRelation).and;
    }
  }
}
