package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.jira.structure.api.query.QueryContext;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.util.Util;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.LinkedList;

/**
 * A structural join over the forest's positions: PARENT relates a row to the rows one level below it in its subtree,
 * ANCESTOR to all the rows of its subtree.
 */
public class ParentAncestor implements BinaryRelation {
  public static final ParentAncestor PARENT = new ParentAncestor(true);
  public static final ParentAncestor ANCESTOR = new ParentAncestor(false);

  /**
   * True for PARENT: only a descendant whose parent is the innermost open ancestor is related.
   */
  private final boolean mySingleLevel;

  private ParentAncestor(boolean singleLevel) {
    mySingleLevel = singleLevel;
  }

  @Override
  public <R> R match(Cases<R> cases) {
    return (mySingleLevel ? cases.onParent : cases.onAncestor).get();
  }

  /**
   * (descendant, ancestor) pairs: X are the ancestors, the descendants come from Y; the stack holds the open ancestors.
   */
  @Override
  public Sequence evalInverse(IntIterator X, IntIterator Y, final QueryContext context) {
    return new StructuralJoin(X, Y, context) {
      // Open ancestors, outermost first; top is always the last entry, or -1 when the stack is
      // empty.
      final IntArray stack = new IntArray();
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
      protected void pop(Sequence.Acceptor acceptor) {
        stack.removeLast();
        top = stack.isEmpty() ? -1 : stack.getLast(0);
        // 0 only fills the field while the stack is empty.
        topSubtreeEnd = top < 0 ? 0 : context.subtreeEnd(top);
      }

      @Override
      protected void push(int idx, Sequence.Acceptor acceptor) {
        stack.add(idx);
        top = idx;
        topSubtreeEnd = context.subtreeEnd(top);
      }

      @Override
      protected void inRelation(int descendant, Sequence.Acceptor acceptor) {
        // A descendant with no open ancestor relates to nothing.
        if (top < 0)
          return;
        if (mySingleLevel) {
          if (context.parent(descendant) == top)
            acceptor.push(descendant, top);
        } else if (descendant != top) {
          // A single acceptor gets one pair, with the innermost ancestor; otherwise there is one
          // pair per open ancestor, with prePush told how many.
          if (acceptor.isSingle()) {
            acceptor.push(descendant, top);
          } else {
            acceptor.prePush(stack.size());
            for (IntIterator ancestor : stack)
              acceptor.push(descendant, ancestor.value());
          }
        }
      }

      @Override
      protected void logState(int l, int r) {
        logState(ParentAncestor.this, this, l, r, Collections.singletonList(stack), Util.INTS_TO_SHORT_STRING);
      }
    };
  }

  /**
   * (ancestor, descendant) pairs, grouped by ancestor in order: X are the ancestors, the descendants come from Y; inner
   * ancestors keep their pairs until they are popped.
   */
  @Override
  public Sequence eval(IntIterator X, IntIterator Y, final QueryContext context) {
    return new StructuralJoin(X, Y, context) {
      // push, pop and peek work on the head, so the head is the innermost node and getLast() the
      // outermost.
      final LinkedList<StackNode> stack = Lists.newLinkedList();
      StackNode top;
      int topSubtreeEnd;
      // With a single acceptor, this stops the outermost ancestor from pushing a second pair.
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
      protected void pop(Sequence.Acceptor acceptor) {
        stack.pop();
        StackNode newTop = stack.peek();
        if (newTop == null) {
          // Only the outermost node's pop outputs pairs; an inner node is appended to its
          // enclosing node, which keeps them until then.
          top.output(acceptor);
        } else {
          newTop.append(top);
          topSubtreeEnd = context.subtreeEnd(newTop.idx);
        }
        top = newTop;
      }

      @Override
      protected void push(int idx, Sequence.Acceptor acceptor) {
        top = new StackNode(idx, acceptor.isSingle());
        stack.push(top);
        topSubtreeEnd = context.subtreeEnd(idx);
      }

      @Override
      protected void inRelation(int descendant, Sequence.Acceptor acceptor) {
        if (top == null)
          return;
        if (mySingleLevel) {
          if (context.parent(descendant) == top.idx)
            relationPair(top, descendant, acceptor);
        } else {
          // For ANCESTOR every open node is an ancestor of the descendant, except a node for that
          // same row.
          for (StackNode node : stack)
            if (node.idx != descendant)
              relationPair(node, descendant, acceptor);
        }
      }

      private void relationPair(StackNode ancestor, int descendant, Sequence.Acceptor acceptor) {
        // only the outermost node may push at once; the inner ones keep their pairs so that the output stays grouped
        if (stack.getLast() == ancestor) {
          // With a single acceptor only the first descendant of an ancestor is pushed: for
          // ancestor 0 with descendants 1 and 2, only (0,1) goes out.
          if (!acceptor.isSingle() || lastPushedAncestor != ancestor.idx) {
            acceptor.push(ancestor.idx, descendant);
            lastPushedAncestor = ancestor.idx;
          }
        } else {
          // Inner nodes hold their pairs until they are popped, so pairs of different ancestors do
          // not interleave.
          ancestor.addOwn(descendant);
        }
      }

      @Override
      protected void logState(int l, int r) {
        logState(ParentAncestor.this, this, l, r, stack, La.<StackNode>self());
      }
    };
  }
}
