/*
 * Binary relation between ancestor and descendant positions, as two singletons: PARENT matches
 * only a depth difference of one, ANCESTOR any depth. Both directions build on StructuralJoin,
 * which calls back into push, pop, inRelation and relevantSubtreeEnd while keeping a stack of
 * ancestors. evalInverse pushes (descendant, ancestor) pairs straight from an int stack. eval
 * pushes (ancestor, descendant) pairs and holds the pairs of inner ancestors in StackNode objects
 * until the outermost node is popped.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
import com.google.common.collect.Lists;

import java.util.LinkedList;

public class ParentAncestor implements BinaryRelation {
  public static final ParentAncestor PARENT = new ParentAncestor(true);
  public static final ParentAncestor ANCESTOR = new ParentAncestor(false);

  /**
   * True for PARENT: only direct children qualify.
   */
  private final boolean mySingleLevel;

  private ParentAncestor(boolean level) {
    mySingleLevel = level;
  }

  @Override
  public <R> R match(Cases<R> cases) {
    return (mySingleLevel ? cases.onParent : cases.onAncestor).get();
  }

  @Override
  public Sequence evalInverse(final IntIterator X, final IntIterator Y, final QueryContext context) {
    return new StructuralJoin(X, Y, context) {
      final IntArray stack = new IntArray();
      // -1 marks an empty stack; topSubtreeEnd caches the subtree end of top so relevantSubtreeEnd
      // needs no lookup.
      int top = -1;
      int topSubtreeEnd;

      @Override
      protected boolean isStackEmpty() {
        return top < 0;
      }

      @Override
      protected int relevantSubtreeEnd() {
        return topSubtreeEnd;
      }

      @Override
      protected void pop(Acceptor acceptor) {
        stack.removeLast();
        top = stack.isEmpty() ? -1 : stack.getLast(0);
        topSubtreeEnd = myContext.subtreeEnd(top);
      }

      @Override
      protected void push(int idx, Acceptor acceptor) {
        stack.add(idx);
        top = idx;
        topSubtreeEnd = myContext.subtreeEnd(top);
      }

      @Override
      protected void inRelation(int descendant, Acceptor acceptor) {
        if (top >= 0) {
          // With top at depth 2, a descendant at depth 3 is its child and matches, while one at
          // depth 4 is skipped.
          if (mySingleLevel && context.depth(descendant) == context.depth(top) + 1)
            acceptor.push(descendant, top);
          else if (!mySingleLevel) {
            // A single-result acceptor gets one pair, with the nearest ancestor top. Otherwise
            // every ancestor on the stack is pushed, after prePush is given the count.
            if (acceptor.isSingle()) {
              acceptor.push(descendant, top);
            } else {
              acceptor.prePush(stack.size());
              for (IntIterator ancestor : stack)
                acceptor.push(descendant, ancestor.value());
            }
          }
        }
      }

      @Override
      protected void logState(int left, int right) {
        logState(ParentAncestor.this, this, left, right, stack, StructureUtil.INT_ITERATOR_TO_INT);
      }
    };
  }

  @Override
  public Sequence eval(IntIterator X, IntIterator Y, final QueryContext context) {
    return new StructuralJoin(X, Y, context) {
      final LinkedList<StackNode> stack = Lists.newLinkedList();
      StackNode top;
      int topSubtreeEnd;
      // Ancestor index last pushed straight to the acceptor; with a single-result acceptor it
      // stops the same ancestor from being pushed twice in a row.
      int lastPushedAncestor = -1;

      @Override
      protected boolean isStackEmpty() {
        return top == null;
      }

      @Override
      protected int relevantSubtreeEnd() {
        return topSubtreeEnd;
      }

      @Override
      protected void pop(Acceptor acceptor) {
        stack.pop();
        StackNode newTop = stack.peek();
        // When the outermost node is popped, it outputs what it holds; otherwise its pairs are
        // appended to the new top, so they stay held until the outer ancestor finishes.
        if (newTop == null)
          top.output(acceptor);
        else {
          newTop.append(top);
          topSubtreeEnd = myContext.subtreeEnd(newTop.idx);
        }
        top = newTop;
      }

      @Override
      protected void push(int idx, Acceptor acceptor) {
        top = new StackNode(idx, acceptor.isSingle());
        stack.push(top);
        topSubtreeEnd = myContext.subtreeEnd(top.idx);
      }

      @Override
      protected void inRelation(int descendant, Acceptor acceptor) {
        if (top != null) {
          if (mySingleLevel && context.depth(descendant) == context.depth(top.idx) + 1)
            relationPair(top, descendant, acceptor);
          else if (!mySingleLevel) {
            // LinkedList.push adds at the head, so this iterates innermost to outermost and
            // stack.getLast() is the outermost node.
            for (StackNode node : stack)
              relationPair(node, descendant, acceptor);
          }
        }
      }

      private void relationPair(StackNode ancestor, int descendant, Acceptor acceptor) {
        // Only the outermost ancestor pushes straight to the acceptor. Pairs for inner ancestors
        // are stored on their node with addOwn and reach the acceptor only through append and the
        // final output on pop.
        if (stack.getLast() == ancestor) {
          if (!acceptor.isSingle() || lastPushedAncestor != ancestor.idx) {
            acceptor.push(ancestor.idx, descendant);
            lastPushedAncestor = ancestor.idx;
          }
        } else {
          ancestor.addOwn(descendant);
        }
      }

      @Override
      protected void logState(int left, int right) {
        logState(ParentAncestor.this, this, left, right, stack, La.<StackNode>self());
      }
    };
  }
}
