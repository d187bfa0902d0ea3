package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntIterator;
import com.almworks.jira.structure.util.La;
import com.google.common.base.Supplier;

/**
 * A relation that expresses a property of its arguments. Examples: "is an ancestor of an issue from the list X",
 * or "is an issue from the list X".
 *
 * <br>
 * This relation can be evaluated within the context of an input integer sequence and a query, producing another
 * sequence.
 */
public interface UnaryRelation {
  /**
   * Shared instances. ALL is the complement of EMPTY and returns its input unchanged.
   */
  static final UnaryRelation EMPTY = new Empty();
  static final UnaryRelation ALL = new All();

  Sequence eval(IntIterator X, QueryContext context);

  <R> R match(Cases<R> cases);

  /**
   * One handler per relation kind. Every field is meant to be non-null, because match dereferences
   * the chosen handler without checking.
   */
  static class Cases<R> {
    public final Supplier<R> onEmpty;
    public final La<? super IssueList, R> onIssueList;
    public final La<? super JqlQuery, R> onJql;
    public final La<? super Composition, R> onComposition;
    public final La<? super Complement, R> onComplement;
    public final La<? super Union, R> onUnion;
    public final La<? super Intersection, R> onIntersection;

    public Cases(Supplier<R> onEmpty, La<? super IssueList, R> onIssueList, La<? super JqlQuery, R> onJql, La<? super Composition, R> onComposition, La<? super Complement, R> onComplement, La<? super Union, R> onUnion, La<? super Intersection, R> onIntersection) {
      this.onEmpty = onEmpty;
      this.onIssueList = onIssueList;
      this.onJql = onJql;
      this.onComposition = onComposition;
      this.onComplement = onComplement;
      this.onUnion = onUnion;
      this.onIntersection = onIntersection;
    }
  }

  @SuppressWarnings("AnonymousHasLambdaAlternative")
  static class Empty implements UnaryRelation {
    private Empty() {}

    @Override
    public Sequence eval(IntIterator X, QueryContext context) {
      return Sequence.EMPTY;
    }

    @Override
    public <R> R match(Cases<R> cases) {
      return cases.onEmpty.get();
    }
  }

  @SuppressWarnings({"PublicInnerClass", "AnonymousHasLambdaAlternative"})
  static final class All extends Complement implements UnaryRelation {
    private All() {
      super(EMPTY);
    }

    @Override
    public Sequence eval(IntIterator X, QueryContext context) {
      return new IntIteratorSequence(X);
    }
  }
}
