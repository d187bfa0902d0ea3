/*
 * Static helpers over UnaryRelation trees: evaluating a relation into result indexes, a structural
 * equality, two text renderings and trace logging. The equality and both renderings are
 * UnaryRelationMatcher chains whose recursive handlers call MatchStep.match on child relations.
 * The two renderings share the ground cases built by groundRelationsToString. eval optimizes the
 * relation first, so its debug output and the sequence it drains both describe the optimized tree.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntCollector;
import com.almworks.integers.IntIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.jql.model.UnaryRelationMatcher.CaseComplement;
import com.almworks.jira.structure.jql.model.UnaryRelationMatcher.CaseComposition;
import com.almworks.jira.structure.jql.model.UnaryRelationMatcher.CaseIntersection;
import com.almworks.jira.structure.jql.model.UnaryRelationMatcher.CaseIssueList;
import com.almworks.jira.structure.jql.model.UnaryRelationMatcher.CaseJql;
import com.almworks.jira.structure.jql.model.UnaryRelationMatcher.CaseUnion;
import com.almworks.jira.structure.jql.model.UnaryRelationMatcher.MatchStep;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.query.Query;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.jql.model.BinaryRelations.list;
import static com.almworks.jira.structure.jql.model.BinaryRelations.listAdd;
import static com.almworks.jira.structure.jql.model.BinaryRelations.listSup;
import static com.google.common.collect.Iterators.concat;
import static com.google.common.collect.Iterators.cycle;
import static com.google.common.collect.Iterators.singletonIterator;
import static java.lang.String.format;

public class UnaryRelations {
  private static final Logger log = LoggerFactory.getLogger(UnaryRelations.class);

  public static void eval(UnaryRelation relation, QueryContext context,
    IntIterable inputIdxs,
    IntCollector resultIdxs)
    throws RuntimeSearchException
  {
    // Every later step uses only the optimized relation, not the one the caller passed.
    relation = RelationStructureOptimizer.optimize(relation);

    // Guarded because both renderings walk the whole tree.
    if (log.isDebugEnabled()) {
      log.debug(UnaryRelations.toSjqlString(relation, context));
      log.debug(UnaryRelations.toStringWithDebugIds(relation, context));
    }

    // The relation turns the input iterator into a Sequence, and drainTo copies what it yields
    // into resultIdxs.
    final Sequence topSequence = relation.eval(inputIdxs.iterator(), context);
    UnaryRelations.logChildSequence(relation, "top sequence", topSequence);
    Sequences.drainTo(topSequence, resultIdxs);

    log.debug("Evaluation finished");
  }

  /**
   * Maps a relation to a nested list key tagged by kind with E, K, J, C, !, U or ^ plus the node's
   * parts, and two relations with equal keys count as equal. Composition keys use
   * BinaryRelations.SHALLOW_EQUIVALENCE for the binary part. Built from the static empty, so one
   * MatchStep serves all calls.
   */
  public final static MatchStep<List<Object>> EQUIVALENCE_CLASS = UnaryRelationMatcher.<List<Object>>empty(listSup("E"))
    .issueList(new CaseIssueList<List<Object>>() {
      @Override public List<Object> then(@NotNull LongList issueIds, @NotNull List<String> issueKeys) {
        return list("K", issueIds, issueKeys);
      }
    })
    .jql(new CaseJql<List<Object>>() {
      @Override public List<Object> then(Query query) {
        return list("J", query);
      }
    })
    .composition(new CaseComposition<List<Object>>() {
      @Override public List<Object> la(MatchStep<List<Object>> f, Composition c) {
        return list("C", BinaryRelations.SHALLOW_EQUIVALENCE.match(c.getBinary()), f.match(c.getUnary()));
      }
    })
    .complement(listSup("!"), listAdd)
    .union(listSup("U"), listAdd)
    .intersection(listSup("^"), listAdd);

  public static boolean equals(UnaryRelation r1, UnaryRelation r2) {
    // Compares the two keys with List.equals, so nested parts such as id lists and Query objects
    // are compared by their own equals.
    return EQUIVALENCE_CLASS.match(r1).equals(EQUIVALENCE_CLASS.match(r2));
  }

  public static String toStringWithDebugIds(UnaryRelation rel, QueryContext context) {
    // Renders each node as its debug id followed by its parts in parentheses, so a union of two
    // JQL nodes prints roughly as U<hash>([q1], [q2]).
    return groundRelationsToString(context.getJqlStringSupport())
      .composition(new CaseComposition<StringBuilder>() {
        @Override public StringBuilder la(MatchStep<StringBuilder> f, Composition c) {
          return new StringBuilder(debugId(c))
            .append("(")
            .append(BinaryRelations.toStringWithDebugIds(c.getBinary()))
            .append(" ")
            .append(f.match(c.getUnary()))
            .append(")");
        }
      })
      .complement(new CaseComplement<StringBuilder>() {
        @Override public StringBuilder la(MatchStep<StringBuilder> f, Complement c) {
          return new StringBuilder(debugId(c))
            .append("(")
            .append(f.match(c.getRelation()))
            .append(")");
        }
      })
      .union(new CaseUnion<StringBuilder>() {
        @Override public StringBuilder la(MatchStep<StringBuilder> f, Union union) {
          StringBuilder sb = new StringBuilder(debugId(union)).append("(");
          // The separator iterator yields "" first and ", " every time after, so children A, B, C
          // give "A, B, C" with no leading comma.
          Iterator<String> sep = concat(singletonIterator(""), cycle(", "));
          for (UnaryRelation child : union.getChildren()) {
            sb.append(sep.next())
              .append(f.match(child));
          }
          return sb.append(")");
        }
      })
      .intersection(new CaseIntersection<StringBuilder>() {
        @Override public StringBuilder la(MatchStep<StringBuilder> f, Intersection intersection) {
          StringBuilder sb = new StringBuilder(debugId(intersection)).append("(");
          Iterator<String> sep = concat(singletonIterator(""), cycle(", "));
          for (UnaryRelation child : intersection.getChildren()) {
            sb.append(sep.next())
              .append(f.match(child));
          }
          return sb.append(")");
        }
      })
      .match(rel)
      .toString();
  }
  
  static String debugId(UnaryRelation rel) {
    // Built with when(), so the chain ends in the mark itself; every case is given a fixed string.
    String mark = UnaryRelationMatcher.when(rel)
      .empty("EMPTY")
      .issueList("K")
      .jql("J")
      .composition("C")
      .complement("!")
      .union("U")
      .intersection("^");
    // The kind mark plus Util.shortHash of the relation, for example "U" followed by the hash.
    return mark + Util.shortHash(rel);
  }

  public static String toSjqlString(UnaryRelation rel, QueryContext context) {
    return toSjqlString(rel, context.getJqlStringSupport());
  }

  @NotNull
  public static String toSjqlString(UnaryRelation rel, final JqlStringSupport jqlStringSupport) {
    return groundRelationsToString(jqlStringSupport)
      .composition(new CaseComposition<StringBuilder>() {
        @Override public StringBuilder la(MatchStep<StringBuilder> f, Composition c) {
          UnaryRelation unary = c.getUnary();
          // Compositions, unions and intersections (the otherwise cases) get parentheses, so a
          // composition over a union prints as <binary> of (A || B), while one over a JQL node
          // prints <binary> of [query].
          boolean unaryNeedsParens = UnaryRelationMatcher.when(unary)
            .empty(false)
            .issueList(false)
            .jql(false)
            .composition(true)
            .complement(false)
            .otherwise(true);
          StringBuilder sb = new StringBuilder();
          sb.append(BinaryRelations.toSjqlString(c.getBinary()));
          sb.append(" of ");
          if (unaryNeedsParens)
            sb.append("(");
          sb.append(f.match(unary));
          if (unaryNeedsParens)
            sb.append(")");
          return sb;
        }
      })
      .complement(new CaseComplement<StringBuilder>() {
        @Override public StringBuilder la(MatchStep<StringBuilder> f, Complement c) {
          UnaryRelation relation = c.getRelation();
          // Same rule as for compositions: "!" then parentheses only around compositions, unions
          // and intersections, so a complement of a complement prints as !!x.
          boolean needsParens = UnaryRelationMatcher.when(relation)
            .empty(false)
            .issueList(false)
            .jql(false)
            .composition(true)
            .complement(false)
            .otherwise(true);
          StringBuilder sb = new StringBuilder("!");
          if (needsParens)
            sb.append("(");
          sb.append(f.match(relation));
          if (needsParens)
            sb.append(")");
          return sb;
        }
      })
      .union(new CaseUnion<StringBuilder>() {
        @Override public StringBuilder la(MatchStep<StringBuilder> f, Union union) {
          StringBuilder sb = new StringBuilder();
          // Union children are joined with " || " and never parenthesized, intersections included.
          Iterator<String> sep = concat(singletonIterator(""), cycle(" || "));
          for (UnaryRelation child : union.getChildren()) {
            sb.append(sep.next())
              .append(f.match(child));
          }
          return sb;
        }
      })
      .intersection(new CaseIntersection<StringBuilder>() {
        @Override public StringBuilder la(MatchStep<StringBuilder> f, Intersection intersection) {
          StringBuilder sb = new StringBuilder();
          Iterator<String> sep = concat(singletonIterator(""), cycle(" && "));
          for (UnaryRelation child : intersection.getChildren()) {
            sb.append(sep.next());
            // True only for a union child, since every case up to complement answers false; so A
            // && (B || C) keeps its grouping.
            boolean isUnion = UnaryRelationMatcher.when(child)
              .jumpToUnion(La.constantFalse())
              .union(true)
              .intersection(false);
            if (isUnion)
              sb.append("(");
            sb.append(f.match(child));
            if (isUnion)
              sb.append(")");
          }
          return sb;
        }
      })
      .match(rel)
      .toString();
  }

  /**
   * Shared ground cases for both renderings; returns the composition step so each caller supplies
   * its own recursive cases. The static empty form makes the chain end in a reusable MatchStep.
   */
  private static UnaryRelationMatcher<StringBuilder, MatchStep<StringBuilder>>.CompositionStep groundRelationsToString(final JqlStringSupport jqlStringSupport) {
    // The same StringBuilder instance is returned for every empty match.
    return UnaryRelationMatcher.empty(new StringBuilder("EMPTY"))
      .issueList(new CaseIssueList<StringBuilder>() {
        @Override public StringBuilder then(@NotNull LongList issueIds, @NotNull List<String> issueKeys) {
          StringBuilder sb = new StringBuilder("(");
          // One separator spans both loops, so ids 10, 11 and key X give "(10,11,X)", and no ids
          // and no keys give "()".
          Iterator<String> sep = concat(singletonIterator(""), cycle(","));
          for (LongIterator i : issueIds) {
            sb.append(sep.next())
              .append(i.value());
          }
          for (String ik : issueKeys) {
            sb.append(sep.next())
              .append(ik);
          }
          return sb.append(")");
        }
      })
      .jql(new CaseJql<StringBuilder>() {
        @Override public StringBuilder then(Query query) {
          // A null query renders as "[]".
          String queryString = query == null ? "" : jqlStringSupport.generateJqlString(query);
          return new StringBuilder("[")
            .append(queryString)
            .append("]");
        }
      });
  }

  static void logChildSequence(UnaryRelation aggregateRelation, UnaryRelation childRelation, QueryContext context, Sequence childSequence) {
    // Checks the trace level first so that the SJQL string is built only when it will be logged.
    if (log.isTraceEnabled()) {
      logChildSequence(aggregateRelation, toSjqlString(childRelation, context), childSequence);
    }
  }

  static void logChildSequence(UnaryRelation aggregateRelation, String childRelationDesc, Sequence childSequence) {
    if (log.isTraceEnabled()) {
      // Each line holds the aggregate's debug id, the child description, "=>" and the sequence's
      // debug id.
      log.trace(format("%s %s => %s", UnaryRelations.debugId(aggregateRelation), childRelationDesc, Sequences.debugId(childSequence)));
    }
  }
}
