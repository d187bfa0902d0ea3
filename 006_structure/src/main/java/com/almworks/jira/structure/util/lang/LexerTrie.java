/*
 * Stores string-keyed values in a case-insensitive compressed trie and matches input against it
 * one character at a time. Keys are lowercased with the root locale to form node labels, while
 * each Entry keeps the key as given, so matches and suggestions can report the original spelling.
 * A MatchingIterator walks the nodes as characters arrive, and a DfsIterator lists every entry in
 * the subtree the walk has reached, which supplies completion candidates. Child nodes sit in a
 * list indexed by character code, so candidates come out in pre-order with siblings in ascending
 * code order.
 */
package com.almworks.jira.structure.util.lang;

import com.almworks.integers.IntArray;
import com.almworks.integers.WritableIntList;
import com.almworks.jira.structure.api.util.La;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LexerTrie<V> implements Iterable<V> {
  /**
   * The root has an empty label, so every key is inserted below or into it; its own value is set
   * only by putting an empty key.
   */
  private final Node<Entry<V>> myRoot = new Node<>("", null, null);

  private static class Node<U> {
    /**
     * Characters this node adds after the character that selected it from its parent; that
     * selecting character is not repeated in the label.
     */
    private String myLabel;
    /**
     * Indexed by character code, so its size is one more than the largest child character and
     * unused slots are null; a null list means no children.
     */
    private ArrayList<Node<U>> myChildren;
    private U myValue;

    private Node(String label, ArrayList<Node<U>> children, U value) {
      init(label, children, value);
    }

    private void init(@NotNull String label, @Nullable ArrayList<Node<U>> children, @Nullable U value) {
      myLabel = label;
      myChildren = children;
      myValue = value;
    }

    private void putChild(char c, Node<U> child) {
      int pos = c;
      if (myChildren == null)
        myChildren = new ArrayList<>(pos);
      myChildren.ensureCapacity(pos);
      // Pads with nulls up to index pos so set cannot go out of bounds; e.g. adding child 'a' (97)
      // to an empty list fills slots 0 to 96 with null.
      final int elemToAdd = pos - myChildren.size() + 1;
      if (elemToAdd > 0)
        myChildren.addAll(Collections.nCopies(elemToAdd, null));
      myChildren.set(pos, child);
    }

    @Nullable
    public Node<U> getChild(char c) {
      if (myChildren == null)
        return null;
      int pos = c;
      if (pos >= myChildren.size())
        return null;
      return myChildren.get(pos);
    }

    public boolean hasChildren() {
      return myChildren != null;
    }

    /**
     * Returns the replaced value, or null when the label was new. A differing character splits
     * this node: e.g. node "and" receiving "any" mismatches at index 2, so the node becomes "an"
     * with no value and two children, 'd' holding the old contents and 'y' the new value, both
     * with empty labels.
     */
    public U put(String label, U value) {
      int myLen = myLabel.length();
      int thatLen = label.length();
      int i;
      for (i = 0; i < myLen && i < thatLen; i++) {
        char mc = myLabel.charAt(i);
        char tc = label.charAt(i);
        if (mc != tc) {
          Node<U> myTail = new Node<>(myLabel.substring(i + 1), myChildren, myValue);
          Node<U> thTail = new Node<>(label.substring(i + 1), null, value);
          init(myLabel.substring(0, i), null, null);
          putChild(mc, myTail);
          putChild(tc, thTail);
          return null;
        }
      }
      // No mismatch and equal length means identical labels, so only the value changes and the
      // children stay.
      if (thatLen == myLen) {
        U previousValue = myValue;
        init(myLabel, myChildren, value);
        return previousValue;
      }
      // The new label extends this one; its next character picks the child and the rest is
      // inserted below it recursively.
      if (i == myLen) {
        // me-prefix of that
        char tc = label.charAt(i);
        Node<U> child = getChild(tc);
        if (child != null) {
          return child.put(label.substring(i + 1), value);
        } else {
          child = new Node<>(label.substring(i + 1), null, value);
          putChild(tc, child);
          return null;
        }
      } else {
        // Otherwise the new label is a proper prefix of this one: this node takes the shorter
        // label and the new value, and its old value and children move down one level under the
        // first left-over character.
        char mc = myLabel.charAt(i);
        Node<U> myTail = new Node<>(myLabel.substring(i + 1), myChildren, myValue);
        init(label, null, value);
        putChild(mc, myTail);
        return null;
      }
    }
  }

  public static <V> LexerTrie<V> create() {
    return new LexerTrie<>();
  }

  /**
   * Returns the Entry previously stored under a key equal to this one ignoring case, or null; a
   * key differing only in case replaces the older entry.
   */
  public Entry<V> put(@NotNull String key, @NotNull V value) {
    String label = key.toLowerCase(Locale.ROOT);
    if (value == null) throw new NullPointerException("value");
    return myRoot.put(label, new Entry<>(key, value));
  }

  public MatchingIterator<V> startMatch() {
    return new MatchingIterator<>(myRoot);
  }

  /**
   * Feeds characters until the input ends or one fails to match; the caller reads matchFailed or
   * matches on the result.
   */
  public MatchingIterator<V> match(String s) {
    MatchingIterator<V> it = startMatch();
    for (int i = 0, iEnd = s.length(); i < iEnd && !it.matchFailed(); i++)
      it.next(s.charAt(i));
    return it;
  }

  /**
   * Yields the values of every entry in the trie, in the same pre-order as candidate lists.
   */
  public Iterator<V> iterator() {
    return startMatch().candidateValues();
  }

  /**
   * Tracks the node reached and how many characters of its label were consumed; once a character
   * fails, the iterator stays failed.
   */
  public static class MatchingIterator<U> {
    private Node<Entry<U>> myNode;
    private int myLabelIdx;
    private boolean myMatchFailed;

    public MatchingIterator(Node<Entry<U>> node) {
      myNode = node;
      myLabelIdx = 0;
    }

    public boolean hasNext() {
      // True while more characters could still match, either within the current label or by
      // descending to a child.
      return !myMatchFailed && (myLabelIdx < myNode.myLabel.length() || myNode.hasChildren());
    }

    public boolean matches() {
      // An entry matches only when the whole label of the current node has been consumed; being
      // partway through a label is only a prefix.
      return !myMatchFailed && myLabelIdx == myNode.myLabel.length() && myNode.myValue != null;
    }

    public boolean matchFailed() {
      return myMatchFailed;
    }

    public U getValue() {
      return matches() ? myNode.myValue.getValue() : null;
    }

    public String getKey() {
      return matches() ? myNode.myValue.getKey() : null;
    }

    /**
     * Starts with the current node's own entry, even when the walk is partway through its label,
     * followed by all entries below it.
     */
    public Iterator<Entry<U>> candidateEntries() {
      return new DfsIterator<>(myNode);
    }

    public Iterator<U> candidateValues() {
      return Iterators.transform(candidateEntries(), LexerTrie.<U>value()::la);
    }

    public Iterator<String> candidateKeys() {
      return Iterators.transform(candidateEntries(), KEY::la);
    }

    public MatchingIterator<U> next(char c) {
      if (matchFailed())
        throw new IllegalStateException();
      // Input is lowercased to agree with the lowercased labels, which makes matching
      // case-insensitive.
      c = Character.toLowerCase(c);
      // At the end of a label the character chooses a child, and the child's label begins after
      // that character, hence index 0.
      if (myLabelIdx == myNode.myLabel.length()) {
        Node<Entry<U>> child = myNode.getChild(c);
        if (child == null) {
          myMatchFailed = true;
        } else {
          myNode = child;
          myLabelIdx = 0;
        }
      } else {
        char mc = myNode.myLabel.charAt(myLabelIdx);
        if (mc != c) {
          myMatchFailed = true;
        } else {
          myLabelIdx++;
        }
      }
      return this;
    }

    /**
     * Tells whether next(c) would succeed without changing state, giving a one-character
     * lookahead.
     */
    public boolean hasNext(char c) {
      if (!hasNext())
        return false;
      c = Character.toLowerCase(c);
      if (myLabelIdx < myNode.myLabel.length())
        return c == myNode.myLabel.charAt(myLabelIdx);
      else
        return myNode.getChild(c) != null;
    }
  }

  public static class Entry<U> {
    private final String myKey;
    private final U myValue;

    public Entry(String key, U value) {
      myKey = key;
      myValue = value;
    }

    public String getKey() {
      return myKey;
    }

    public U getValue() {
      return myValue;
    }

    public String toString() {
      //noinspection StringBufferReplaceableByString
      return myValue + " [" + myKey + ']';
    }
  }

  public static <X> La<Entry<X>, X> value() {
    return new La<Entry<X>, X>() {
      public X la(@NotNull Entry<X> p) {
        return p.getValue();
      }
    };
  }

  public static final La<Entry<?>, String> KEY = new La<Entry<?>, String>() {
    public String la(@NotNull Entry<?> p) {
      return p.getKey();
    }
  };

  /**
   * Walks a subtree depth-first with an explicit stack; myChildIdxs holds, for each stacked node,
   * the next child slot to examine, or -1 while the node's own value is still to be produced.
   */
  static class DfsIterator<U> implements Iterator<U> {
    private final List<Node<U>> myNodeStack;
    private final WritableIntList myChildIdxs;
    private U myNextValue;

    private DfsIterator(Node<U> node) {
      myNodeStack = Lists.newArrayList(node);
      myChildIdxs = new IntArray(new int[]{-1}, 10);
    }

    @Override
    public boolean hasNext() {
      // The value fetched ahead is cached so repeated calls do not advance; null stands for
      // exhaustion, so stored values must be non-null.
      if (myNextValue != null)
        return true;
      myNextValue = nextValue();
      return myNextValue != null;
    }

    @Override
    public U next() {
      if (!hasNext())
        throw new NoSuchElementException();
      final U nextValue = myNextValue;
      myNextValue = null;
      return nextValue;
    }

    private U nextValue() {
      U value = null;
      while (value == null) {
        int top = myNodeStack.size() - 1;
        if (top < 0)
          break;
        Node<U> node = myNodeStack.get(top);
        int childIdx = myChildIdxs.get(top);
        // First visit emits the node's value; a node without one yields null and the loop goes on
        // to its children.
        if (childIdx == -1) {
          myChildIdxs.set(top, 0);
          value = node.myValue;
          continue;
        }
        ArrayList<Node<U>> children = node.myChildren;
        Node<U> child = null;
        if (children != null) {
          for (int childEnd = children.size(); childIdx < childEnd; childIdx++) {
            // Skips the null slots of the character-indexed child list.
            child = children.get(childIdx); // can include nulls!
            if (child != null)
              break;
          }
        }
        if (child != null) {
          // Records where to resume in this node before descending into the child.
          myChildIdxs.set(top, childIdx + 1);
          myNodeStack.add(child);
          myChildIdxs.add(-1);
        } else {
          // null when childIdx == children length or when all children are null
          myNodeStack.remove(top);
          myChildIdxs.removeAt(top);
        }
      }
      return value;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
