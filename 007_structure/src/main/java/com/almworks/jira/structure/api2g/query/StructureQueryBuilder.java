/*
 * Fluent, type-checked grammar for composing a StructureQuery from relation, operator and
 * constraint steps. A chain starts at begin(), which asks the OSGi container for a
 * StructureQueryBuilderFactory. A StartStep offers relations such as child or ancestor, each an
 * OpStep whose operator fields lead to a BasicConstraintStep. Every constraint returns the builder
 * B, whose and/or fields start the next clause. The self-typed parameter B lets sub() open a
 * bracketed Sub<B> whose endsub() returns to the enclosing builder, while Head.end() finishes the
 * query. Concrete subclasses supply all step objects through the helper classes.
 */
package com.almworks.jira.structure.api2g.query;

import com.almworks.integers.LongList;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.query.Query;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StructureQueryBuilder<B extends StructureQueryBuilder<B>> {
  public final StartStep<B> and;
  public final StartStep<B> or;

  @NotNull
  public static StartStep<Head> begin() {
    StructureQueryBuilderFactory f =
      ComponentAccessor.getOSGiComponentInstanceOfType(StructureQueryBuilderFactory.class);
    if (f == null)
      throw new IllegalStateException("No StructureQueryBuilderFactory");
    return f.builder();
  }

  protected StructureQueryBuilder(StartStep<B> and, StartStep<B> or) {
    this.and = and;
    this.or = or;
  }

  /**
   * Supplies the three constraint objects that an OpStep shares among its seven operator fields,
   * plus the step returned by OpStep.or().
   */
  protected static abstract class RelationStepHelper<B extends StructureQueryBuilder<B>> {
    protected BasicConstraintStep<B> invComp;
    protected BasicConstraintStep<B> invCompNeg;
    protected BasicConstraintStep<B> comp;
    protected abstract StartStep<B> or();
  }

  /**
   * Holds the objects a StartStep exposes; they must be set before a step is built from it,
   * because the step copies them once.
   */
  protected static abstract class StartStepHelper<B extends StructureQueryBuilder<B>> {
    protected OpStep<B> item;
    protected OpStep<B> issue;
    protected OpStep<B> child;
    protected OpStep<B> parent;
    protected OpStep<B> descendant;
    protected OpStep<B> ancestor;
    protected OpStep<B> prevSibling;
    protected OpStep<B> nextSibling;
    protected OpStep<B> sibling;
    protected abstract StartStep<B> not();
  }

  public static abstract class StartStep<B extends StructureQueryBuilder<B>>
    extends RelationConstraintStartStep<B>
    implements BasicConstraintStep<B>
  {
    public StartStep<B> not() {
      return myHelper.not();
    }

    protected StartStep(StartStepHelper<B> helper) {
      super(helper);
    }
  }

  public static abstract class RelationConstraintStartStep<B extends StructureQueryBuilder<B>> {
    public final OpStep<B> child;
    public final OpStep<B> parent;
    public final OpStep<B> descendant;
    public final OpStep<B> ancestor;
    public final OpStep<B> prevSibling;
    public final OpStep<B> nextSibling;
    public final OpStep<B> sibling;
    public final OpStep<B> item;
    public final OpStep<B> issue;

    protected final StartStepHelper<B> myHelper;
    /**
     * Fields are copied from the helper at construction, so later changes to the helper's fields
     * are not seen by this step.
     */
    protected RelationConstraintStartStep(StartStepHelper<B> helper) {
      myHelper = helper;
      item = helper.item;
      issue = helper.issue;
      child = helper.child;
      parent = helper.parent;
      descendant = helper.descendant;
      ancestor = helper.ancestor;
      prevSibling = helper.prevSibling;
      nextSibling = helper.nextSibling;
      sibling = helper.sibling;
    }
  }

  public static class OpStep<B extends StructureQueryBuilder<B>> {
    private final RelationStepHelper<B> myHelper;
    public final BasicConstraintStep<B> in;
    public final BasicConstraintStep<B> notIn;
    public final BasicConstraintStep<B> of;
    public final BasicConstraintStep<B> equals;
    public final BasicConstraintStep<B> notEquals;
    public final BasicConstraintStep<B> is;
    public final BasicConstraintStep<B> isNot;

    /**
     * Returns a step limited to relation choices, without not() or direct constraints.
     */
    public RelationConstraintStartStep<B> or() {
      return myHelper.or();
    }

    /**
     * Operators map onto three objects: is, equals and in all share invComp, their negations share
     * invCompNeg, and of uses comp, so choosing among synonyms changes nothing.
     */
    public OpStep(RelationStepHelper<B> helper) {
      myHelper = helper;
      is = equals = in = helper.invComp;
      notIn = notEquals = isNot = helper.invCompNeg;
      of = helper.comp;
    }
  }

  public static interface BasicConstraintStep<B extends StructureQueryBuilder<B>> {
    B jql(@Nullable Query q);

    B issueKey(@NotNull String key);
    B issueKeys(@NotNull Iterable<String> keys);
    B issueKeys(@NotNull String... keys);

    B issueId(long id);
    B issueIds(@NotNull LongList ids);
    B issueIds(@NotNull long... ids);

    B issues(@Nullable Iterable<String> issueKeys, @Nullable LongList issueIds);

    B leaf();
    B root();
    B empty();
    B all();

    /** start a subscope enclosed in brackets */
    StartStep<Sub<B>> sub();

    B query(@NotNull StructureQuery query);
  }

  public static abstract class Head extends StructureQueryBuilder<Head> {
    public abstract StructureQuery end();
    protected Head(StartStep<Head> and, StartStep<Head> or) { super(and, or); }
  }

  /**
   * Constraints inside the bracket return Sub<B>; endsub() closes it and hands back the outer
   * builder B, so the chain continues where it left off.
   */
  public static abstract class Sub<B extends StructureQueryBuilder<B>> extends StructureQueryBuilder<Sub<B>> {
    public abstract B endsub();
    protected Sub(StartStep<Sub<B>> and, StartStep<Sub<B>> or) {
      super(and, or);
    }
  }
}
