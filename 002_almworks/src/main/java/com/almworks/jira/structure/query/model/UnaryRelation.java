/*
 * Models a query relation over ids. eval turns an id stream into a Sequence, and match passes the
 * relation to the handler in a Cases bundle that fits its kind. EMPTY ignores its input and
 * matches onEmpty. ALL is a Complement built over EMPTY whose eval passes every input id through.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntIterator;
import com.almworks.jira.structure.api.util.La;
import com.google.common.base.Supplier;

/**
 * A relation with one free variable X.
 */
public interface UnaryRelation {
  Sequence eval(IntIterator ids, QueryContextImpl context);

  UnaryRelation EMPTY = new Empty();
  /**
   * Must stay after EMPTY: interface constants initialize in textual order, and All's constructor
   * reads UnaryRelation.EMPTY, which would still be null if ALL came first.
   */
  UnaryRelation ALL = new All();

  class Empty implements UnaryRelation {
    private Empty() {
    }

    @Override
    public Sequence eval(IntIterator ids, QueryContextImpl context) {
      // ignore ids
      return Sequence.EMPTY;
    }

    @Override
    public <R> R match(Cases<R> cases) {
      return cases.onEmpty.get();
    }
  }

  <R> R match(Cases<R> cases);

  /**
   * Holds one handler per relation kind; a relation's match picks the handler for its own kind, as
   * Empty does with onEmpty.
   */
  class Cases<R> {
    public final Supplier<R> onEmpty;
    public final La<? super IssueList, R> onIssueList;
    public final La<? super JqlQuery, R> onJql;
    public final La<? super Constraint, R> onConstraint;
    public final La<? super Composition, R> onComposition;
    public final La<? super Complement, R> onComplement;
    public final La<? super Union, R> onUnion;
    public final La<? super Intersection, R> onIntersection;

    public Cases(
      Supplier<R> onEmpty,
      La<? super IssueList, R> onIssueList, La<? super JqlQuery, R> onJql,
      La<? super Constraint, R> onConstraint, La<? super Composition, R> onComposition,
      La<? super Complement, R> onComplement, La<? super Union, R> onUnion,
      La<? super Intersection, R> onIntersection)
    {
      this.onEmpty = onEmpty;
      this.onIssueList = onIssueList;
      this.onJql = onJql;
      this.onConstraint = onConstraint;
      this.onComposition = onComposition;
      this.onComplement = onComplement;
      this.onUnion = onUnion;
      this.onIntersection = onIntersection;
    }
  }

  final class All extends Complement implements UnaryRelation {
    private All() {
      super(UnaryRelation.EMPTY);
    }

    @Override
    public Sequence eval(IntIterator ids, QueryContextImpl context) {
      return new IntIteratorSequence(ids);
    }
  }
}
