/*
 * Evaluates a unary relation tree against input indices and renders such trees as text for logging
 * and comparison. eval optimizes the tree first, then logs its S-JQL and debug-id forms only when
 * the logger level asks for them, and wraps the resulting sequence in an iterator. Three string
 * renderers share groundRelationsToString for the leaf kinds and differ only in how compositions,
 * complements, unions and intersections are written. EQUIVALENCE_CLASS maps a tree to a nested
 * tagged list so two trees can be compared structurally with equals.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntIterable;
import com.almworks.integers.IntIterator;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.query.Query;
import com.google.common.collect.Iterators;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.query.model.UnaryRelationMatcher.*;

public class UnaryRelations {
  private static final Logger log = LoggerFactory.getLogger(UnaryRelations.class);

  public static IntIterator eval(UnaryRelation relation, QueryContextImpl context, IntIterable inputIdxs)
    throws RuntimeSearchException
  {
    // Evaluation and all the logged text below use the optimized tree, not the one passed in.
    relation = RelationStructureOptimizer.optimize(relation);
    long start = 0;
    String sjql = null;
    // Rendering the S-JQL string walks the whole tree, so it is done only when debug output will
    // be written; start and sjql stay 0 and null otherwise.
    if (log.isDebugEnabled()) {
      start = System.nanoTime();
      sjql = toSjqlString(relation, context);
      log.debug(sjql);
    }
    if (log.isTraceEnabled()) {
      log.trace(toStringWithDebugIds(relation, context));
    }
    Sequence topSequence = relation.eval(inputIdxs.iterator(), context);
    logChildSequence(relation, "top sequence", topSequence);
    // The reporting iterator is used only under debug logging, since it needs the start time and
    // S-JQL text captured above.
    return log.isDebugEnabled() ? new EvalFinishReportingSequenceIterator(topSequence, start, sjql) :
      new SequenceIterator(topSequence);
  }

  /**
   * Logs the total evaluation time once, when the caller first finds the sequence exhausted, so
   * the time includes lazy evaluation done while iterating.
   */
  private static class EvalFinishReportingSequenceIterator extends SequenceIterator {
    private final String mySequenceDebugId;
    private final long myStartTime;
    private final String mySjql;
    private boolean myReportedFinish;

    public EvalFinishReportingSequenceIterator(Sequence sequence, long startTime, String sjql) {
      super(sequence);
      myStartTime = startTime;
      mySjql = sjql;
      mySequenceDebugId = Sequences.debugId(sequence);
    }

    @Override
    public boolean hasNext() throws ConcurrentModificationException {
      boolean hasNext = super.hasNext();
      // myReportedFinish stops repeated hasNext calls at the end from logging the same message
      // again.
      if (!hasNext && !myReportedFinish) {
        myReportedFinish = true;
        // Integer division of nanoseconds gives whole milliseconds, e.g. 2,700,000 ns is logged as
        // 2ms.
        log.debug("S-JQL evaluated in " + (System.nanoTime() - myStartTime) / 1000000 + "ms : " + mySjql);
        log.trace("{} Evaluation finished", mySequenceDebugId);
      }
      return hasNext;
    }
  }

  /**
   * Each relation becomes a list whose first element is a kind tag ("E", "K", "J", "X", "C", "!",
   * "U", "^") followed by its contents. The compound kinds hold the lists of their children, so
   * two trees give equal lists when they have the same shape and leaves. A composition's binary
   * part goes through BinaryRelations.SHALLOW_EQUIVALENCE.
   */
  public static final MatchStep<List<Object>> EQUIVALENCE_CLASS =
    UnaryRelationMatcher.<List<Object>>empty(BinaryRelations.listSup("E"))
    .issueList(new CaseIssueList<List<Object>>() {
      public List<Object> then(@NotNull LongList issueIds, @NotNull List<String> issueKeys) {
        return BinaryRelations.list("K", issueIds, issueKeys);
      }
    })
    .jql(new CaseJql<List<Object>>() {
      public List<Object> then(Query query) {
        return BinaryRelations.list("J", query);
      }
    })
    .constraint(new CaseConstraint<List<Object>>() {
      public List<Object> then(String name, List<String> arguments) {
        return BinaryRelations.list("X", name, arguments);
      }
    })
    .composition(new CaseComposition<List<Object>>() {
      public List<Object> la(MatchStep<List<Object>> f, Composition c) {
        return BinaryRelations.list("C", BinaryRelations.SHALLOW_EQUIVALENCE.match(c.getBinary()),
          f.match(c.getUnary()));
      }
    })
    .complement(BinaryRelations.listSup("!"), BinaryRelations.listAdd)
    .union(BinaryRelations.listSup("U"), BinaryRelations.listAdd)
    .intersection(BinaryRelations.listSup("^"), BinaryRelations.listAdd);

  /**
   * Both sides are converted in full on every call; the lists, not the relation objects, are
   * compared.
   */
  public static boolean equals(UnaryRelation r1, UnaryRelation r2) {
    return EQUIVALENCE_CLASS.match(r1).equals(UnaryRelations.EQUIVALENCE_CLASS.match(r2));
  }

  /**
   * Like toSjqlString but each compound node is prefixed with its debugId and its operands are
   * comma-separated inside parentheses, so trace lines can be matched to the "=>" lines from
   * logChildSequence.
   */
  public static String toStringWithDebugIds(UnaryRelation rel, QueryContextImpl context) {
    return groundRelationsToString(context.getJqlStringSupport())
        .composition(new CaseComposition<StringBuilder>() {
          @Override
          public StringBuilder la(MatchStep<StringBuilder> f, Composition c) {
            return new StringBuilder(debugId(c)).append("(")
                .append(BinaryRelations.toStringWithDebugIds(c.getBinary())).append(" ")
                .append(f.match(c.getUnary())).append(")");
          }
        })
        .complement(new CaseComplement<StringBuilder>() {
          @Override
          public StringBuilder la(MatchStep<StringBuilder> f, Complement c) {
            return new StringBuilder(debugId(c)).append("(").append(f.match(c.getRelation())).append(")");
          }
        })
        .union(new CaseUnion<StringBuilder>() {
          @Override
          public StringBuilder la(MatchStep<StringBuilder> f, Union union) {
            StringBuilder sb = new StringBuilder(debugId(union)).append("(");
            // The separator iterator yields "" once and then ", " forever, so the first child has
            // no leading separator: children a, b give "U1f2e(a, b)".
            Iterator<String> sep = Iterators.concat(Iterators.singletonIterator(""), Iterators.cycle(", "));
            for (UnaryRelation child : union.getChildren())
              sb.append(sep.next()).append(f.match(child));
            return sb.append(")");
          }
        })
        .intersection(new CaseIntersection<StringBuilder>() {
          @Override
          public StringBuilder la(MatchStep<StringBuilder> f, Intersection intersection) {
            StringBuilder sb = new StringBuilder(debugId(intersection)).append("(");
            Iterator<String> sep = Iterators.concat(Iterators.singletonIterator(""), Iterators.cycle(", "));
            for (UnaryRelation child : intersection.getChildren())
              sb.append(sep.next()).append(f.match(child));
            return sb.append(")");
          }
        })
        .match(rel).toString();
  }

  /**
   * The mark uses the same letters as EQUIVALENCE_CLASS tags, followed by a short hash of the
   * relation object.
   */
  static String debugId(UnaryRelation rel) {
    String mark = UnaryRelationMatcher.when(rel).empty("EMPTY").issueList("K").jql("J").constraint("X")
        .composition("C").complement("!").union("U").intersection("^");
    return mark + Util.shortHash(rel);
  }

  public static String toSjqlString(UnaryRelation rel, QueryContextImpl context) {
    return toSjqlString(rel, context.getJqlStringSupport());
  }

  /**
   * True for composition, union and intersection, false for complement and for every kind matched
   * before composition; it decides when an operand of "of" or "!" needs parentheses.
   */
  private static final MatchStep<Boolean> COMPOSITION_UNION_INTERSECTION =
      jumpToComposition(La.constantFalse()).composition(true).complement(false).otherwise(true);

  @NotNull public static String toSjqlString(UnaryRelation rel, JqlStringSupport jqlStringSupport) {
    return groundRelationsToString(jqlStringSupport)
        .composition(new UnaryRelationMatcher.CaseComposition<StringBuilder>() {
          @Override
          public StringBuilder la(MatchStep<StringBuilder> f, Composition c) {
            UnaryRelation unary = c.getUnary();
            // Parentheses keep a compound operand grouped, e.g. a union operand gives "B of (a ||
            // b)" rather than "B of a || b".
            boolean unaryNeedsParens = COMPOSITION_UNION_INTERSECTION.match(unary);
            StringBuilder sb = new StringBuilder();
            sb.append(BinaryRelations.toSjqlString(c.getBinary()));
            sb.append(" of ");
            if (unaryNeedsParens) sb.append("(");
            sb.append(f.match(unary));
            if (unaryNeedsParens) sb.append(")");
            return sb;
          }
        })
        .complement(new UnaryRelationMatcher.CaseComplement<StringBuilder>() {
          @Override
          public StringBuilder la(MatchStep<StringBuilder> f, Complement c) {
            UnaryRelation relation = c.getRelation();
            // A nested complement is left bare, so a double complement prints as "!!x".
            boolean needsParens = COMPOSITION_UNION_INTERSECTION.match(relation);
            StringBuilder sb = new StringBuilder("!");
            if (needsParens) sb.append("(");
            sb.append(f.match(relation));
            if (needsParens) sb.append(")");
            return sb;
          }
        })
        .union(new UnaryRelationMatcher.CaseUnion<StringBuilder>() {
          @Override
          public StringBuilder la(MatchStep<StringBuilder> f, Union union) {
            StringBuilder sb = new StringBuilder();
            Iterator<String> sep = Iterators.concat(Iterators.singletonIterator(""),
                Iterators.cycle(" || "));
            for (UnaryRelation child : union.getChildren()) sb.append(sep.next()).append(f.match(child));
            return sb;
          }
        })
        .intersection(new UnaryRelationMatcher.CaseIntersection<StringBuilder>() {
          @Override
          public StringBuilder la(MatchStep<StringBuilder> f, Intersection intersection) {
            StringBuilder sb = new StringBuilder();
            Iterator<String> sep = Iterators.concat(Iterators.singletonIterator(""),
                Iterators.cycle(" && "));
            for (UnaryRelation child : intersection.getChildren()) {
              sb.append(sep.next());
              // Only union children get parentheses here; intersection(union(a,b), c) prints "(a
              // || b) && c", while intersection children of a union are printed bare.
              boolean isUnion = UnaryRelationMatcher.when(child).jumpToUnion(La.constantFalse()).union(true)
                  .intersection(false);
              if (isUnion) sb.append("(");
              sb.append(f.match(child));
              if (isUnion) sb.append(")");
            }
            return sb;
          }
        })
        .match(rel).toString();
  }

  /**
   * Handles the leaf kinds shared by the renderers and returns the matcher at its composition
   * step, so each caller must still supply the composition, complement, union and intersection
   * cases before matching.
   */
  private static UnaryRelationMatcher<StringBuilder, MatchStep<StringBuilder>>.CompositionStep
      groundRelationsToString(final JqlStringSupport jqlStringSupport)
  {
    return UnaryRelationMatcher.<StringBuilder>empty(new StringBuilder("EMPTY"))
        .issueList(new CaseIssueList<StringBuilder>() {
          public StringBuilder then(@NotNull LongList issueIds, @NotNull List<String> issueKeys) {
            StringBuilder sb = new StringBuilder("(");
            // Ids and keys share one separator iterator, so they form a single list: ids 10, 11
            // and key K-1 give "(10,11,K-1)".
            Iterator<String> sep = Iterators.concat(Iterators.singletonIterator(""), Iterators.cycle(","));
            for (LongIterator i : issueIds)
              sb.append(sep.next()).append(i.value());
            for (String ik : issueKeys)
              sb.append(sep.next()).append(ik);
            return sb.append(")");
          }
        })
        .jql(new CaseJql<StringBuilder>() {
          public StringBuilder then(Query query) {
            // A null query is written as "[]" instead of being handed to the JQL generator.
            String queryString = query == null ? "" : jqlStringSupport.generateJqlString(query);
            return new StringBuilder("[").append(queryString).append("]");
          }
        })
        .constraint(new CaseConstraint<StringBuilder>() {
          public StringBuilder then(String name, List<String> arguments) {
            // Each argument is wrapped in double quotes without escaping, e.g. f with arguments a,
            // b gives f("a","b").
            StringBuilder sb = new StringBuilder(name).append("(");
            Iterator<String> sep = Iterators.concat(Iterators.singletonIterator(""), Iterators.cycle(","));
            for (String argument : arguments)
              sb.append(sep.next()).append('"').append(argument).append('"');
            return sb.append(")");
          }
        });
  }

  /**
   * Checks the trace level before rendering the child, so the S-JQL string is built only when the
   * trace line will actually be written.
   */
  static void logChildSequence(UnaryRelation aggregateRelation, UnaryRelation childRelation, QueryContextImpl context,
    Sequence childSequence)
  {
    if (log.isTraceEnabled())
      logChildSequence(aggregateRelation, toSjqlString(childRelation, context), childSequence);
  }

  /**
   * Links an aggregate node's debug id to the sequence one of its children produced, in the form
   * "U1f2e <child> => <sequence id>".
   */
  static void logChildSequence(UnaryRelation aggregateRelation, String childRelationDesc, Sequence childSequence) {
    if (log.isTraceEnabled())
      log.trace(String.format("%s %s => %s", debugId(aggregateRelation), childRelationDesc,
          Sequences.debugId(childSequence)));
  }
}
